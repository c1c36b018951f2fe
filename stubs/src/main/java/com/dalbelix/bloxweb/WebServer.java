// Stand-in for the web-service server that loads the handlers: reads a config file of a [global]
// section (port, debug, log_exception_details, database_log_level) and one [service:/path]
// section per service, creates each service's handler and serves the services on the loopback
// address. Run with the config file's path as its argument.
package com.dalbelix.bloxweb;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceConfig;
import com.dalbelix.bloxweb.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;

public class WebServer
{
    public static void main(String[] args) throws Exception
    {
        BasicConfigurator.configure();
        try {
            start(new File(args[0])).join();
        } catch (HandlerValidationException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Starts the services of the config file; port 0 takes a free port. */
    public static Server start(File configFile) throws Exception
    {
        List<Section> sections = new ArrayList<Section>();
        for (String line : Files.readLines(configFile, Charsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                sections.add(new Section(line.substring(1, line.length() - 1).trim()));
            } else if (!line.isEmpty() && !line.startsWith("#") && !sections.isEmpty()) {
                int equals = line.indexOf('=');
                sections.get(sections.size() - 1).put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        Section global = new Section("global");
        for (Section section : sections) {
            if (section.getName().equals("global")) {
                global = section;
            }
        }
        GlobalConfig.configure(global);

        final Map<String, AbstractHandler> services = new LinkedHashMap<String, AbstractHandler>();
        for (Section section : sections) {
            if (section.getName().startsWith("service:")) {
                AbstractHandler handler = (AbstractHandler) Class.forName(section.get("handler")).newInstance();
                handler.init(section, new ServiceConfig(section));
                services.put(section.getName().substring("service:".length()), handler);
            }
        }

        String port = global.get("port");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port == null ? 8080 : Integer.parseInt(port)));
        server.setHandler(new org.eclipse.jetty.server.handler.AbstractHandler()
        {
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException
            {
                baseRequest.setHandled(true);
                AbstractHandler handler = services.get(target);
                if (handler == null) {
                    answer(response, 404, "no service at " + target);
                    return;
                }
                try {
                    handler.handle(request, response).get();
                } catch (Exception e) {
                    Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                    if (cause instanceof ServiceException) {
                        SimpleErrorCode code = ((ServiceException) cause).getErrorCode();
                        answer(response, code.getStatus(), code.getCode() + ": " + code.getText());
                    } else if (cause instanceof HttpException) {
                        answer(response, ((HttpException) cause).getStatus(), String.valueOf(((HttpException) cause).getReason()));
                    } else {
                        answer(response, 500, String.valueOf(cause.getMessage()));
                    }
                }
            }
        });
        server.start();

        System.out.println("Services on port " + server.getConnectors()[0].getLocalPort() + ":");
        for (Map.Entry<String, AbstractHandler> service : services.entrySet()) {
            StringBuilder description = new StringBuilder();
            service.getValue().description(description);
            System.out.println(service.getKey() + " " + service.getValue()._name + " " + description);
        }
        return server;
    }

    private static void answer(HttpServletResponse response, int status, String text) throws IOException
    {
        response.reset();
        response.setStatus(status);
        response.setContentType("text/plain");
        response.getWriter().println(text);
    }
}
