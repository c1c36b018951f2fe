/*
 * Serves a read-only export. Each request runs one transaction that imports the HTTP control
 * request, executes the configured inactive block with a request to return the chosen predicates
 * as json_schema protobuf messages, and streams those messages back as JSON. init fixes the export
 * block once. getProtobufExportCommand and writeResponse both walk the same selection from
 * getExportPredicates, so the i-th returned protobuf belongs to the i-th predicate. The body is
 * written asynchronously once the database call completes, gzipped when the request allows it.
 */
package com.dalbelix.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.dalbelix.bloxweb.AbstractHandler;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.HandlerValidationException;
import com.dalbelix.bloxweb.HttpControl;
import com.dalbelix.bloxweb.HttpControlUtils;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.common.Either;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.net.InternetMessages;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exports the data of one predicate (``predicate``) or of several predicates
 * (``predicate_attribute###NAME``) as JSON, using the inactive block given by
 * ``export_inactive_block``, or else the first block attached to the service.
 */
public class JsonExportHandler
        extends AbstractHandler
{
    /**
     * This service parameter names the inactive block that returns the export data, and it takes
     * precedence over blocks attached to the service.
     */
    public static final String INACTIVE_BLOCK_PARAM = "export_inactive_block";
    
    /**
     * Filled in by init from the service parameter, or else with the first block attached to the
     * service, and used by getProtobufExportCommand for every request.
     */
    String exportInactiveBlock = null;

    public JsonExportHandler()
    {
        this("JsonExport");
    }

    protected JsonExportHandler(String name)
    {
        super(name);
    }

    /**
     * Configuration fails when there is neither the parameter nor any attached block, so
     * exportInactiveBlock gets a value from one of the two sources. Iterables.getFirst over the
     * concatenation picks the first regular block, else the first after-fixpoint block. For
     * example, blocks [] and after-fixpoint blocks [b2] give b2.
     */
    @Override
    public void init(
            Section configSection,
            ServiceConfig s)
    {
        super.init(configSection, s);

        // without an export block parameter, an inactive block must be attached to the service
        if (!s.hasParameterKey(INACTIVE_BLOCK_PARAM)
                && this._service.getBlockNames().isEmpty()
                && this._service.getAfterFixpointBlockNames().isEmpty()) {
            throw new HandlerValidationException(
                "generic-json export_service must contain a 'export_inactive_block' parameter"
                    + " or an inactive block attached to it.");
        }
        this.exportInactiveBlock = s.hasParameterKey(INACTIVE_BLOCK_PARAM)
                ? s.getParameterValue(INACTIVE_BLOCK_PARAM)
                : Iterables.getFirst(Iterables.concat(
                        this._service.getBlockNames(), this._service.getAfterFixpointBlockNames()), null);
    }

    /**
     * The returned future completes after the body has been written. If the database reports an
     * exception, logResponse throws inside the transform and the future fails instead, with no
     * body written.
     */
    public ListenableFuture<HttpServletResponse> handle(HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        final boolean gzipOutput = HandlerUtils.useGzipForResponse(request);

        HttpRequest wrappedRequest = InternetMessages.wrap(request);

        final HttpControl.Request controlRequest =
                HttpControlUtils.createRequest(this._service, wrappedRequest, wrappedRequest);
        
        // The header is set before any output is obtained, because servlet headers can no longer
        // change once the response is committed.
        response.setHeader("Content-Type", "application/json");

        // The same Either value is passed both to the command builder and, through the closure, to
        // writeResponse, so requests and results stay aligned.
        final Either<String, LinkedHashMap<String, String>> predicates = getExportPredicates();
        
        BloxCommand.Command protobufExportCommand = getProtobufExportCommand(predicates);
        
        final ConnectBlox.Request.Builder builder =
                ConnectBlox.Request.newBuilder().setGuid(UUID.randomUUID().toString());
        

        JsonHandlerUtils.setLogLevel(builder);
        
        // Command order matters. Index 0 is the control-request import and index 1 is the export
        // command, which writeResponse reads by position. Any blocks below are added after these
        // two.
        ConnectBlox.Transaction.Builder transactionBuilder =
                builder
                .getTransactionBuilder()
                .setWorkspace(this._service.getWorkspaceString())
                .setReadonly(true)
                .addCommand(ConnectBloxUtils.buildImportProtoBuf(controlRequest.toByteArray()))
                .addCommand(protobufExportCommand);
        
        // adding inactive blocks if present in the service
        for (String inactiveBlock : _service.getBlockNames()) {
            transactionBuilder.addCommand(ConnectBloxUtils.buildExecInactiveBlock(inactiveBlock));
        }
        // These run after fixpoint through addCommandAfterFixpoint, unlike the regular blocks
        // above.
        for (String inactiveBlock : _service.getAfterFixpointBlockNames()) {
            transactionBuilder.addCommandAfterFixpoint(ConnectBloxUtils.buildExecInactiveBlock(inactiveBlock));
        }
        
        JsonHandlerUtils.setCommitMode(_service, transactionBuilder);

        final ConnectBlox.Request cReq = builder.build();

        // The call is asynchronous, so handle returns before the database answers. The lambda-like
        // AsyncFunction captures response, gzipOutput and predicates for later.
        ListenableFuture<ConnectBlox.Response> future = ConnectBloxUtils.callAsync(cReq);

        return
                Futures.transform(
                        future,
                        new AsyncFunction<ConnectBlox.Response, HttpServletResponse>()
                        {
                            @Override
                            public ListenableFuture<HttpServletResponse> apply(ConnectBlox.Response cResp)
                                    throws Exception
                            {
                                JsonHandlerUtils.logResponse(cReq, cResp);
                                OutputStream output;
                                // Content-Encoding is set before the stream is written. The
                                // GZIPOutputStream is finished when writeResponse closes the
                                // generator over it.
                                if (gzipOutput) {
                                    response.setHeader("Content-Encoding", "gzip");
                                    output = new GZIPOutputStream(response.getOutputStream());
                                } else {
                                    output = response.getOutputStream();
                                }
                                writeResponse(output, cResp, predicates);

                                return Futures.<HttpServletResponse>immediateFuture(response);
                            }
                        });
    }

    /**
     * A single predicate is written as its value directly. Several are written as one object, with
     * one field per attribute in parameter order, left out for a predicate that writes nothing.
     */
    private void writeResponse(
            OutputStream out,
            ConnectBlox.Response cResp,
            Either<String, LinkedHashMap<String, String>> predicates)
            throws IOException
    {
        // Keys of predicate_as_array###NAME parameters are predicate names. For example,
        // predicate_as_array###p forces p's data into an array even when p returns zero or one
        // message. Only the key is checked, never the value.
        Map<String, String> parameters = _service.getParameters();
        Map<String, String> multiValuedParameters = JsonHandlerUtils.getMultiValuedParameter("predicate_as_array", parameters);
        JsonSerializer serializer = new JsonSerializer();
        JsonGenerator generator = new JsonFactory().createGenerator(out);
        // command 1 is the export command
        BloxCommand.ExecInactiveBlockResponse response = cResp.getTransaction().getCommand(1).getExecInactive();
        
        // With a single predicate, its value is the whole body. Nothing at all is written when it
        // returns no message and is not forced into an array.
        if (predicates.isLeft()) {
            writeProtobufResponse(generator, serializer, response.getReturnProtobuf(0), multiValuedParameters.containsKey(predicates.projLeft()));
        } else {
            // i indexes the return protobufs, which come back in the same LinkedHashMap iteration
            // order that getProtobufExportCommand used to request them.
            int i = 0;
            generator.writeStartObject();
            LinkedHashMap<String, String> export_predicates = predicates.projRight();
            for (Map.Entry<String, String> entry : export_predicates.entrySet()) {
                // The field name is the attribute suffix. For example,
                // "predicate_attribute###items" = "p" writes field "items" holding p's data.
                // A predicate with no messages writes no value, so its field is left out unless it
                // is written as an array.
                if (response.getReturnProtobuf(i).getMessageCount() > 0
                        || multiValuedParameters.containsKey(entry.getValue())) {
                    // This test matches the cases where writeProtobufResponse writes a value, so
                    // every field name written is followed by exactly one value.
                    generator.writeFieldName(entry.getKey());
                }
                writeProtobufResponse(generator, serializer, response.getReturnProtobuf(i), multiValuedParameters.containsKey(entry.getValue()));
                i++;
            }
            generator.writeEndObject();
        }
        
        // With Jackson's default settings, closing the generator flushes it and also closes the
        // target stream, which for gzip output writes the compressed trailer.
        generator.close();
    }

    /**
     * Handling depends on the message count. With 0 messages it writes [] when wrapped and nothing
     * otherwise. With 1 it writes the parsed message, inside [...] when requested. With 2 or more
     * it hands the whole parsed list to the serializer, and the array flag is not consulted. Each
     * message is bytes in the json_schema JsonMessage format.
     */
    private void writeProtobufResponse(
            JsonGenerator generator,
            JsonSerializer serializer,
            BloxCommand.ReturnLocalProtoBufResponse response,
            boolean putReturnsInsideArray)
            throws IOException
    {
        if (response.getMessageCount() < 2) {
            if (putReturnsInsideArray) {
                generator.writeStartArray();
            }
            if (response.getMessageCount() == 1) {
                serializer.write(generator, JsonSchema.JsonMessage.parseFrom(response.getMessage(0)));
            }
            if (putReturnsInsideArray) {
                generator.writeEndArray();
            }
        } else if (response.getMessageCount() > 1) {
            serializer.write(generator, mapMessages(response.getMessageList()));
        }
    }

    /**
     * Messages are parsed in order. A malformed one makes parseFrom throw an
     * InvalidProtocolBufferException, an IOException that propagates out of writeResponse.
     */
    private List<JsonSchema.JsonMessage> mapMessages(List<ByteString> list) throws IOException
    {
        List<JsonSchema.JsonMessage> jsonList = new ArrayList<JsonSchema.JsonMessage>();
        for (ByteString byteString : list) {
            jsonList.add(JsonSchema.JsonMessage.parseFrom(byteString));
        }
        return jsonList;
    }

    /**
     * A plain predicate parameter wins: when it is present, any predicate_attribute###NAME
     * parameters are ignored. Otherwise the map goes from attribute name to predicate name. An
     * empty map requests nothing, and writeResponse then writes {}.
     */
    private Either<String, LinkedHashMap<String, String>> getExportPredicates()
    {
        if (this._service.hasParameterKey("predicate")) {
            return Either.left(this._service.getParameterValue("predicate"));
        }
        return Either.right(JsonHandlerUtils.getMultiValuedParameter("predicate_attribute", this._service.getParameters()));
    }

    /**
     * This asks for the predicate's contents back as protobuf messages in the json_schema
     * protocol, which writeProtobufResponse parses as JsonMessage.
     */
    private BloxCommand.ReturnLocalProtoBuf getReturnLocalProtobuf(String predicateName)
    {
        return BloxCommand.ReturnLocalProtoBuf.newBuilder().setPredicate(predicateName)
                                              .setProtocol("json_schema")
                                              .build();
    }

    /**
     * The method starts from a plain exec command for exportInactiveBlock and adds one return
     * request per predicate, in the map's iteration order.
     */
    private BloxCommand.Command getProtobufExportCommand(Either<String, LinkedHashMap<String, String>> predicate)
    {
        BloxCommand.Command inactive = ConnectBloxUtils.buildExecInactiveBlock(this.exportInactiveBlock);
        BloxCommand.Command.Builder builder = inactive.toBuilder();

        if (predicate.isLeft()) {
            builder.getExecInactiveBuilder().addReturnProtobuf(getReturnLocalProtobuf(predicate.projLeft()));
        } else {
            LinkedHashMap<String, String> predicates = predicate.projRight();
            for (Map.Entry<String, String> entry : predicates.entrySet()) {
                builder.getExecInactiveBuilder().addReturnProtobuf(getReturnLocalProtobuf(entry.getValue()));
            }
        }

        return builder.build();
    }

    public void description(StringBuilder sb)
    {
        sb.append("<li>Generic JSON Handler</li>");
    }

    public void stop()
    {
    }
}
