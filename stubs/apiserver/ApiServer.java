/*
 * Each request is parsed in handle: the dc, ds or dd prefix is stripped, the query and a form or
 * JSON body are decoded, and the token is taken from a Bearer header, a token parameter or, for
 * Member/ paths, X-Access-Token. Under the server's lock, route fills a Call with a status and
 * either a JSON answer or raw file bytes. It checks paths in order, so those above the signed-in
 * test answer without a session. Sessions point at the user objects inside data, so watched
 * videos, reviews and subscriptions change the loaded data itself. A RuntimeException in a handler
 * becomes a 400 carrying its message.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static final int PAGE_SIZE = 2;

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, String> passwordResets = new HashMap<>();
    private final Map<String, JsonObject> memberSessions = new HashMap<>();

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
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
        final Map<String, String> query;
        final JsonObject body;
        final String token;
        final JsonObject user;
        int status = 200;
        JsonElement answer = new JsonObject();
        /** Bytes answered instead of JSON (files). */
        byte[] file;
        /** The base URL the request came in on, such as http://127.0.0.1:8089/dc/. */
        String site;
        String[] groups;

        Call(String method, String path, Map<String, String> query, JsonObject body, String token, JsonObject user) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
            this.user = user;
        }

        boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        /** Whether the request matches; the pattern's groups are then in {@link #groups}. */
        boolean matches(String method, String pattern) {
            Matcher matcher = Pattern.compile(pattern).matcher(path);
            if (!this.method.equals(method) || !matcher.matches()) {
                return false;
            }
            groups = new String[matcher.groupCount() + 1];
            for (int i = 0; i <= matcher.groupCount(); i++) {
                groups[i] = matcher.group(i);
            }
            return true;
        }

        void fail(int status, String message) {
            this.status = status;
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            answer = error;
        }
    }

    /** Answers each exchange on its own thread; only the data is handled one call at a time, so a slow media reader holds up no one. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/((dc|ds|dd)/)?", "");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonElement parsed = text.isEmpty() ? new JsonObject() : text.startsWith("{") ? JsonParser.parseString(text) : form(text);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? query.get("token") : auth.replaceFirst("^Bearer ", "");
        if (path.startsWith("Member/")) {
            token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        }
        Call call;
        synchronized (this) {
            call = new Call(exchange.getRequestMethod(), path, query, parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject(), token, sessions.get(token));
            call.site = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath().replaceFirst("^(/(dc|ds|dd)/).*", "$1");
            try {
                route(call);
            } catch (RuntimeException e) {
                call.fail(400, String.valueOf(e.getMessage()));
            }
        }
        byte[] out = call.file != null ? call.file : new Gson().toJson(call.answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", call.file != null ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(call.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** A form body (a=1&b=2) as a JSON object of strings. */
    private static JsonObject form(String text) throws IOException {
        JsonObject fields = new JsonObject();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    private void route(Call call) throws IOException {
        if (call.path.startsWith("Member/")) {
            member(call);
        } else if (call.matches("GET", "files/([^/]+)")) {
            call.file = call.groups[1].endsWith(".png") ? resource("certificate-1.png") : ("file " + call.groups[1]).getBytes(StandardCharsets.UTF_8);
        } else if (call.matches("GET", "videos/([^/]+)\\.(mp4|vtt)")) {
            videoFile(call, find("videos", call.groups[1]));
        } else if (call.matches("GET", "audio/([0-9]+)\\.mp3")) {
            audioFile(call);
        } else if (call.matches("GET", "thumbnails/([^/]+)\\.png")) {
            call.file = resource("certificate-1.png");
        } else if (call.is("GET", "ping")) {
            call.answer.getAsJsonObject().addProperty("status", "ok");
        } else if (call.is("POST", "auth/login")) {
            login(call);
        } else if (call.is("GET", "billing/catalog")) {
            catalog(call);
        } else if (call.is("POST", "auth/forgot")) {
            forgot(call);
        } else if (call.user == null) {
            call.fail(401, "Unauthenticated.");
        } else if (call.is("GET", "auth/me")) {
            call.answer = account(call.user, call.token);
        } else if (call.is("POST", "users/impersonate")) {
            impersonate(call);
        } else if (call.is("GET", "faqs")) {
            call.answer = object("faqs", data.get("faqs"));
        } else if (call.is("POST", "feedback/general")) {
            feedback(call);
        } else if (call.is("GET", "courses")) {
            courses(call);
        } else if (call.matches("GET", "courses/([^/]+)")) {
            course(call, find("courses", call.groups[1]));
        } else if (call.matches("GET", "levels/([^/]+)/nav")) {
            levelNav(call, find("levels", call.groups[1]));
        } else if (call.matches("GET", "certificates/([^/]+)")) {
            certificate(call);
        } else if (call.matches("GET", "frontend/lessons/([^/]+)")) {
            lesson(call, find("lessons", call.groups[1]));
        } else if (call.matches("GET", "frontend/lessons/([^/]+)/completed")) {
            completed(call, find("lessons", call.groups[1]));
        } else if (call.matches("GET", "frontend/videos/([^/]+)")) {
            video(call, find("videos", call.groups[1]));
        } else if (call.matches("POST", "videos/([^/]+)/watch")) {
            watch(call, find("videos", call.groups[1]));
        } else if (call.matches("GET", "frontend/(lesson|video|level)/([^/]+)/quiz")) {
            quiz(call);
        } else if (call.matches("POST", "frontend/(lesson|video|level)/([^/]+)/quiz")) {
            quizResult(call);
        } else if (call.is("POST", "feedback/quiz")) {
            quizFeedback(call);
        } else if (call.matches("GET", "profile/([0-9]+)")) {
            profile(call);
        } else if (call.matches("PUT", "profile/([0-9]+)")) {
            updateProfile(call);
        } else if (call.is("GET", "achievements")) {
            achievements(call);
        } else if (call.is("GET", "frontend/current-subscription")) {
            call.answer = object("data", object("subscription", call.user.get("subscription")));
        } else if (call.is("GET", "frontend/subscription-plans")) {
            JsonArray plans = new JsonArray();
            for (JsonElement plan : data.getAsJsonArray("plans")) {
                plans.add(pick(plan.getAsJsonObject(), "name", "sku", "description", "features"));
            }
            call.answer = object("plans", plans);
        } else if (call.is("POST", "subscriptions")) {
            subscribe(call);
        } else if (call.is("PUT", "auth/password")) {
            changePassword(call);
        } else if (call.is("GET", "posts")) {
            posts(call);
        } else if (call.matches("GET", "posts/([^/]+)")) {
            post(call);
        } else if (call.is("GET", "dictionary")) {
            search(call);
        } else if (call.matches("GET", "dictionary/([0-9]+)")) {
            dictionaryEntry(call);
        } else if (call.is("GET", "flashcards")) {
            flashcards(call);
        } else if (call.matches("PUT", "flashcards/([^/]+)")) {
            review(call);
        } else if (call.is("GET", "next")) {
            call.answer = object("data", next(call.user));
        } else if (call.matches("GET", "lessons/([^/]+)/pdf")) {
            vocabulary(call, find("lessons", call.groups[1]));
        } else {
            call.fail(404, "Not found: " + call.method + " " + call.path);
        }
    }

    /**
     * The web-view shell's API: answers {Code, Message, Data}. WXServiceLogin trades a WeChat auth
     * code (the member's "code" in data.json) for the member and a new token; the other calls need
     * that token in X-Access-Token, else 401.
     */
    private void member(Call call) {
        JsonObject member = memberSessions.get(call.token);
        if (call.is("POST", "Member/WXServiceLogin")) {
            member = null;
            for (JsonElement each : data.getAsJsonArray("members")) {
                if (string(each.getAsJsonObject(), "code").equals(string(call.body, "code"))) {
                    member = each.getAsJsonObject();
                }
            }
            if (member != null) {
                String token = UUID.randomUUID().toString();
                memberSessions.put(token, member);
                member = member.deepCopy();
                member.addProperty("Token", token);
            }
        } else if (member == null) {
            call.fail(401, "Unauthenticated.");
            return;
        } else if (!call.is("POST", "Member/GetUserInfo")) {
            call.fail(404, "Not found: " + call.method + " " + call.path);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", member == null ? "400" : "200");
        answer.addProperty("Message", member == null ? "授权码无效" : "操作成功");
        if (member != null) {
            member = member.deepCopy();
            member.remove("code");
            answer.add("Data", member);
        }
        call.answer = answer;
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

    private void impersonate(Call call) {
        if (!strings(call.user.getAsJsonArray("permissions")).contains("IMPERSONATE_USER")) {
            call.fail(403, "This action is unauthorized.");
            return;
        }
        JsonObject user = findUser(string(call.body, "email"));
        if (user == null) {
            call.fail(404, "No user with that email address.");
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        call.answer = account(user, token);
    }

    private void feedback(Call call) {
        if (string(call.body, "title").isEmpty() || string(call.body, "description").isEmpty()) {
            call.fail(422, "The title and description fields are required.");
            return;
        }
        JsonArray feedback = stored(data, "feedback");
        JsonObject entry = call.body.deepCopy();
        entry.addProperty("id", feedback.size() + 1);
        feedback.add(entry);
        call.status = 201;
        call.answer = object("id", entry.get("id"));
    }

    private void courses(Call call) {
        JsonArray courses = new JsonArray();
        for (JsonObject course : sorted(data.getAsJsonArray("courses"))) {
            courses.add(pick(course, "id", "name", "description"));
        }
        call.answer = object("courses", courses);
    }

    private void course(Call call, JsonObject course) {
        if (course == null) {
            call.fail(404, "No such course.");
            return;
        }
        JsonObject answer = pick(course, "name", "description");
        JsonArray levels = new JsonArray();
        for (JsonObject level : sorted(course.getAsJsonArray("levels"))) {
            levels.add(pick(level, "id", "name", "ordering", "description"));
        }
        answer.add("levels", levels);
        call.answer = answer;
    }

    /** A level's chapters with their lessons, each lesson with its first video. */
    private void levelNav(Call call, JsonObject level) {
        if (level == null) {
            call.fail(404, "No such level.");
            return;
        }
        JsonArray chapters = new JsonArray();
        for (JsonObject chapter : sorted(level.getAsJsonArray("chapters"))) {
            JsonArray lessons = new JsonArray();
            for (JsonObject lesson : sorted(chapter.getAsJsonArray("lessons"))) {
                JsonObject entry = pick(lesson, "id", "number", "title");
                List<JsonObject> videos = sorted(lesson.getAsJsonArray("videos"));
                entry.addProperty("videoId", videos.isEmpty() ? null : string(videos.get(0), "id"));
                lessons.add(entry);
            }
            JsonObject entry = object("title", chapter.get("name"));
            entry.add("lessons", lessons);
            chapters.add(entry);
        }
        call.answer = object("chapters", chapters);
    }

    /** The signed-in user's certificate; {@code ?image} answers the image file itself. */
    private void certificate(Call call) {
        for (JsonElement element : data.getAsJsonArray("certificates")) {
            JsonObject certificate = element.getAsJsonObject();
            if (string(certificate, "id").equals(call.groups[1]) && certificate.get("userId").equals(call.user.get("id"))) {
                if (call.query.containsKey("image")) {
                    call.file = resource(string(certificate, "file"));
                } else {
                    call.answer = object("image", new JsonPrimitive(call.site + "certificates/" + call.groups[1] + "?image&token=" + call.token));
                }
                return;
            }
        }
        call.fail(404, "No such certificate.");
    }

    /** Paid lessons need the premium tier of an active subscription; free ones are open to everyone signed in. */
    private static boolean canOpen(JsonObject user, JsonObject lesson) {
        JsonElement subscription = user.get("subscription");
        return "free".equals(string(lesson, "accessType")) || subscription != null && subscription.isJsonObject()
                && "active".equals(string(subscription.getAsJsonObject(), "status"))
                && "premium".equals(string(subscription.getAsJsonObject(), "tier"));
    }

    /** Whether the lesson (or the video's lesson) may be opened; a 404 or 403 answered otherwise. */
    private boolean allowed(Call call, JsonObject lesson) {
        if (lesson == null) {
            call.fail(404, "Not found.");
        } else if (!canOpen(call.user, lesson)) {
            call.fail(403, "This lesson needs a premium subscription.");
        } else {
            return true;
        }
        return false;
    }

    private void lesson(Call call, JsonObject lesson) {
        if (!allowed(call, lesson)) {
            return;
        }
        JsonObject data = pick(lesson, "id", "title", "description", "words", "grammarPoints", "hasQuiz");
        JsonArray videos = new JsonArray();
        for (JsonObject video : sorted(lesson.getAsJsonArray("videos"))) {
            videos.add(object("videoId", video.get("id")));
        }
        data.add("videos", videos);
        call.answer = object("data", data);
    }

    private void completed(Call call, JsonObject lesson) {
        if (!allowed(call, lesson)) {
            return;
        }
        JsonArray watched = new JsonArray();
        for (JsonObject video : sorted(lesson.getAsJsonArray("videos"))) {
            if (watched(call.user).contains(video.get("id"))) {
                watched.add(video.get("id"));
            }
        }
        call.answer = object("data", watched);
    }

    /** A video with its sources and its place in the course tree. */
    private void video(Call call, JsonObject video) {
        JsonObject[] path = video == null ? null : pathTo(video);
        if (!allowed(call, path == null ? null : path[3])) {
            return;
        }
        String id = string(video, "id");
        JsonObject info = pick(video, "id", "title", "ordering", "duration", "hasQuiz");
        info.addProperty("videoUrl", call.site + "videos/" + id + ".mp4");
        info.addProperty("qualityOneUrl", call.site + "videos/" + id + ".mp4?quality=1");
        info.addProperty("qualityTwoUrl", call.site + "videos/" + id + ".mp4?quality=2");
        info.addProperty("subtitleUrl", call.site + "videos/" + id + ".vtt");
        info.addProperty("subtitleLanguage", "zh");
        info.addProperty("thumbnailUrl", call.site + "thumbnails/" + id + ".png");
        info.addProperty("courseId", string(path[0], "id"));
        info.addProperty("courseTitle", string(path[0], "name"));
        info.addProperty("levelId", string(path[1], "id"));
        info.addProperty("levelTitle", string(path[1], "name"));
        info.addProperty("chapterId", string(path[2], "id"));
        info.addProperty("chapterTitle", string(path[2], "name"));
        info.addProperty("lessonId", string(path[3], "id"));
        info.addProperty("lessonTitle", string(path[3], "title"));
        info.addProperty("lessonNumber", string(path[3], "number"));
        info.addProperty("lessonAccessType", string(path[3], "accessType"));
        info.addProperty("accessType", string(path[3], "accessType"));
        info.addProperty("description", string(path[3], "description"));
        call.answer = object("data", info);
    }

    /**
     * A video's media, served like a file host (no token: players and the download manager send none).
     * The video and its quality variants are a tone as long as the video, a WAV whose sample rate rises
     * with the quality; its subtitles are its title and then the dictionary words that name it, spread
     * over its length.
     */
    private void videoFile(Call call, JsonObject video) {
        if (video == null) {
            call.fail(404, "Not found.");
            return;
        }
        int millis = video.get("duration").getAsInt() * 1000;
        if ("mp4".equals(call.groups[2])) {
            int quality = Integer.parseInt(call.query.getOrDefault("quality", "0"));
            call.file = wav(millis, 220 + 20 * nodes("videos").indexOf(video), 2000 * (quality + 4));
            return;
        }
        List<String> cues = new ArrayList<>();
        cues.add(string(video, "title"));
        for (JsonElement element : data.getAsJsonArray("dictionary")) {
            JsonObject entry = element.getAsJsonObject();
            if (strings(entry.getAsJsonArray("videoIds")).contains(string(video, "id"))) {
                cues.add(string(entry, "text") + " (" + string(entry, "pinyin") + "): " + String.join(", ", strings(entry.getAsJsonArray("translations"))));
            }
        }
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        for (int i = 0; i < cues.size(); i++) {
            vtt.append('\n').append(time(millis * i / cues.size())).append(" --> ").append(time(millis * (i + 1) / cues.size()))
                    .append('\n').append(cues.get(i)).append('\n');
        }
        call.file = vtt.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A dictionary entry's audio: a tone of half a second per syllable of its pinyin. */
    private void audioFile(Call call) {
        for (JsonElement element : data.getAsJsonArray("dictionary")) {
            JsonObject entry = element.getAsJsonObject();
            if (string(entry, "id").equals(call.groups[1])) {
                call.file = wav(500 * string(entry, "pinyin").split(" ").length, 330 + 20 * entry.get("id").getAsInt(), 8000);
                return;
            }
        }
        call.fail(404, "Not found.");
    }

    /** A WebVTT time, such as 01:35.000. */
    private static String time(int millis) {
        return String.format(Locale.ROOT, "%02d:%02d.%03d", millis / 60000, millis / 1000 % 60, millis % 1000);
    }

    /** A mono 8-bit PCM WAV file: a sine tone of that pitch and length. */
    private static byte[] wav(int millis, int hertz, int rate) {
        int samples = (int) ((long) rate * millis / 1000);
        ByteBuffer out = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            out.put((byte) (128 + 64 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return out.array();
    }

    private void watch(Call call, JsonObject video) {
        if (video == null) {
            call.fail(404, "Not found.");
            return;
        }
        if (!watched(call.user).contains(video.get("id"))) {
            watched(call.user).add(video.get("id"));
        }
        stored(call.user, "watchLog").add(System.currentTimeMillis());
    }

    /**
     * Where the user goes on: the first video of the course tree they have not watched (else the last
     * one). A sign-in answer gets it as its lastLesson.
     */
    private JsonObject next(JsonObject user) {
        List<JsonObject> videos = nodes("videos");
        JsonObject next = videos.get(videos.size() - 1);
        for (JsonObject video : videos) {
            if (!watched(user).contains(video.get("id"))) {
                next = video;
                break;
            }
        }
        JsonObject[] path = pathTo(next);
        JsonObject data = new JsonObject();
        data.addProperty("courseId", string(path[0], "id"));
        data.addProperty("courseName", string(path[0], "name"));
        data.addProperty("levelName", string(path[1], "name"));
        data.addProperty("lessonId", string(path[3], "id"));
        data.addProperty("lessonName", string(path[3], "title"));
        data.addProperty("videoId", string(next, "id"));
        return data;
    }

    /** The lesson's vocabulary list as a file. */
    private void vocabulary(Call call, JsonObject lesson) {
        if (!allowed(call, lesson)) {
            return;
        }
        StringBuilder text = new StringBuilder(string(lesson, "title")).append("\n");
        for (JsonElement word : lesson.getAsJsonArray("words")) {
            JsonObject w = word.getAsJsonObject();
            text.append(string(w, "word")).append('\t').append(string(w, "pinyin")).append('\t').append(string(w, "translation")).append('\n');
        }
        call.file = text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The videos the user has watched (kept on the user). */
    private static JsonArray watched(JsonObject user) {
        return stored(user, "watched");
    }

    /** The list kept under that key, made empty at first use. */
    private static JsonArray stored(JsonObject owner, String key) {
        if (!owner.has(key)) {
            owner.add(key, new JsonArray());
        }
        return owner.getAsJsonArray(key);
    }

    /** The quiz of a lesson, video or level, if the user may open it. */
    private JsonArray quizQuestions(Call call) {
        JsonElement questions = data.getAsJsonObject("quizzes").get(call.groups[1] + ":" + call.groups[2]);
        if (questions == null) {
            call.fail(404, "No quiz here.");
            return null;
        }
        JsonObject lesson = "lesson".equals(call.groups[1]) ? find("lessons", call.groups[2])
                : "video".equals(call.groups[1]) ? pathTo(find("videos", call.groups[2]))[3] : null;
        return lesson == null || allowed(call, lesson) ? questions.getAsJsonArray() : null;
    }

    private void quiz(Call call) {
        JsonArray questions = quizQuestions(call);
        if (questions != null) {
            call.answer = object("data", object("questions", questions));
        }
    }

    /** Records the user's PASS, FAIL or SKIP of a quiz. */
    private void quizResult(Call call) {
        String status = string(call.body, "status");
        if (quizQuestions(call) == null) {
            return;
        }
        if (!Arrays.asList("PASS", "FAIL", "SKIP").contains(status)) {
            call.fail(422, "The status must be PASS, FAIL or SKIP.");
            return;
        }
        JsonObject result = object("quiz", new JsonPrimitive(call.groups[1] + ":" + call.groups[2]));
        result.addProperty("status", status);
        stored(call.user, "quizResults").add(result);
    }

    private void quizFeedback(Call call) {
        if (string(call.body, "text").isEmpty() || !call.body.has("question_id")) {
            call.fail(422, "The text and question_id fields are required.");
            return;
        }
        stored(data, "quizFeedback").add(call.body);
        call.status = 201;
    }

    /** The user's cards due now, the first {@code deck_size} of them, each with its dictionary entry. */
    private void flashcards(Call call) {
        List<JsonObject> due = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("flashcards")) {
            JsonObject card = element.getAsJsonObject();
            if (card.get("userId").equals(call.user.get("id")) && card.get("dueAt").getAsLong() <= System.currentTimeMillis()) {
                due.add(card);
            }
        }
        due.sort(Comparator.comparingLong(card -> card.get("dueAt").getAsLong()));
        int deckSize = Integer.parseInt(call.query.getOrDefault("deck_size", "10"));
        JsonArray deck = new JsonArray();
        for (JsonObject card : due.subList(0, Math.min(deckSize, due.size()))) {
            JsonObject entry = object("id", card.get("id"));
            entry.add("entry", entry(call, card.get("entryId").getAsInt()));
            deck.add(entry);
        }
        JsonObject answer = object("flashcards", deck);
        answer.add("meta", object("total", new JsonPrimitive(due.size())));
        call.answer = answer;
    }

    /** Schedules a reviewed card: a quality below 3 brings it back in a day, else after twice its last interval. */
    private void review(Call call) {
        int quality = call.body.has("quality") ? call.body.get("quality").getAsInt() : -1;
        if (quality < 0 || quality > 5) {
            call.fail(422, "The quality must be from 0 to 5.");
            return;
        }
        for (JsonElement element : data.getAsJsonArray("flashcards")) {
            JsonObject card = element.getAsJsonObject();
            if (string(card, "id").equals(call.groups[1]) && card.get("userId").equals(call.user.get("id"))) {
                int days = quality < 3 ? 1 : Math.max(1, card.get("interval").getAsInt() * 2);
                card.addProperty("interval", days);
                card.addProperty("dueAt", System.currentTimeMillis() + days * 86_400_000L);
                stored(call.user, "reviewLog").add(System.currentTimeMillis());
                return;
            }
        }
        call.fail(404, "No such card.");
    }

    /** Dictionary entries found by text, pinyin (tone marks optional) or definition, a page at a time with links to the pages around it. */
    private void search(Call call) throws UnsupportedEncodingException {
        String type = call.query.getOrDefault("type", "text");
        String query = plain(call.query.getOrDefault("query", ""));
        int page = Integer.parseInt(call.query.getOrDefault("page", "1"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("dictionary")) {
            JsonObject entry = element.getAsJsonObject();
            String field = "pinyin".equals(type) ? string(entry, "pinyin")
                    : "definition".equals(type) ? entry.get("translations").toString() : string(entry, "text");
            if (!query.isEmpty() && plain(field).contains(query)) {
                found.add(entry);
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject entry : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE))) {
            items.add(entry(call, entry.get("id").getAsInt()));
        }
        JsonObject answer = object("items", items);
        String link = "dictionary?query=" + URLEncoder.encode(call.query.get("query"), "UTF-8") + "&type=" + type + "&page=";
        answer.addProperty("nextPageUrl", page * PAGE_SIZE < found.size() ? link + (page + 1) : null);
        answer.addProperty("prevPageUrl", page > 1 ? link + (page - 1) : null);
        call.answer = answer;
    }

    /** One entry with its audio and the videos that use it. */
    private void dictionaryEntry(Call call) {
        JsonObject entry = entry(call, Integer.parseInt(call.groups[1]));
        if (entry == null) {
            call.fail(404, "No such entry.");
            return;
        }
        JsonArray videos = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("dictionary")) {
            if (element.getAsJsonObject().get("id").equals(entry.get("id"))) {
                for (JsonElement videoId : element.getAsJsonObject().getAsJsonArray("videoIds")) {
                    videos.add(pick(find("videos", videoId.getAsString()), "id", "title"));
                }
            }
        }
        entry.add("videos", videos);
        call.answer = object("data", entry);
    }

    /** The user's profile, totals, earned achievements and the last week's activity. */
    private void profile(Call call) {
        JsonObject user = findUser("id", call.groups[1]);
        if (user == null) {
            call.fail(404, "No such user.");
            return;
        }
        JsonObject profile = object("user", pick(user, "username", "joinedAt", "website", "hometown"));
        profile.getAsJsonObject("user").add("avatar", user.get("avatarUrl"));
        int lessons = 0;
        for (JsonObject lesson : nodes("lessons")) {
            boolean all = lesson.getAsJsonArray("videos").size() > 0;
            for (JsonElement video : lesson.getAsJsonArray("videos")) {
                all &= watched(user).contains(video.getAsJsonObject().get("id"));
            }
            lessons += all ? 1 : 0;
        }
        int cards = 0;
        for (JsonElement card : data.getAsJsonArray("flashcards")) {
            cards += card.getAsJsonObject().get("userId").equals(user.get("id")) ? 1 : 0;
        }
        profile.addProperty("videosCompleted", watched(user).size());
        profile.addProperty("totalFlashcards", cards);
        profile.addProperty("lessonsCompleted", lessons);
        profile.addProperty("totalExperience", 10 * watched(user).size() + 2 * stored(user, "reviewLog").size() + 50 * lessons);
        JsonArray earned = new JsonArray();
        for (JsonElement achievement : data.getAsJsonArray("achievements")) {
            if (earned(user, achievement.getAsJsonObject())) {
                earned.add(achievement.getAsJsonObject().get("id"));
            }
        }
        profile.add("achievementIds", earned);
        profile.add("videoChart", week(stored(user, "watchLog")));
        profile.add("flashcardChart", week(stored(user, "reviewLog")));
        call.answer = object("data", profile);
    }

    /** Counts per day of the last seven days (today last) of the times in the log. */
    private static JsonObject week(JsonArray log) {
        JsonArray labels = new JsonArray();
        JsonArray values = new JsonArray();
        long today = System.currentTimeMillis() / 86_400_000L;
        for (long day = today - 6; day <= today; day++) {
            labels.add(java.time.LocalDate.ofEpochDay(day).getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH));
            int count = 0;
            for (JsonElement time : log) {
                count += time.getAsLong() / 86_400_000L == day ? 1 : 0;
            }
            values.add(count);
        }
        JsonObject chart = object("labels", labels);
        JsonArray datasets = new JsonArray();
        datasets.add(object("values", values));
        chart.add("datasets", datasets);
        return chart;
    }

    private boolean earned(JsonObject user, JsonObject achievement) {
        int min = achievement.get("min").getAsInt();
        switch (string(achievement, "rule")) {
            case "videos":
                return watched(user).size() >= min;
            case "reviews":
                return stored(user, "reviewLog").size() >= min;
            default:
                int passed = 0;
                for (JsonElement result : stored(user, "quizResults")) {
                    passed += "PASS".equals(string(result.getAsJsonObject(), "status")) ? 1 : 0;
                }
                return passed >= min;
        }
    }

    /** Every achievement, with whether the user has earned it. */
    private void achievements(Call call) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("achievements")) {
            JsonObject achievement = pick(element.getAsJsonObject(), "id", "iconName", "title", "description");
            achievement.addProperty("earned", earned(call.user, element.getAsJsonObject()));
            list.add(achievement);
        }
        call.answer = object("data", list);
    }

    /** Changes the user's own name. */
    private void updateProfile(Call call) {
        if (!string(call.user, "id").equals(call.groups[1])) {
            call.fail(403, "This action is unauthorized.");
        } else if (string(call.body, "first_name").isEmpty() || string(call.body, "last_name").isEmpty()) {
            call.fail(422, "The first and last name are required.");
        } else {
            call.user.addProperty("firstName", string(call.body, "first_name"));
            call.user.addProperty("lastName", string(call.body, "last_name"));
        }
    }

    private void changePassword(Call call) {
        String password = string(call.body, "password");
        if (!string(call.user, "password").equals(string(call.body, "current_password"))) {
            call.fail(422, "The current password is incorrect.");
        } else if (password.length() < 6 || !password.equals(string(call.body, "password_confirmation"))) {
            call.fail(422, "The new password must have at least 6 characters and match its confirmation.");
        } else {
            call.user.addProperty("password", password);
        }
    }

    /** The store's prices of the plans, as the billing stand-in reads them (no sign-in: it is the store's). */
    private void catalog(Call call) {
        JsonArray catalog = new JsonArray();
        for (JsonElement plan : data.getAsJsonArray("plans")) {
            catalog.add(pick(plan.getAsJsonObject(), "sku", "priceAmountMicros", "currency"));
        }
        call.answer = catalog;
    }

    /** Records a store purchase as the user's subscription for a year and answers the account. */
    private void subscribe(Call call) {
        JsonObject plan = null;
        for (JsonElement element : data.getAsJsonArray("plans")) {
            if (string(element.getAsJsonObject(), "sku").equals(string(call.body, "sku"))) {
                plan = element.getAsJsonObject();
            }
        }
        if (plan == null || string(call.body, "purchase_token").isEmpty()) {
            call.fail(422, "A known sku and a purchase token are required.");
            return;
        }
        JsonObject subscription = pick(plan, "sku", "tier", "permissions");
        subscription.add("name", plan.get("name"));
        subscription.add("planName", plan.get("name"));
        subscription.add("features", plan.get("subscriptionFeatures"));
        subscription.addProperty("status", "active");
        subscription.addProperty("platform", "android");
        subscription.addProperty("purchaseToken", string(call.body, "purchase_token"));
        // The apps read times as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC).
        java.time.format.DateTimeFormatter utc = java.time.format.DateTimeFormatter
                .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);
        java.time.Instant now = java.time.Instant.now();
        subscription.addProperty("createdAt", utc.format(now));
        subscription.addProperty("endsAt", utc.format(now.plus(365, java.time.temporal.ChronoUnit.DAYS)));
        call.user.add("subscription", subscription);
        call.status = 201;
        call.answer = object("account", account(call.user, call.token));
    }

    /** The blog's posts, newest first, with their pictures' addresses. */
    private void posts(Call call) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("posts")) {
            posts.add(element.getAsJsonObject());
        }
        posts.sort(Comparator.comparing((JsonObject post) -> string(post, "date")).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject post : posts) {
            JsonObject summary = pick(post, "slug", "title", "date");
            summary.addProperty("image", call.site + string(post, "image"));
            list.add(summary);
        }
        call.answer = object("posts", list);
    }

    private void post(Call call) {
        for (JsonElement element : data.getAsJsonArray("posts")) {
            JsonObject post = element.getAsJsonObject();
            if (string(post, "slug").equals(call.groups[1])) {
                JsonObject answer = pick(post, "title", "subtitle", "author");
                JsonArray content = new JsonArray();
                for (JsonElement block : post.getAsJsonArray("content")) {
                    JsonObject copy = block.getAsJsonObject().deepCopy();
                    if (copy.has("url")) {
                        copy.addProperty("url", call.site + string(copy, "url"));
                    }
                    content.add(copy);
                }
                answer.add("content", content);
                call.answer = object("post", answer);
                return;
            }
        }
        call.fail(404, "No such post.");
    }

    /** Lower case without accents, so "ni hao" finds "nǐ hǎo". */
    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** A dictionary entry as the apps read it, with its audio. */
    private JsonObject entry(Call call, int id) {
        for (JsonElement element : data.getAsJsonArray("dictionary")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("id").getAsInt() == id) {
                JsonObject item = pick(entry, "id", "text", "translations", "phonetics");
                item.addProperty("audioUrl", call.site + "audio/" + id + ".mp3");
                return item;
            }
        }
        return null;
    }

    /** The course, level, chapter and lesson above a video. */
    private JsonObject[] pathTo(JsonObject video) {
        for (JsonObject course : nodes("courses")) {
            for (JsonObject level : sorted(course.getAsJsonArray("levels"))) {
                for (JsonObject chapter : sorted(level.getAsJsonArray("chapters"))) {
                    for (JsonObject lesson : sorted(chapter.getAsJsonArray("lessons"))) {
                        if (sorted(lesson.getAsJsonArray("videos")).contains(video)) {
                            return new JsonObject[]{course, level, chapter, lesson};
                        }
                    }
                }
            }
        }
        return null;
    }

    /** The course tree's node of that kind ("courses", "levels", "chapters", "lessons", "videos") and id. */
    private JsonObject find(String kind, String id) {
        for (JsonObject node : nodes(kind)) {
            if (string(node, "id").equals(id)) {
                return node;
            }
        }
        return null;
    }

    /** Every node of that kind in the course tree, in tree order. */
    private List<JsonObject> nodes(String kind) {
        String[] kinds = {"courses", "levels", "chapters", "lessons", "videos"};
        List<JsonObject> level = new ArrayList<>();
        level.add(data);
        for (String k : kinds) {
            List<JsonObject> next = new ArrayList<>();
            for (JsonObject parent : level) {
                next.addAll(sorted(parent.getAsJsonArray(k)));
            }
            if (k.equals(kind)) {
                return next;
            }
            level = next;
        }
        throw new IllegalArgumentException(kind);
    }

    private static List<JsonObject> sorted(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array == null ? new JsonArray() : array) {
            list.add(element.getAsJsonObject());
        }
        list.sort(Comparator.comparingInt(o -> o.has("ordering") ? o.get("ordering").getAsInt() : 0));
        return list;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            copy.add(key, from.get(key));
        }
        return copy;
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsString());
        }
        return list;
    }

    private static byte[] resource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The sign-in answer: token, the user without password and subscription, the subscription and the last lesson. */
    private JsonObject account(JsonObject user, String token) {
        JsonObject account = new JsonObject();
        account.addProperty("token", token);
        JsonObject publicUser = user.deepCopy();
        publicUser.remove("password");
        publicUser.remove("subscription");
        account.add("user", publicUser);
        account.add("subscription", user.get("subscription"));
        account.add("lastLesson", next(user));
        return account;
    }

    /** The user with that email address, or with that id. */
    private JsonObject findUser(String email) {
        return findUser("email", email);
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (string(user.getAsJsonObject(), key).equalsIgnoreCase(value)) {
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
