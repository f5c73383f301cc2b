// Stand-in for the app's servers, http://carnet.example and http://cloud.example: one small HTTP
// server on 127.0.0.1 (JDK com.sun.net.httpserver only) that does their work with files in a data
// folder. The app reaches it through the JVM proxy settings http.proxyHost/http.proxyPort.
// Start:  java stubs/server/example/CarnetServer.java <port> <dataFolder>
// Tests:  HttpServer s = CarnetServer.start(0, dataDir); ... s.stop(0);
// Routes (POST, form-urlencoded; answers text/plain UTF-8, 200), on the URI path only; a save
// without its order id or data, or a failed read or write, answers 500 with no body:
//   /messages.php (LANG)                  content of messages_<LANG>.txt, else empty
//   /saveToCloud.php (ORDER_ID, JSON)     stores cloud_<order>.json, answers "OK"
//   /restoreFromCloud.php (ORDER_ID)      URL-encoded stored JSON, else empty
//   /getPremiumClientId.php (ORDER_ID)    one lasting client id per order (client_<order>.txt)
//   /getNewLines.php (CLIENT_ID, NAMES)   lines_<CLIENT_ID>.json once (then renamed .sent), else "[]"
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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

public class CarnetServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("CarnetServer on 127.0.0.1:" + server.getAddress().getPort() + ", data " + args[1]);
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port); requests are handled one at a time. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, answer(exchange.getRequestURI().getPath(), form(body), dataDir));
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply(exchange, null);
            }
        });
        server.start();
        return server;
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
