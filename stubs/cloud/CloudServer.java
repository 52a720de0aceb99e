package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the cloud database, which can't be had here: its REST interface on 127.0.0.1.
 * The database is one JSON tree held in memory; each path names a node, with ".json" appended.
 * GET gives the node ("null" when missing), PUT replaces it, POST adds a child under a new key
 * and answers {"name": key}, DELETE removes it.
 *
 * Run on its own: java cloud.CloudServer PORT (the README gives the Maven command); the app
 * reaches it with -Dcheckpoint.cloud.url=http://127.0.0.1:PORT/rides
 */
public class CloudServer {

    private final JsonObject mRoot = new JsonObject();
    private final HttpServer mServer;

    // port 0 takes a free one
    public CloudServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path is read, so query parameters such as orderBy, equalTo or shallow are
        // ignored in this stub, whereas Firebase's REST interface filters or trims the answer by
        // them.
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        if (!path.endsWith(".json")) {
            status = 404;
            body = "{\"error\": \"paths end in .json\"}";
        } else {
            List<String> keys = new ArrayList<>();
            for (String key : path.substring(0, path.length() - ".json".length()).split("/"))
                if (!key.isEmpty())
                    keys.add(key);
            try (InputStream in = exchange.getRequestBody()) {
                String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                body = answer(exchange.getRequestMethod(), keys, request);
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"error\": \"" + e.getClass().getSimpleName() + "\"}";
            }
            if (body == null) {
                status = 405;
                body = "{\"error\": \"method not allowed\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(String method, List<String> keys, String request) {
        switch (method) {
            case "GET":
                JsonElement node = find(keys);
                boolean empty = node == null || (node.isJsonObject() && node.getAsJsonObject().size() == 0);
                return empty ? "null" : node.toString();
            case "PUT":
                JsonElement value = JsonParser.parseString(request);
                put(keys, value);
                return value.toString();
            case "POST":
                // Keys are random UUIDs in this stub, unlike Firebase, whose push keys sort in
                // creation order, so children added by POST come back in no particular order.
                String name = UUID.randomUUID().toString();
                List<String> child = new ArrayList<>(keys);
                child.add(name);
                put(child, JsonParser.parseString(request));
                JsonObject answer = new JsonObject();
                answer.addProperty("name", name);
                return answer.toString();
            case "DELETE":
                put(keys, JsonNull.INSTANCE);
                return "null";
            default:
                return null;
        }
    }

    private JsonElement find(List<String> keys) {
        JsonElement node = mRoot;
        for (String key : keys) {
            if (!node.isJsonObject() || !node.getAsJsonObject().has(key))
                return null;
            node = node.getAsJsonObject().get(key);
        }
        return node;
    }

    // a null value removes the node
    private void put(List<String> keys, JsonElement value) {
        if (keys.isEmpty()) {
            for (String key : new ArrayList<>(mRoot.keySet()))
                mRoot.remove(key);
            if (value.isJsonObject())
                for (String key : value.getAsJsonObject().keySet())
                    mRoot.add(key, value.getAsJsonObject().get(key));
            return;
        }
        JsonObject parent = mRoot;
        for (String key : keys.subList(0, keys.size() - 1)) {
            JsonElement next = parent.get(key);
            if (next == null || !next.isJsonObject()) {
                if (value.isJsonNull())
                    return;
                next = new JsonObject();
                parent.add(key, next);
            }
            parent = next.getAsJsonObject();
        }
        String last = keys.get(keys.size() - 1);
        if (value.isJsonNull())
            parent.remove(last);
        else
            parent.add(last, value);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]));
        System.out.println("Cloud stand-in listening on http://127.0.0.1:" + server.getPort());
    }
}
