// Stand-in for the database that ConnectBlox requests reach: in memory, one per process, running
// one transaction at a time. A protocol maps to a proto file; each message type T of proto package
// p declares the predicates p:T (its entities, ':' for '.') and p:TConstructor. Importing a
// message makes an entity for it and for each message nested in it, and asserts the top one to
// p:TConstructor. Inactive blocks hold no logic here: running one is logged.
package com.dalbelix.connect;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.dalbelix.bloxweb.HttpControl;
import com.dalbelix.bloxweb.HttpControlUtils;
import com.dalbelix.json.JsonSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class Database
{
    private static final Map<String, FileDescriptor> PROTOCOLS = ImmutableMap.of(
            "json_schema", JsonSchema.getDescriptor(),
            HttpControlUtils.PROTOCOL, HttpControl.getDescriptor());

    private static final ListeningExecutorService TRANSACTIONS = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build()));

    private static final Map<String, Workspace> WORKSPACES = new HashMap<String, Workspace>();

    /** Entities by predicate, in the order they were made, and each entity's message. */
    private static class Workspace
    {
        long lastId;
        final Map<String, List<Long>> entities = new HashMap<String, List<Long>>();
        final Map<Long, ByteString> messages = new HashMap<Long, ByteString>();

        Workspace copy()
        {
            Workspace copy = new Workspace();
            copy.lastId = lastId;
            copy.messages.putAll(messages);
            for (Map.Entry<String, List<Long>> entry : entities.entrySet()) {
                copy.entities.put(entry.getKey(), new ArrayList<Long>(entry.getValue()));
            }
            return copy;
        }
    }

    public static ListenableFuture<ConnectBlox.Response> call(final ConnectBlox.Request request)
    {
        return TRANSACTIONS.submit(new Callable<ConnectBlox.Response>()
        {
            public ConnectBlox.Response call() throws IOException
            {
                return new Database().run(request);
            }
        });
    }

    private Workspace _workspace;
    private final Map<String, List<Long>> _asserted = new HashMap<String, List<Long>>();
    private final StringBuilder _log = new StringBuilder();

    /** Runs the transaction on a copy of its workspace, kept when writable and without exception. */
    private ConnectBlox.Response run(ConnectBlox.Request request) throws IOException
    {
        ConnectBlox.Transaction transaction = request.getTransaction();
        Workspace stored = WORKSPACES.get(transaction.getWorkspace());
        _workspace = stored == null ? new Workspace() : stored.copy();
        ConnectBlox.Response.Builder response = ConnectBlox.Response.newBuilder();
        ConnectBlox.TransactionResponse.Builder answers = response.getTransactionBuilder();
        try {
            for (BloxCommand.Command command : transaction.getCommandList()) {
                answers.addCommand(execute(command));
            }
            for (BloxCommand.Command command : transaction.getCommandAfterFixpointList()) {
                execute(command);
                BloxCommand.Command.Builder answer = command.toBuilder();
                // a query answers the ids asserted to its predicate in this transaction, if any
                if (command.hasQueryPredicate() && _asserted.containsKey(command.getQueryPredicate().getPredicate())) {
                    answer.getQueryPredicateBuilder().getRelationBuilder().addColumnBuilder().getInt64ColumnBuilder()
                            .addAllValues(_asserted.get(command.getQueryPredicate().getPredicate()));
                }
                answers.addCommandAfterFixpoint(answer);
            }
            _log.append("commit mode ").append(transaction.hasCommitMode() ? transaction.getCommitMode() : "default")
                    .append(transaction.getReadonly() ? ", read-only" : "").append('\n');
            if (!transaction.getReadonly()) {
                WORKSPACES.put(transaction.getWorkspace(), _workspace);
            }
        } catch (IllegalArgumentException e) {
            _log.append(e.getMessage()).append('\n');
            response.clearTransaction().getExceptionBuilder().setMessage(e.getMessage());
        }
        if (request.getReturnLog()) {
            ByteString.Output log = ByteString.newOutput();
            GZIPOutputStream gzip = new GZIPOutputStream(log);
            gzip.write(("log level " + request.getLogLevel() + "\n" + _log).getBytes(Charsets.UTF_8));
            gzip.close();
            response.setCompressedLog(log.toByteString());
        }
        return response.build();
    }

    private BloxCommand.CommandResponse execute(BloxCommand.Command command) throws IOException
    {
        BloxCommand.CommandResponse.Builder answer = BloxCommand.CommandResponse.newBuilder();
        if (command.hasImportProtobuf()) {
            BloxCommand.ImportProtoBuf message = command.getImportProtobuf();
            FileDescriptor protocol = PROTOCOLS.get(message.getProtocol());
            Descriptor type = protocol == null ? null : protocol.findMessageTypeByName(message.getTypeName());
            if (type == null) {
                throw new IllegalArgumentException(
                        "no message type " + message.getTypeName() + " in protocol " + message.getProtocol());
            }
            long id = add(DynamicMessage.parseFrom(type, message.getData()));
            assertEntity(predicate(type) + "Constructor", id);
            _log.append("import ").append(type.getFullName()).append(" as entity ").append(id).append('\n');
        } else if (command.hasExecInactive()) {
            BloxCommand.ExecInactiveBlock block = command.getExecInactive();
            _log.append("exec inactive block ").append(block.getName()).append('\n');
            for (BloxCommand.ReturnLocalProtoBuf returned : block.getReturnProtobufList()) {
                BloxCommand.ReturnLocalProtoBufResponse.Builder messages =
                        answer.getExecInactiveBuilder().addReturnProtobufBuilder();
                for (Long id : entities(returned.getPredicate())) {
                    messages.addMessage(_workspace.messages.get(id));
                }
                _log.append("return ").append(returned.getPredicate()).append(": ")
                        .append(messages.getMessageCount()).append(" messages\n");
            }
        } else if (command.hasQueryPredicate()) {
            entities(command.getQueryPredicate().getPredicate());
            _log.append("query ").append(command.getQueryPredicate().getPredicate()).append('\n');
        }
        return answer.build();
    }

    /** Makes an entity for the message and each message nested in it; returns the message's id. */
    private long add(Message message)
    {
        long id = ++_workspace.lastId;
        _workspace.messages.put(id, message.toByteString());
        assertEntity(predicate(message.getDescriptorForType()), id);
        for (Map.Entry<FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
            if (field.getKey().getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                for (Object nested : field.getKey().isRepeated()
                        ? (List<?>) field.getValue() : Collections.singletonList(field.getValue())) {
                    add((Message) nested);
                }
            }
        }
        return id;
    }

    private void assertEntity(String predicate, long id)
    {
        for (Map<String, List<Long>> ids : Arrays.asList(_workspace.entities, _asserted)) {
            if (!ids.containsKey(predicate)) {
                ids.put(predicate, new ArrayList<Long>());
            }
            ids.get(predicate).add(id);
        }
    }

    /** The predicate's entities; fails the transaction for a predicate that no protocol declares. */
    private List<Long> entities(String predicate)
    {
        for (FileDescriptor protocol : PROTOCOLS.values()) {
            for (Descriptor type : protocol.getMessageTypes()) {
                if (predicate.equals(predicate(type)) || predicate.equals(predicate(type) + "Constructor")) {
                    List<Long> ids = _workspace.entities.get(predicate);
                    return ids == null ? Collections.<Long>emptyList() : ids;
                }
            }
        }
        throw new IllegalArgumentException("predicate " + predicate + " is not declared");
    }

    private static String predicate(Descriptor type)
    {
        return type.getFullName().replace('.', ':');
    }
}
