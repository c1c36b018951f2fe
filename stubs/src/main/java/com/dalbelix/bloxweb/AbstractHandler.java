// Stand-in for the web-service server's handler base class: the server creates a handler, calls
// init with its service's configuration, then hands it the service's requests.
package com.dalbelix.bloxweb;

import com.google.common.util.concurrent.ListenableFuture;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractHandler
{
    protected final String _name;
    protected ServiceConfig _service;

    protected AbstractHandler(String name)
    {
        _name = name;
    }

    public void init(Section configSection, ServiceConfig service)
    {
        _service = service;
    }

    public abstract ListenableFuture<HttpServletResponse> handle(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;

    public abstract void description(StringBuilder sb);

    public abstract void stop();
}
