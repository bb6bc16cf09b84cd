/*
 * Stand-in for the player service, the maker's licence and registration server, which is not on
 * this machine. It listens on 127.0.0.1 and always refuses: every request is answered "INVALID".
 */
package com.ixmevex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PlayerServiceStandIn {

    /**
     * Starts the server on a free port and points WEMXServerConnector at it.
     */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "INVALID".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty(WEMXServerConnector.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
