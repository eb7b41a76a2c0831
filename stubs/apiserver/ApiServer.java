package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in API server: a small working replacement of the backend that both programs talk to, for
 * runs and tests on this machine. It loads users, courses and the rest from data.json beside it at each
 * start, keeps what the apps change in memory, checks credentials and tokens, and answers in the shapes
 * the apps' model classes parse. The language app's endpoints are {@code /dc/}, {@code /ds/} and
 * {@code /dd/} (one per course); the port comes from the system property {@code api.port} (default 8089).
 * Start it alone with {@code mvn -q compile exec:java@api-server}.
 */
public final class ApiServer {
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, String> passwordResets = new HashMap<>();

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with fresh data on the port of {@code api.port}. */
    public static ApiServer start() throws IOException {
        return new ApiServer(Integer.getInteger("api.port", DEFAULT_PORT));
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API server on http://127.0.0.1:" + Integer.getInteger("api.port", DEFAULT_PORT) + "/");
    }

    /** One exchange: its request and what is answered. */
    private static final class Call {
        final String method;
        final String path;
        final JsonObject body;
        final String token;
        final JsonObject user;
        int status = 200;
        JsonElement answer = new JsonObject();

        Call(String method, String path, JsonObject body, String token, JsonObject user) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.token = token;
            this.user = user;
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        void fail(int status, String message) {
            this.status = status;
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            answer = error;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(dc|ds|dd)/", "");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            path += "?" + query;
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            in.write(buffer, 0, n);
        }
        String text = in.toString("UTF-8");
        JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        Call call = new Call(exchange.getRequestMethod(), path, parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject(), token, sessions.get(token));
        try {
            route(call);
        } catch (RuntimeException e) {
            call.fail(400, String.valueOf(e.getMessage()));
        }
        byte[] out = new Gson().toJson(call.answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(call.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void route(Call call) {
        if (call.is("GET", "ping")) {
            call.answer.getAsJsonObject().addProperty("status", "ok");
        } else if (call.is("POST", "auth/login")) {
            login(call);
        } else if (call.is("POST", "auth/forgot")) {
            forgot(call);
        } else if (call.user == null) {
            call.fail(401, "Unauthenticated.");
        } else if (call.is("GET", "auth/me")) {
            call.answer = account(call.user, call.token);
        } else {
            call.fail(404, "Not found: " + call.method + " " + call.path);
        }
    }

    private void login(Call call) {
        JsonObject user = findUser(string(call.body, "email"));
        if (user == null || !string(user, "password").equals(string(call.body, "password"))) {
            call.fail(401, "These credentials do not match our records.");
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        call.answer = account(user, token);
    }

    private void forgot(Call call) {
        String email = string(call.body, "email");
        if (findUser(email) == null) {
            call.fail(422, "We can't find a user with that email address.");
            return;
        }
        passwordResets.put(email, UUID.randomUUID().toString());
        call.answer.getAsJsonObject().addProperty("message", "We have emailed your password reset link.");
    }

    /** The sign-in answer: token, the user without password and subscription, and the subscription. */
    private static JsonObject account(JsonObject user, String token) {
        JsonObject account = new JsonObject();
        account.addProperty("token", token);
        JsonObject publicUser = user.deepCopy();
        publicUser.remove("password");
        publicUser.remove("subscription");
        account.add("user", publicUser);
        account.add("subscription", user.get("subscription"));
        return account;
    }

    private JsonObject findUser(String email) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (string(user.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
