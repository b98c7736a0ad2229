/*
 * Starts an HTTP server on port 10003 on all interfaces and sends every request path to a single
 * Handler. Whatever ReqType the handler returns becomes the status code and body; a fresh ReqType
 * means 403 with body "NO".
 */
package ru.ralvomex.tgauto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class Server {
    public Server(Handler ContextRun) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(10003), 0);
        server.createContext("/", new MyHandler(ContextRun));
        // A null executor uses the server's default, which runs handlers on the thread created by
        // start().
        server.setExecutor(null);
        server.start();
    }

    static class MyHandler implements HttpHandler {

        Handler contextRun = null;
        MyHandler(Handler ContextRun){
            contextRun = ContextRun;
        }

        public void handle(HttpExchange t) throws IOException {
            ReqType response = contextRun.onReciveContext(t);
            // The declared length and the written body both come from getBytes() with the platform
            // default charset, so they always match.
            t.sendResponseHeaders(response.RECODE, response.TEXT.getBytes().length);
            OutputStream os = t.getResponseBody();
            os.write(response.TEXT.getBytes());
            os.close();
        }
    }

    public interface Handler
    {
        ReqType onReciveContext(HttpExchange httpExchange);
    }

    public static class ReqType
    {
        public String TEXT = "NO";
        /**
         * REQ is not read by the server itself.
         */
        public boolean REQ = false;
        public int RECODE = 403;
    }
}
