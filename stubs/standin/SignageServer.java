// Stand-in for the signage server and the update server, which cannot be had here. On 127.0.0.1:
// a WebSocket endpoint that prints each client's handshake headers and every message it receives
// and sends each line typed on standard input to the connected clients, and a plain HTTP server for
// the files of one folder (program zips, the update JSON, an APK, photos). It answers nothing by itself.
//   java standin.SignageServer WS_PORT HTTP_PORT FOLDER
package standin;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Iterator;

public class SignageServer extends WebSocketServer {

    public SignageServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("connected: " + handshake.getResourceDescriptor());
        for (Iterator<String> it = handshake.iterateHttpFields(); it.hasNext(); ) {
            String name = it.next();
            System.out.println("  " + name + ": " + handshake.getFieldValue(name));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("received: " + message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed: " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("WebSocket on ws://127.0.0.1:" + getPort() + "/");
    }

    /** Serves the files under folder at http://127.0.0.1:port/NAME; a missing file is a 404. */
    public static HttpServer serveFolder(int port, final File folder) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            System.out.println("GET " + exchange.getRequestURI());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws Exception {
        SignageServer server = new SignageServer(Integer.parseInt(args[0]));
        server.start();
        serveFolder(Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("HTTP on http://127.0.0.1:" + args[1] + "/ from " + args[2]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            server.broadcast(line);
            System.out.println("sent: " + line);
        }
    }
}
