// Stand-in of the app's server, for running and testing the app: it is NOT the real server.
// It answers the calls of network/NetworkAPI.java and etc/Api.java on 127.0.0.1 from an in-memory
// state (Gson JsonObject) loaded from seed.json; every answer is computed from that state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Start with {@code StubServer.start(port)} (0 = a free port), or run {@code java stubserver.StubServer PORT [SEED]}.
 * Seed strings "@D+n" / "@D-n" are resolved at load to the date n days after this week's Monday,
 * so the seed never goes stale.
 */
public class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Path DEFAULT_SEED = Paths.get("stubs", "server", "seed.json");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter DM = DateTimeFormatter.ofPattern("dd/MM");
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    interface Handler { JsonElement handle(Req r); }

    /** Thrown by handlers: answered as {success:false, error_message}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ApiError(String message) { super(message); }
    }

    private record Route(String method, boolean open, Handler handler) { }

    /** One call: query, form and multipart fields together in p; the signed-in user once the token is checked. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonObject user;
        String tail = "";

        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        String need(String k) {
            String v = p.get(k);
            if (v == null || v.trim().isEmpty()) throw new ApiError("Missing " + k);
            return v.trim();
        }
        int i(String k, int def) {
            try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return def; }
        }
        boolean has(String k) { return p.containsKey(k); }
        int uid() { return user.get("id").getAsInt(); }
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final JsonObject state;
    private final HttpServer http;
    final Path uploads;
    final AvailabilityApi availability;
    final DaysOffMessagesApi messages;

    public static StubServer start(int port) throws IOException { return start(port, DEFAULT_SEED); }

    public static StubServer start(int port, Path seed) throws IOException { return new StubServer(port, seed); }

    private StubServer(int port, Path seed) throws IOException {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            state = resolveDates(JsonParser.parseReader(in), monday(LocalDate.now())).getAsJsonObject();
        }
        uploads = Files.createTempDirectory("stubserver-uploads");
        new AccountApi(this);
        new ShiftsApi(this);
        new ClockApi(this);
        availability = new AvailabilityApi(this);
        messages = new DaysOffMessagesApi(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Stops listening and removes the uploaded files. */
    public void stop() {
        http.stop(0);
        try (Stream<Path> files = Files.walk(uploads)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // a temporary folder: the system cleans it anyway
        }
    }

    /** The live state; synchronize on it while reading it from another thread. */
    public JsonObject state() { return state; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = start(port, args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED);
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + " (Ctrl-C stops it)");
    }

    /** A call that needs a valid _token. A path ending in "*" matches by prefix (the rest goes to Req.tail). */
    void route(String method, String path, Handler h) { routes.put(path, new Route(method, false, h)); }

    /** A call without token check (sign-in, two-factor, social sign-in, password reset). */
    void open(String method, String path, Handler h) { routes.put(path, new Route(method, true, h)); }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        byte[] out;
        try {
            // Uploaded avatars, served without a token (the app's image loader sends none).
            Path upload = uploads.resolve(path.replaceFirst("^/media/uploads/", "")).normalize();
            if (path.startsWith("/media/uploads/") && upload.startsWith(uploads) && Files.isRegularFile(upload)) {
                send(ex, 200, "image/jpeg", Files.readAllBytes(upload)); // an uploaded avatar
                return;
            }
            Req r = new Req();
            Route route = routes.get(path);
            if (route == null) {
                for (Map.Entry<String, Route> e : routes.entrySet()) {
                    String k = e.getKey();
                    if (k.endsWith("*") && path.startsWith(k.substring(0, k.length() - 1))) {
                        route = e.getValue();
                        r.tail = path.substring(k.length() - 1).replaceAll("/+$", "");
                    }
                }
            }
            parseParams(ex, r);
            JsonElement body;
            if (route == null) {
                code = 404;
                body = fail("Unknown call " + path);
            } else if (!route.method.equals(ex.getRequestMethod())) {
                code = 405;
                body = fail(path + " takes " + route.method);
            } else {
                synchronized (state) {
                    try {
                        if (!route.open) signedIn(r);
                        body = route.handler.handle(r);
                    } catch (ApiError e) {
                        body = errorFor(path, e.getMessage());
                    }
                }
            }
            out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            out = GSON.toJson(fail("Server error: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, code, "application/json; charset=utf-8", out);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The two calls whose error shape differs from the envelope get it here. */
    private static JsonObject errorFor(String path, String message) {
        JsonObject e = fail(message);
        if (path.equals("/mobile/my_daily_schedule/")) e.add("error_message", obj("error", message));
        if (path.equals("/mobile/messages/set_message_results/")) e.addProperty("message_updated", false);
        return e;
    }

    private void signedIn(Req r) {
        JsonElement session = obj(state, "sessions").get(r.s("_token"));
        if (r.s("_token").isEmpty() || session == null) throw new ApiError("Invalid token");
        r.user = user(session.getAsJsonObject().get("user").getAsInt());
        if (r.has("lang")) session.getAsJsonObject().addProperty("lang", r.s("lang"));
    }

    /** A new session for the user: its token, kept in state.sessions. */
    String newSession(JsonObject user, String lang) {
        String token = "tok-" + UUID.randomUUID().toString().substring(0, 8);
        obj(state, "sessions").add(token, obj("user", user.get("id"), "lang", lang.isEmpty() ? "en" : lang));
        return token;
    }

    // ---------------------------------------------------------------- parameters

    private static void parseParams(HttpExchange ex, Req r) throws IOException {
        decodeForm(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            if (m.find()) parseMultipart(body, m.group(1), r);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.p);
        }
    }

    private static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to p, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // the CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, contentEnd));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename=")) r.files.put(name.group(1), content);
                else r.p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- envelope and JSON helpers

    static JsonObject ok(JsonElement data) {
        JsonObject o = obj("success", true, "error_code", 0, "error_message", "");
        if (data != null) o.add("data", data);
        return o;
    }

    static JsonObject ok() { return ok(null); }

    static JsonObject fail(String message) { return obj("success", false, "error_code", 1, "error_message", message); }

    /** A JsonObject from key/value pairs (values go through Gson). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }

    /** The object under key k, created when missing. */
    static JsonObject obj(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
        return o.getAsJsonObject(k);
    }

    /** The array under key k, created when missing. */
    static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static Stream<JsonObject> objs(JsonArray a) {
        return StreamSupport.stream(a.spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    static JsonArray toArray(Stream<? extends JsonElement> s) {
        JsonArray a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static boolean flag(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static boolean isTrue(String formValue) {
        return formValue.equals("1") || formValue.equalsIgnoreCase("true") || formValue.equalsIgnoreCase("on");
    }

    /** The state collection with that name (an array). */
    JsonArray all(String name) { return arr(state, name); }

    Stream<JsonObject> all(String name, Predicate<JsonObject> p) { return objs(all(name)).filter(p); }

    JsonObject first(String name, Predicate<JsonObject> p) { return all(name, p).findFirst().orElse(null); }

    /** One more than the largest "id" in the collection. */
    int newId(String name) {
        return objs(all(name)).mapToInt(o -> num(o, "id")).max().orElse(0) + 1;
    }

    // ---------------------------------------------------------------- people, workspaces, shifts

    JsonObject user(int id) { return first("users", u -> num(u, "id") == id); }

    static String fullName(JsonObject u) { return str(u, "first_name") + " " + str(u, "last_name"); }

    /** The workspace named by workspace_id, which the signed-in user must belong to. */
    JsonObject ws(Req r) {
        String id = r.need("workspace_id");
        JsonObject ws = first("workspaces", w -> str(w, "id").equals(id));
        if (ws == null || !isMember(ws, r.uid())) throw new ApiError("Unknown workspace " + id);
        return ws;
    }

    static boolean isMember(JsonObject ws, int uid) {
        return StreamSupport.stream(arr(ws, "members").spliterator(), false).anyMatch(m -> m.getAsInt() == uid);
    }

    List<JsonObject> members(JsonObject ws) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement m : arr(ws, "members")) list.add(user(m.getAsInt()));
        return list;
    }

    /** Teammate as the app reads it (model/TeamMate): every field a string, never null. */
    static JsonObject teammate(JsonObject u) {
        return obj("first_name", str(u, "first_name"), "last_name", str(u, "last_name"), "avatar", str(u, "avatar"),
                "phone_number", str(u, "phone"), "email", str(u, "email"), "ws_user_id", str(u, "id"));
    }

    static JsonObject shift(JsonObject ws, int id) {
        return objs(arr(ws, "shifts")).filter(s -> num(s, "id") == id).findFirst().orElse(null);
    }

    /** "07:00-15:00 Morning": the app takes the first 5 characters as the start time. */
    static String shiftLabel(JsonObject shift) {
        return str(shift, "start") + "-" + str(shift, "end") + " " + str(shift, "title");
    }

    static double shiftHours(JsonObject shift) {
        double h = (minutes(str(shift, "end")) - minutes(str(shift, "start"))) / 60.0;
        return h < 0 ? h + 24 : h;
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** The workspace's assignments (who works which shift on which date), optionally of one user. */
    Stream<JsonObject> assignments(JsonObject ws, Integer uid) {
        String wsId = str(ws, "id");
        return all("assignments", a -> str(a, "ws").equals(wsId) && (uid == null || num(a, "user") == uid))
                .sorted((a, b) -> (str(a, "date") + shiftStart(ws, a)).compareTo(str(b, "date") + shiftStart(ws, b)));
    }

    private static String shiftStart(JsonObject ws, JsonObject a) {
        JsonObject s = shift(ws, num(a, "shift"));
        return s == null ? "" : str(s, "start");
    }

    // ---------------------------------------------------------------- dates

    static LocalDate monday(LocalDate d) { return d.with(DayOfWeek.MONDAY); }

    /** A date sent by the app: "yyyy-MM-dd", possibly followed by a time. */
    static LocalDate date(String s) {
        try {
            return LocalDate.parse(s.trim().substring(0, 10));
        } catch (RuntimeException e) {
            throw new ApiError("Invalid date " + s);
        }
    }

    static String weekday(LocalDate d) { return d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US); }

    static String now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TS); }

    /** Replaces "@D+n" in every string of the seed with the date n days after the given Monday. */
    private static JsonElement resolveDates(JsonElement e, LocalDate monday) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(resolveDates(en.getValue(), monday));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, resolveDates(a.get(i), monday));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().contains("@D")) {
            Matcher m = Pattern.compile("@D([+-]\\d+)").matcher(e.getAsString());
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, monday.plusDays(Integer.parseInt(m.group(1))).toString());
            m.appendTail(sb);
            return new JsonPrimitive(sb.toString());
        }
        return e;
    }

    static String joined(Stream<String> s) { return s.collect(Collectors.joining(", ")); }
}
