// Stand-in for the web-service server's control request, imported with every transaction.
package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.net.HttpRequest;

public class HttpControlUtils
{
    /** The protocol the control request is imported under. */
    public static final String PROTOCOL = "bloxweb_http_control";

    public static HttpControl.Request createRequest(ServiceConfig service, HttpRequest request, HttpRequest message)
    {
        return HttpControl.Request.newBuilder()
                .setMethod(request.getMethod())
                .setUri(request.getFullRequestURI())
                .build();
    }
}
