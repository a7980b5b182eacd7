// Stand-in for the Space API server (a sign-in service that can't be had here): a small JDK HTTP
// server answering /app/api/v1/me and /app/api/v1/users/{login} from the users in a JSON file.
package space;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SpaceServer {

    private static final String USERS_PATH = "/app/api/v1/users/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, args.length > 1 ? args[1] : "stubs/space/users.json");
        System.out.println("Space API stand-in listening on http://localhost:" + port + "/kinetic/space");
    }

    public static HttpServer start(int port, String usersFile) throws IOException {
        Map<String,JSONObject> users = new HashMap<String,JSONObject>();
        String text = new String(Files.readAllBytes(Paths.get(usersFile)), StandardCharsets.UTF_8);
        for (Object user : (Iterable<?>)JSONValue.parse(text)) {
            users.put((String)((JSONObject)user).get("username"), (JSONObject)user);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, users));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Map<String,JSONObject> users) throws IOException {
        JSONObject caller = authenticate(exchange.getRequestHeaders().getFirst("Authorization"), users);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        boolean memberships = query != null && Arrays.asList(query.split("&")).contains("include=memberships");
        int status = 404;
        Object body = null;
        if (caller == null) {
            status = 401;
        } else if (path.endsWith("/app/api/v1/me")) {
            status = 200;
            body = record(caller, memberships);
        } else if (path.contains(USERS_PATH)) {
            JSONObject user = users.get(path.substring(path.indexOf(USERS_PATH) + USERS_PATH.length()));
            if (!Boolean.TRUE.equals(caller.get("spaceAdmin"))) {
                status = 403;
            } else if (user != null) {
                status = 200;
                body = Collections.singletonMap("user", record(user, memberships));
            }
        }
        byte[] bytes = JSONValue.toJSONString(body != null ? body : Collections.singletonMap("error", status))
            .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject authenticate(String header, Map<String,JSONObject> users) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String creds = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = creds.indexOf(':');
        JSONObject user = colon < 0 ? null : users.get(creds.substring(0, colon));
        return user != null && creds.substring(colon + 1).equals(user.get("password")) ? user : null;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject record(JSONObject user, boolean memberships) {
        JSONObject record = new JSONObject(user);
        record.remove("password");
        if (!memberships) {
            record.remove("memberships");
        }
        return record;
    }
}
