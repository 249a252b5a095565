// Stand-in for the vendor's check hosts (www.vendor.example, www.updates.example), which cannot be
// reached here: a small HTTP server on the loopback address that answers GET with the file of the
// same path under a folder, and 404 when there is none. The app reaches it when the preference
// preference_check_server_url holds its address (see WebPageCheckTask.checkUrl).
package checkserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CheckFileServer {

    private final HttpServer server;

    /** Serves the files under folder on 127.0.0.1; port 0 takes a free port. */
    public CheckFileServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to store in preference_check_server_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** java -cp target/classes checkserver.CheckFileServer FOLDER PORT */
    public static void main(String[] args) throws IOException {
        CheckFileServer server = new CheckFileServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.getUrl());
    }
}
