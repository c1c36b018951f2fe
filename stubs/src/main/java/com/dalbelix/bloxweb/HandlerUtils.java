// Stand-in for the web-service server's handler helpers.
package com.dalbelix.bloxweb;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.dalbelix.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;

public class HandlerUtils
{
    public static boolean useGzipForResponse(HttpServletRequest request)
    {
        String accept = request.getHeader("Accept-Encoding");
        return accept != null && accept.contains("gzip");
    }

    public static boolean useGzipForRequest(HttpServletRequest request)
    {
        return "gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"));
    }

    public static void logMessage(Logger logger, String title, InputStream in)
            throws IOException
    {
        LogUtils.logMessage(logger, title, new String(ByteStreams.toByteArray(in), Charsets.UTF_8), Level.INFO);
    }
}
