package com.calretro.epvweb.server;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.ResourceCollection;

// Start: one Jetty server on one port. MyWebSocketHandler streams the pixels and wraps the web app
// (host page, GWT output, RPC servlet at /epvweb/epv).
// Arguments: <port> <study root folder> [<web folder> ...], default web folder 001_epvweb/target/www (from the repository root)
public class EPVWebServer {

    public static Server Start(int port, String studyRoot, String... webDirs) throws Exception {
        EPVWebServiceImpl.studyRoot = new File(studyRoot);
        ServletContextHandler web = new ServletContextHandler();
        web.setContextPath("/");
        web.setBaseResource(new ResourceCollection(webDirs));
        web.addServlet(new ServletHolder(new EPVWebServiceImpl()), "/epvweb/epv");
        web.addServlet(DefaultServlet.class, "/");
        MyWebSocketHandler ws = new MyWebSocketHandler();
        ws.setHandler(web);
        Server server = new Server(port);
        server.setHandler(ws);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String[] webDirs = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length)
                : new String[] { "001_epvweb/target/www" };
        Start(Integer.parseInt(args[0]), args[1], webDirs).join();
    }
}
