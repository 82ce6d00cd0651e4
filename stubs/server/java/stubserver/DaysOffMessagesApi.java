// Stand-in of the app's server, for running and testing the app: it is NOT the real server.
// Days off requests, the manager's pending messages (simple and staff selection) and the app's
// messages between teammates.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class DaysOffMessagesApi {
    private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM.dd.yy");
    private final StubServer s;

    DaysOffMessagesApi(StubServer s) {
        this.s = s;
        s.route("GET", "/mobile/get_daysoff_list/", r -> {
            JsonObject ws = s.ws(r);
            return ok(toArray(s.all("days_off", o -> mine(o, ws, r)).sorted((a, b) -> str(a, "from").compareTo(str(b, "from"))).map(DaysOffMessagesApi::daysOff)));
        });
        s.route("POST", "/mobile/add_daysoff_list/", r -> {
            JsonObject ws = s.ws(r), o = obj("id", s.newId("days_off"), "user", r.uid(), "ws", str(ws, "id"), "manager_comment", "");
            fillDaysOff(o, r, "waiting");
            s.all("days_off").add(o);
            return ok(daysOff(o));
        });
        s.route("POST", "/mobile/update_daysoff_list/", r -> {
            JsonObject o = ownDaysOff(r, r.need("days_off_id"));
            fillDaysOff(o, r, r.s("status").isEmpty() ? "waiting" : r.s("status"));
            return ok(daysOff(o));
        });
        s.route("POST", "/mobile/delete_days_off_request/*", r -> {
            JsonObject o = ownDaysOff(r, r.tail);
            if (!str(o, "status").equals("waiting")) throw new ApiError("Only a request awaiting approval can be deleted");
            s.all("days_off").remove(o);
            return ok();
        });
        s.route("GET", "/mobile/messages/list/", this::pending);
        s.route("GET", "/mobile/messages/get_message_details/", this::details);
        s.route("POST", "/mobile/messages/set_message_results/", this::results);
        s.route("GET", "/mobile/v2/get_otipo_messages/", this::messages);
        s.route("POST", "/mobile/v2/send_otipo_message/", this::send);
        s.route("POST", "/mobile/delete_otipo_messages/", r -> {
            JsonObject ws = s.ws(r);
            List<String> ids = ids(r.need("message_ids"));
            List<JsonObject> found = visible(ws, r.uid()).filter(m -> ids.contains(str(m, "id"))).collect(Collectors.toList());
            if (found.size() < ids.size()) throw new ApiError("Unknown message");
            found.forEach(m -> arr(m, "deleted_by").add(r.uid()));
            return ok();
        });
        s.route("POST", "/mobile/delete_all_otipo_messages/", r -> {
            JsonObject ws = s.ws(r);
            visible(ws, r.uid()).collect(Collectors.toList()).forEach(m -> arr(m, "deleted_by").add(r.uid()));
            return ok();
        });
    }

    // ---------------------------------------------------------------- days off

    private static boolean mine(JsonObject o, JsonObject ws, Req r) {
        return num(o, "user") == r.uid() && str(o, "ws").equals(str(ws, "id"));
    }

    private JsonObject ownDaysOff(Req r, String id) {
        JsonObject ws = s.ws(r), o = s.first("days_off", x -> mine(x, ws, r) && str(x, "id").equals(id.trim()));
        if (o == null) throw new ApiError("Unknown days off request " + id);
        return o;
    }

    /** type, from_date and to_date ("yyyy-MM-dd HH:mm:ss"), description. */
    private static void fillDaysOff(JsonObject o, Req r, String status) {
        LocalDate from = date(r.need("from_date")), to = date(r.need("to_date"));
        if (from.isAfter(to)) throw new ApiError("The first day must not be after the last day");
        o.addProperty("type", r.need("type"));
        o.addProperty("from", from.toString());
        o.addProperty("to", to.toString());
        o.addProperty("description", r.s("description"));
        o.addProperty("status", status);
    }

    /** model/DaysOff: from_date/to_date as MM.dd.yy (what the screens parse), from_date1/to_date1 to show. */
    private static JsonObject daysOff(JsonObject o) {
        LocalDate from = date(str(o, "from")), to = date(str(o, "to"));
        return obj("id", str(o, "id"), "type", str(o, "type"), "from_date", from.format(MDY), "to_date", to.format(MDY),
                "from_date1", from.format(DMY), "to_date1", to.format(DMY), "description", str(o, "description"),
                "status", str(o, "status"), "manager_comment", str(o, "manager_comment"));
    }

    // ---------------------------------------------------------------- the manager's pending messages

    /** Messages to the user not answered yet; a simple message stops being pending once read. */
    private Stream<JsonObject> pendingFor(JsonObject ws, int uid) {
        return s.all("manager_messages", m -> str(m, "ws").equals(str(ws, "id")) && hasId(arr(m, "to"), uid)
                && !obj(m, "results").has(String.valueOf(uid)) && !hasId(arr(m, "read_by"), uid));
    }

    private static boolean hasId(JsonArray a, int id) {
        for (JsonElement e : a) if (e.getAsInt() == id) return true;
        return false;
    }

    private JsonObject managerMessage(JsonObject m) {
        return obj("message_id", str(m, "id"), "type", str(m, "type"), "message_title", str(m, "title"),
                "message_content", str(m, "content"), "staff_list", toArray(toList(arr(m, "staff")).stream().map(id -> teammate(s.user(id)))));
    }

    private static List<Integer> toList(JsonArray a) {
        return java.util.stream.StreamSupport.stream(a.spliterator(), false).map(JsonElement::getAsInt).collect(Collectors.toList());
    }

    private JsonElement pending(Req r) {
        return ok(toArray(pendingFor(s.ws(r), r.uid()).map(this::managerMessage)));
    }

    private JsonObject addressed(Req r) {
        JsonObject ws = s.ws(r);
        String id = r.need("message_id");
        JsonObject m = s.first("manager_messages", x -> str(x, "ws").equals(str(ws, "id")) && str(x, "id").equals(id) && hasId(arr(x, "to"), r.uid()));
        if (m == null) throw new ApiError("Unknown message " + id);
        return m;
    }

    private JsonElement details(Req r) {
        JsonObject m = addressed(r);
        if (str(m, "type").equals("simple_message") && !hasId(arr(m, "read_by"), r.uid())) arr(m, "read_by").add(r.uid());
        JsonObject json = managerMessage(m);
        json.remove("message_id");
        json.remove("type");
        return ok(obj("message", json));
    }

    /** The answer (selected_staff "5;17", or the_answers) is kept under results; the app reads message_updated. */
    private JsonElement results(Req r) {
        JsonObject m = addressed(r);
        String answer = r.has("selected_staff") ? r.s("selected_staff") : r.s("the_answers");
        if (r.has("selected_staff")) {
            List<Integer> staff = toList(arr(m, "staff"));
            for (String id : ids(answer)) {
                if (!staff.contains(Integer.parseInt(id))) throw new ApiError("Unknown staff member " + id);
            }
        }
        obj(m, "results").addProperty(String.valueOf(r.uid()), answer);
        JsonObject out = ok();
        out.addProperty("message_updated", true);
        return out;
    }

    /** "5;17" or "5,17" to ids; numbers only ("5;" names an empty id); "" is none. */
    private static List<String> ids(String list) {
        List<String> ids = list.trim().isEmpty() ? List.of() : Arrays.stream(list.split("[;,]", -1)).map(String::trim).collect(Collectors.toList());
        for (String id : ids) if (!id.matches("\\d+")) throw new ApiError("Unknown id " + id);
        return ids;
    }

    // ---------------------------------------------------------------- the app's messages

    /** Messages of the workspace that the user sent or received and has not deleted, newest first. */
    private Stream<JsonObject> visible(JsonObject ws, int uid) {
        return s.all("messages", m -> str(m, "ws").equals(str(ws, "id")) && (num(m, "from") == uid || hasId(arr(m, "to"), uid))
                && !hasId(arr(m, "deleted_by"), uid)).sorted((a, b) -> num(b, "id") - num(a, "id"));
    }

    /** model/OtipoMessage as the user sees it. */
    private JsonObject message(JsonObject m, int uid) {
        return obj("id", num(m, "id"), "direction", num(m, "from") == uid ? "sent" : "received", "text", str(m, "text"),
                "html", m.has("html") ? m.get("html") : null, "timestamp", str(m, "timestamp"), "from", fullName(s.user(num(m, "from"))),
                "to", joined(toList(arr(m, "to")).stream().map(id -> fullName(s.user(id)))));
    }

    /** For the dashboard: the latest messages the user received (model/TeamMessage: timestamp, from, text). */
    JsonArray teamMessages(JsonObject ws, int uid, int count) {
        return toArray(visible(ws, uid).filter(m -> num(m, "from") != uid).limit(count)
                .map(m -> obj("timestamp", str(m, "timestamp"), "from", fullName(s.user(num(m, "from"))), "text", str(m, "text"))));
    }

    /** A page of max_number_of_messages messages older than end_index (0: the newest). */
    private JsonElement messages(Req r) {
        JsonObject ws = s.ws(r);
        int end = r.i("end_index", 0), max = Math.max(1, r.i("max_number_of_messages", 8));
        return ok(obj("messages_list", toArray(visible(ws, r.uid()).filter(m -> end <= 0 || num(m, "id") < end).limit(max).map(m -> message(m, r.uid())))));
    }

    private JsonElement send(Req r) {
        JsonObject ws = s.ws(r);
        String text = r.s("the_message").trim();
        if (text.isEmpty()) throw new ApiError("The message is empty");
        JsonArray to = new JsonArray();
        for (String id : ids(r.need("user_ids"))) {
            int uid = Integer.parseInt(id);
            if (uid == r.uid() || !isMember(ws, uid)) throw new ApiError("Unknown teammate " + id);
            to.add(new JsonPrimitive(uid));
        }
        if (to.size() == 0) throw new ApiError("Choose at least one teammate");
        JsonObject m = obj("id", s.newId("messages"), "ws", str(ws, "id"), "from", r.uid(), "to", to, "text", text, "html", null,
                "timestamp", LocalDateTime.now().format(MINUTES), "as_group", isTrue(r.s("as_group")), "deleted_by", new JsonArray());
        s.all("messages").add(m);
        return ok(obj("message", message(m, r.uid())));
    }
}
