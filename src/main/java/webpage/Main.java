/*
 * Entry point that binds an HTTP server to PORT and hands requests on any path, all of which start
 * with /, to a VideoResponse for FILE and CONTENT-TYPE.
 */
package webpage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Starts the server: serves FILE with CONTENT-TYPE at / on PORT.
 */
public class Main {
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java -cp target/classes webpage.Main FILE CONTENT-TYPE PORT");
            System.exit(1);
        }
        // A backlog of 0 means the system default, and a non-numeric PORT throws here.
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
        server.createContext("/", new VideoResponse(args[0], args[1]));
        server.start();
        System.out.println("serving " + args[0] + " at http://localhost:" + args[2] + "/");
    }
}
