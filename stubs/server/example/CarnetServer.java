// Stand-in for the app's servers, http://carnet.example and https://cloud.example: a small HTTP
// server and an HTTPS one on 127.0.0.1 (JDK com.sun.net.httpserver only) that do their work with
// files in a data folder. The app reaches the first through the JVM proxy settings
// http.proxyHost/http.proxyPort, the second through a CONNECT tunnel at https.proxyHost/https.proxyPort.
// The HTTPS server's key is the JVM's default (javax.net.ssl.keyStore): carnet.p12 beside this file
// (password "carnet", a self-signed certificate for cloud.example and carnet.example), which clients
// trust through javax.net.ssl.trustStore.
// Start:  java -Djavax.net.ssl.keyStore=stubs/server/example/carnet.p12 -Djavax.net.ssl.keyStorePassword=carnet
//           stubs/server/example/CarnetServer.java <port> <dataFolder>    (the tunnel is on <port>+1)
// Tests:  HttpServer s = CarnetServer.start(0, dataDir); ServerSocket t = CarnetServer.startTls(0, dataDir);
//         ... s.stop(0); t.close();
// Routes (POST, form-urlencoded; answers text/plain UTF-8, 200), on the URI path only; a save
// without its order id or data, or a failed read or write, answers 500 with no body:
//   /messages.php (LANG)                  content of messages_<LANG>.txt, else empty
//   /saveToCloud.php (ORDER_ID, JSON)     stores cloud_<order>.json, answers "OK"
//   /restoreFromCloud.php (ORDER_ID)      URL-encoded stored JSON, else empty
//   /getPremiumClientId.php (ORDER_ID)    one lasting client id per order (client_<order>.txt)
//   /getNewLines.php (CLIENT_ID, NAMES)   lines_<CLIENT_ID>.json once (then renamed .sent), else "[]"
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class CarnetServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        ServerSocket tunnel = startTls(server.getAddress().getPort() + 1, Paths.get(args[1]));
        System.out.println("CarnetServer on 127.0.0.1:" + server.getAddress().getPort() + ", tunnel "
                + tunnel.getLocalPort() + ", data " + args[1]);
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port); requests are handled one at a time. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler(dataDir));
        server.start();
        return server;
    }

    /**
     * Starts the HTTPS server on a free port, and the CONNECT tunnel to it on 127.0.0.1 (port 0 = a
     * free port). Closing the tunnel's socket stops both.
     */
    public static ServerSocket startTls(int tunnelPort, Path dataDir) throws Exception {
        Files.createDirectories(dataDir);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", handler(dataDir));
        https.start();
        ServerSocket tunnel = new ServerSocket(tunnelPort, 0, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnel.accept();
                    // Whatever host the CONNECT request names, it ends at the empty line.
                    InputStream in = client.getInputStream();
                    int c, last = 0;
                    while ((c = in.read()) != -1 && !(c == '\n' && last == '\n'))
                        if (c != '\r') last = c;
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    Socket server = new Socket("127.0.0.1", https.getAddress().getPort());
                    pipe(client, server);
                    pipe(server, client);
                }
            } catch (IOException closed) {
                https.stop(0);
            }
        });
        accept.setDaemon(true);
        accept.start();
        return tunnel;
    }

    static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static HttpHandler handler(Path dataDir) {
        return exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, answer(exchange.getRequestURI().getPath(), form(body), dataDir));
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply(exchange, null);
            }
        };
    }

    static String answer(String path, Map<String, String> p, Path dir) throws IOException {
        String order = safe(p.get("ORDER_ID"));
        switch (path) {
            case "/messages.php":
                String lang = safe(p.get("LANG"));
                return lang == null ? "" : read(dir.resolve("messages_" + lang + ".txt"), "");
            case "/saveToCloud.php":
                if (order == null || p.get("JSON") == null) return null;
                Files.write(dir.resolve("cloud_" + order + ".json"), p.get("JSON").getBytes(StandardCharsets.UTF_8));
                return "OK";
            case "/restoreFromCloud.php":
                String json = order == null ? "" : read(dir.resolve("cloud_" + order + ".json"), "");
                return URLEncoder.encode(json, "UTF-8");
            case "/getPremiumClientId.php":
                if (order == null) return "";
                Path idFile = dir.resolve("client_" + order + ".txt");
                if (!Files.exists(idFile)) {
                    String id = UUID.randomUUID().toString().substring(0, 8);
                    Files.write(idFile, id.getBytes(StandardCharsets.UTF_8));
                }
                return read(idFile, "");
            case "/getNewLines.php":
                String client = safe(p.get("CLIENT_ID"));
                if (client == null) return "[]";
                Path lines = dir.resolve("lines_" + client + ".json");
                String out = read(lines, "[]");
                if (Files.exists(lines)) {
                    Files.move(lines, dir.resolve("lines_" + client + ".json.sent"), StandardCopyOption.REPLACE_EXISTING);
                }
                return out;
            default:
                return "";
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** Keeps [A-Za-z0-9._-], replaces anything else with '_'; null for a missing or empty value. */
    static String safe(String value) {
        return value == null || value.isEmpty() ? null : value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static String read(Path file, String absent) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : absent;
    }

    /** null: the request could not be done. */
    static void reply(HttpExchange exchange, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
