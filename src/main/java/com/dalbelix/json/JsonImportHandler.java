/*
 * Turns a JSON request body into one write transaction. The body, optionally gzip-compressed, is
 * parsed into a json_schema protobuf: one JsonMessage, or a JsonMessageArray when batch_import is
 * "true". That protobuf is imported alongside the HTTP control request. After fixpoint the
 * transaction queries the assertions of the matching constructor predicate, and when that returns
 * a row, its first int64 value becomes the id in the Location header of a 201 reply. Parsing
 * happens synchronously before the database call, and the reply is written asynchronously when the
 * call completes.
 */
package com.dalbelix.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.AbstractHandler;
import com.dalbelix.bloxweb.ConnectBloxUtils;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.HttpControl;
import com.dalbelix.bloxweb.HttpControlUtils;
import com.dalbelix.connect.BloxCommand;
import com.dalbelix.connect.ConnectBlox;
import com.dalbelix.net.HttpRequest;
import com.dalbelix.net.InternetMessages;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Imports the JSON body of a request (or an array of JSON messages when
 * ``batch_import`` is "true") and answers with the location of the created entity.
 */
public class JsonImportHandler
        extends AbstractHandler
{

    public JsonImportHandler()
    {
        this("JsonImport");
    }

    protected JsonImportHandler(String name)
    {
        super(name);
    }


    public ListenableFuture<HttpServletResponse> handle(HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {

        // Only the body stream is decompressed; the wrapped request below still reads headers and
        // URI from the original request.
        InputStream httpInputStream = HandlerUtils.useGzipForRequest(request)
                                      ? new GZIPInputStream(request.getInputStream())
                                      : request.getInputStream();

        final HttpRequest wrappedRequest = InternetMessages.wrap(request);
        final HttpControl.Request controlRequest =
                HttpControlUtils.createRequest(this._service, wrappedRequest, wrappedRequest);

        // The class name and constructor predicate belong together and are switched as a pair for
        // batch imports. The constructor is the predicate that getAfterFixpointCommand queries.
        String jsonClass = "JsonMessage";
        String jsonConstructor = "com:dalbelix:json:JsonMessageConstructor";
        
        // Single-quoted strings are accepted as well as standard JSON.
        JsonParser parser = new JsonFactory().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES).createParser(httpInputStream);
        // Only the exact string "true" enables batch mode. A missing parameter or any other value
        // reads a single message.
        String batchImport = this._service.getParameters().get("batch_import");
        byte[] message;
        
        // A parse error propagates out of handle before any database call is made.
        try {
            if (batchImport != null && batchImport.equals("true")) {
                message = new JsonSerializer().readArrays(parser).toByteArray();
                jsonClass = "JsonMessageArray";
                jsonConstructor = "com:dalbelix:json:JsonMessageArrayConstructor";
            } else {
                message = new JsonSerializer().read(parser).toByteArray();
            }
        } finally {
            // Read into message, or refused: the parser, and with it the request stream, is no
            // longer needed.
            parser.close();
        }
        
        final ConnectBlox.Request.Builder builder =
                ConnectBlox.Request.newBuilder().setGuid(UUID.randomUUID().toString());

        
        JsonHandlerUtils.setLogLevel(builder);
        
        // The constructor query is the first after-fixpoint command, added before the
        // after-fixpoint blocks below, so the reply reads it at index 0.
        ConnectBlox.Transaction.Builder transactionBuilder =
                builder.getTransactionBuilder()
                        .setWorkspace(this._service.getWorkspaceString())
                        .setReadonly(false)
                        // always import control commands
                        .addCommand(ConnectBloxUtils.buildImportProtoBuf(controlRequest.toByteArray()))
                        
                        // import protobuf block
                        .addCommand(ConnectBloxUtils.buildImportProtoBuf("json_schema", jsonClass, message))
                        
                        // delivering data to a constructor
                        .addCommandAfterFixpoint(getAfterFixpointCommand(jsonConstructor));
        
        // Adding inactive blocks
        for (String inactiveBlock : _service.getBlockNames()) {
            transactionBuilder.addCommand(ConnectBloxUtils.buildExecInactiveBlock(inactiveBlock));
        }
        for (String inactiveBlock : _service.getAfterFixpointBlockNames()) {
            transactionBuilder.addCommandAfterFixpoint(ConnectBloxUtils.buildExecInactiveBlock(inactiveBlock));
        }        

        JsonHandlerUtils.setCommitMode(_service, transactionBuilder);
        
        final ConnectBlox.Request cReq = builder.build();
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
                        // This throws on a database exception, so nothing below runs for a failed
                        // transaction.
                        JsonHandlerUtils.logResponse(cReq, cResp);

                        BloxCommand.Command queryCommand = cResp.getTransaction().getCommandAfterFixpoint(0);
                        BloxCommand.Relation relation = queryCommand.getQueryPredicate().getRelation();

                        // Without a column, no header, status or body is set and the response is
                        // returned unchanged. Only the first value of the first column is used.
                        // Example: request URI .../items and id 42 give Location .../items/42.
                        if (relation.getColumnCount() > 0) {
                            long id = relation.getColumn(0).getInt64Column().getValues(0);
                            response.addHeader("Location", wrappedRequest.getFullRequestURI() + "/" + Long.toString(id));
                            response.setHeader("Content-Type", "application/json");
                            response.setStatus(HttpServletResponse.SC_CREATED);
                            response.getWriter().write("{}");
                        }
                        return Futures.<HttpServletResponse>immediateFuture(response);
                    }
                });
    }

    /**
     * The query asks for the constructor predicate's assertions delta in this transaction, which
     * the reply handler reads for the new entity's id.
     */
    private BloxCommand.Command getAfterFixpointCommand(String constructor)
    {
        return ConnectBloxUtils.buildQueryPredicate(BloxCommand.DeltaModifier.ASSERTIONS, constructor);
    }
    
    
    public void description(StringBuilder sb)
    {
        sb.append("<li>Generic JSON Handler</li>");
    }

    public void stop()
    {
    }
}
