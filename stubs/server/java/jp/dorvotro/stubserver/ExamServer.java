/*
 * Replacement for the app's exam server and stand-in for the Parse server, in one small program.
 *
 * The app posts JSON to its exam server (HttpRequest: server_url + an API name) and registers push
 * installations with a Parse server (SplashActivity.registerInstallation_Parse). Neither real
 * server can be reached from here, so this program answers in their place on 127.0.0.1:18080, the
 * address that src/main/res/values/settings.xml names (server_url .../api/, back4app_server_url
 * .../parse/). Tests and the start example run it in-process: start(), reset() between tests, and
 * received(path) to read back what the app sent.
 *
 * /api/ (every body is JSON; HttpRequest adds system_id to each):
 *   activate.php         {user_id, user_password}  200 {message, user_id, password}, else 401
 *   authenticate.php     {user_id, password}       200 {message}, else 401
 *   getExaminations.php  {user_id, password, immediate_delivery_id}
 *                        200 [exams with a higher exam_id] (all for "" or 0), 204 when none, 401
 *   setDeviceToken.php   {user_id, password, device_token}  keeps the token; 200, or 401
 *   postExamResults.php  {user_id, password, time_spent, exam_id, question_id, result, answers}
 *                        keeps the result; 200, or 401
 *   postReviewResults.php {user_id, password, total_time_spent, number_of_questions,
 *                        number_of_correct_answers}  adds to the account's totals; 200, or 401
 *   Every answer other than 200 and 204 carries JSON {"info", "message"}, which HttpRequest reads.
 * /parse/:
 *   POST classes/_Installation               keeps the fields; 201 {objectId, createdAt}
 *   PUT  classes/_Installation/<objectId>    updates them; 200 {updatedAt}
 *   anything else                            404 {code, error}, as Parse answers
 *
 * The accounts and exams come from stubs/server/data/accounts.json and exams.json (read from the
 * working directory, the project root under Maven).
 */
package jp.dorvotro.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ExamServer {

    /** The sample account (also in stubs/server/data/accounts.json). */
    public static final String USER_ID = "sample01";
    public static final String PASSWORD = "kango2026";

    static final String HOST = "127.0.0.1";
    static final int PORT = 18080;
    static final Path DATA = Paths.get("stubs", "server", "data");
    static final List<String> APIS = List.of("activate.php", "authenticate.php", "getExaminations.php",
            "setDeviceToken.php", "postExamResults.php", "postReviewResults.php");
    static final DateTimeFormatter PARSE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static ExamServer instance;

    /** An account of accounts.json and what the server keeps for it. */
    static class Account {
        String password;
        String deviceToken;
        List<JsonObject> examResults = new ArrayList<>();
        long totalTimeSpent;
        long numberOfQuestions;
        long numberOfCorrectAnswers;
    }

    /** A status code and its JSON body (null: no body). */
    static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private JsonArray exams;
    private final Map<String, JsonObject> installations = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();

    private ExamServer() {
        reset();
    }

    /** Starts the server once per JVM; a later call returns the running instance. */
    public static synchronized ExamServer start() throws IOException {
        if (instance == null) {
            ExamServer server = new ExamServer();
            HttpServer http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ExamServer");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            instance = server;
        }
        return instance;
    }

    /** Forgets everything received and reloads the accounts and exams from the data files. */
    public synchronized void reset() {
        received.clear();
        installations.clear();
        accounts.clear();
        for (JsonElement e : read("accounts.json").getAsJsonArray()) {
            Account account = new Account();
            account.password = e.getAsJsonObject().get("password").getAsString();
            accounts.put(e.getAsJsonObject().get("user_id").getAsString(), account);
        }
        exams = read("exams.json").getAsJsonArray();
    }

    /** The JSON bodies received at a path ("setDeviceToken.php", "classes/_Installation"), in order. */
    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    private static JsonElement read(String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            reply = answer(exchange.getRequestMethod(), path, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply = error(500, "Internal Server Error", e.toString());
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /**
     * Headers are never read, so a request without an application id is served. Parse Server
     * refuses such a request as unauthorized.
     */
    private synchronized Reply answer(String method, String path, String body) {
        JsonObject in = null;
        if (!body.isEmpty()) {
            try {
                in = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                return path.startsWith("/parse/") ? parseError(400, 107, "invalid JSON") : error(400, "Bad Request", "リクエストがJSONではありません。");
            }
        }
        if (path.startsWith("/api/")) {
            String api = path.substring("/api/".length());
            if (!method.equals("POST")) return error(405, "Method Not Allowed", "POSTで送信してください。");
            if (in == null) return error(400, "Bad Request", "リクエストがありません。");
            received.computeIfAbsent(api, k -> new ArrayList<>()).add(in);
            return api(api, in);
        }
        if (path.startsWith("/parse/")) {
            String name = path.substring("/parse/".length());
            if (in != null) received.computeIfAbsent(name, k -> new ArrayList<>()).add(in);
            return parse(method, name, in);
        }
        return error(404, "Not Found", path + " はありません。");
    }

    private Reply api(String api, JsonObject in) {
        if (!APIS.contains(api)) return error(404, "Not Found", api + " はありません。");
        Account account = accounts.get(text(in, "user_id"));
        String password = text(in, api.equals("activate.php") ? "user_password" : "password");
        if (account == null || !account.password.equals(password)) {
            return error(401, "Unauthorized", "ユーザIDまたはパスワードが一致しません。");
        }
        JsonObject out = new JsonObject();
        out.addProperty("message", "OK");
        switch (api) {
            case "activate.php":
                out.addProperty("user_id", text(in, "user_id"));
                out.addProperty("password", account.password);
                return new Reply(200, out);
            case "authenticate.php":
                return new Reply(200, out);
            case "getExaminations.php": {
                Long after = number(in, "immediate_delivery_id", true);
                if (after == null) return error(400, "Bad Request", "immediate_delivery_id が数値ではありません。");
                JsonArray list = new JsonArray();
                for (JsonElement exam : exams) {
                    if (exam.getAsJsonObject().get("exam_id").getAsLong() > after) list.add(exam);
                }
                return list.size() == 0 ? new Reply(204, null) : new Reply(200, list);
            }
            case "setDeviceToken.php":
                if (text(in, "device_token").isEmpty()) return error(400, "Bad Request", "device_token がありません。");
                account.deviceToken = text(in, "device_token");
                return new Reply(200, out);
            case "postExamResults.php":
                account.examResults.add(in);
                return new Reply(200, out);
            case "postReviewResults.php": {
                Long time = number(in, "total_time_spent", false);
                Long questions = number(in, "number_of_questions", false);
                Long corrects = number(in, "number_of_correct_answers", false);
                if (time == null || questions == null || corrects == null) {
                    return error(400, "Bad Request", "復習結果の値が数値ではありません。");
                }
                account.totalTimeSpent += time;
                account.numberOfQuestions += questions;
                account.numberOfCorrectAnswers += corrects;
                out.addProperty("total_time_spent", account.totalTimeSpent);
                out.addProperty("number_of_questions", account.numberOfQuestions);
                out.addProperty("number_of_correct_answers", account.numberOfCorrectAnswers);
                return new Reply(200, out);
            }
        }
        return error(404, "Not Found", api + " はありません。");
    }

    private Reply parse(String method, String name, JsonObject in) {
        String now = ZonedDateTime.now(ZoneOffset.UTC).format(PARSE_DATE);
        JsonObject out = new JsonObject();
        // Any fields are kept without checks. Parse Server refuses an _Installation without a
        // deviceType.
        if (method.equals("POST") && name.equals("classes/_Installation") && in != null) {
            String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            JsonObject installation = in.deepCopy();
            installation.addProperty("objectId", objectId);
            installation.addProperty("createdAt", now);
            installations.put(objectId, installation);
            out.addProperty("objectId", objectId);
            out.addProperty("createdAt", now);
            return new Reply(201, out);
        }
        if (method.equals("PUT") && name.startsWith("classes/_Installation/") && in != null) {
            JsonObject installation = installations.get(name.substring("classes/_Installation/".length()));
            if (installation == null) return parseError(404, 101, "object not found for update");
            for (Map.Entry<String, JsonElement> field : in.entrySet()) installation.add(field.getKey(), field.getValue());
            installation.addProperty("updatedAt", now);
            out.addProperty("updatedAt", now);
            return new Reply(200, out);
        }
        return parseError(404, 119, method + " " + name + " is not served here");
    }

    /** A field as text: "" when it is missing or null. */
    private static String text(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A field as a number, sent as a number or as text; "" or missing is 0 when allowed, else null. */
    private static Long number(JsonObject in, String key, boolean emptyIsZero) {
        String s = text(in, key).trim();
        if (s.isEmpty()) return emptyIsZero ? Long.valueOf(0) : null;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Reply error(int status, String message, String info) {
        JsonObject out = new JsonObject();
        out.addProperty("info", info);
        out.addProperty("message", message);
        return new Reply(status, out);
    }

    private static Reply parseError(int status, int code, String error) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("error", error);
        return new Reply(status, out);
    }
}
