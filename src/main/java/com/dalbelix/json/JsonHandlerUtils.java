/*
 * Static helpers shared by the JSON import and export handlers. They configure a ConnectBlox
 * request (database log level, commit mode), check a request's content type, turn a database
 * response's log and exception into server log lines and a ServiceException, and collect
 * prefix###NAME service parameters into an ordered map. The handlers call setLogLevel and
 * setCommitMode while building a request, and call logResponse first when the response arrives.
 */
package com.dalbelix.json;

import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.HandlerUtils;
import com.dalbelix.bloxweb.LogUtils;
import com.dalbelix.bloxweb.ProtoBufHandler;
import com.dalbelix.bloxweb.SimpleErrorCode;
import com.dalbelix.bloxweb.abort.AbortMessage;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.connect.ConnectBlox;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.eclipse.jetty.http.HttpException;

public class JsonHandlerUtils
{
    private static Logger _logger = SystemDLogger.getLogger("JsonHandler");

    /**
     * A missing Content-Type header is accepted and returned as null. A present header that is not
     * JSON fails with 415 Unsupported Media Type.
     */
    public static String getContentType(
        HttpServletRequest request)
        throws HttpException
    {
        String contentType = request.getHeader("Content-Type");
        if (contentType != null) {
            if (!ProtoBufHandler.typeIsJson(contentType))
                throw new HttpException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
        }
        return contentType;
    }

    /**
     * The database is asked to return its log only when a global database log level is configured.
     * logResponse later decompresses and logs that log.
     */
    public static void setLogLevel(ConnectBlox.Request.Builder builder)
    {
        String databaseLogLevel = GlobalConfig.getDatabaseLogLevel();
        if (databaseLogLevel != null) {
            builder.setReturnLog(true);
            builder.setLogLevel(databaseLogLevel);
        }
    }

    /**
     * The commit_mode value is passed through unchanged. Without the parameter the transaction's
     * own default is kept.
     */
    public static void setCommitMode(ServiceConfig config, ConnectBlox.Transaction.Builder transactionBuilder)
    {
        if (config.hasParameterKey("commit_mode")) {
            transactionBuilder.setCommitMode(config.getParameterValue("commit_mode"));
        }
    }

    /**
     * This method never returns normally when the response carries an exception; it always throws
     * a ServiceException, so callers continue only with a successful response. The error code
     * comes from abort messages parsed out of the exception text when there are any. Otherwise it
     * is a 500 RUNTIME_EXCEPTION whose text includes the message only in debug mode and is empty
     * otherwise.
     */
    public static void logResponse(ConnectBlox.Request request, ConnectBlox.Response connectResponse)
            throws IOException
    {
        // log messages
        if (connectResponse.hasCompressedLog()) {
            // The compressed log is gunzipped as a stream and logged whether or not the
            // transaction failed.
            HandlerUtils.logMessage(_logger, "database log", new GZIPInputStream(connectResponse
                    .getCompressedLog().newInput()));
        }

        // handle exceptions
        if (connectResponse.hasException()) {
            String message = connectResponse.getException().getMessage();
            LogUtils.logMessage(_logger, "exception message", message, Level.ERROR);

            // Errors while logging the details are swallowed, so they cannot replace the
            // ServiceException thrown below.
            try {
                // only done if logging of exception details is enabled
                if (GlobalConfig.getLogExceptionDetails()) {
                    LogUtils.logMessage(
                            _logger,
                            "exception connectblox response",
                            connectResponse.toString(),
                            Level.ERROR);
                    LogUtils.logMessage(
                            _logger,
                            "exception connectblox request",
                            request.toString(),
                            Level.ERROR);
                }
            } catch (Throwable ex) {
                _logger.debug("Error while logging connectblox exception " + ex);
            }

            List<AbortMessage> abortMessages = AbortMessage.getAbortMessages(message);
            if (!abortMessages.isEmpty()) {
                throw new ServiceException(AbortMessage.createSimpleErrorCode(abortMessages));
            } else {
                throw new ServiceException(
                    new SimpleErrorCode("RUNTIME_EXCEPTION", HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            GlobalConfig.getDebug() ? "Runtime exception: " + message : ""));
            }
        }
    }
    
    /**
     * Only keys starting with prefix### are kept, keyed by what follows. For example, prefix
     * predicate_attribute with {predicate_attribute###items=p, other=x} gives {items=p}. Result
     * order follows the given map's iteration order, and an empty result is returned when nothing
     * matches.
     */
    public static LinkedHashMap<String, String> getMultiValuedParameter(String prefix, Map<String, String> parameters)  {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getKey().startsWith(prefix + "###")) {
                result.put(entry.getKey().replace(prefix + "###",""), entry.getValue());
            }
        }
        return result;
    }
}
