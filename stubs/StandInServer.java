// Stand-in for the internet endpoints that the app fetches (XMR price, network stats, pool
// miner stats), which can't be reached here. A small HTTP server on this machine: it answers
// each request path with the JSON body that the data file gives for it (stubs/standin.properties,
// read anew on every request, so it can be edited while the server runs), and any other path,
// such as a miner address the file doesn't hold, with 404.
// Start: java stubs/StandInServer.java stubs/standin.properties 8089
package cloud.fenvoza.app;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class StandInServer {
    private StandInServer() {}

    /** Serves [dataFile] on localhost:[port] (0 takes a free port) until stopped. */
    public static HttpServer start(String dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Properties bodies = new Properties();
            try (Reader in = Files.newBufferedReader(Path.of(dataFile))) {
                bodies.load(in);
            }
            String body = bodies.getProperty(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args[0], Integer.parseInt(args[1]));
    }
}
