// Stand-in of the app's server, for running and testing the app: it is NOT the real server.
// Time clock (status, shifts to clock into, clock in and out) and my work hours (pages, edit, remove).
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

final class ClockApi {
    private final StubServer s;

    ClockApi(StubServer s) {
        this.s = s;
        s.route("GET", "/mobile/tracker_status/", this::status);
        s.route("GET", "/mobile/tracker_get_shifts/", this::shifts);
        s.route("POST", "/mobile/tracker_start/", this::start);
        s.route("POST", "/mobile/tracker_stop/", this::stop);
        s.route("GET", "/mobile/tracker_recent_workflows/", this::recent);
        s.route("GET", "/mobile/tracker_edit_workflow/", this::edit);
        s.route("GET", "/mobile/tracker_remove_workflow/", this::remove);
    }

    /** The user's open clock-in (at most one, whatever the workspace). */
    private JsonObject open(Req r) { return s.first("clock", c -> num(c, "user") == r.uid()); }

    private JsonElement status(Req r) {
        JsonObject ws = s.ws(r), c = open(r);
        if (c == null || !str(c, "ws").equals(str(ws, "id"))) return ok(new JsonObject());
        long secs = Duration.between(LocalDateTime.parse(str(c, "start"), TS), LocalDateTime.now()).getSeconds();
        return ok(obj("elapsed_seconds", Math.max(0, secs), "time_started", str(c, "start")));
    }

    /** The shifts one can clock into: the user's shifts of today first, then the workspace's other shifts. */
    private JsonElement shifts(Req r) {
        JsonObject ws = s.ws(r);
        Set<Integer> ids = new LinkedHashSet<>();
        s.assignments(ws, r.uid()).filter(a -> str(a, "date").equals(LocalDate.now().toString())).forEach(a -> ids.add(num(a, "shift")));
        objs(arr(ws, "shifts")).forEach(sh -> ids.add(num(sh, "id")));
        return ok(toArray(ids.stream().map(id -> StubServer.shift(ws, id)).map(sh -> obj("shift_id", str(sh, "id"), "title", shiftLabel(sh)))));
    }

    private JsonElement start(Req r) {
        JsonObject ws = s.ws(r), c = open(r);
        if (c != null) throw new ApiError("You are already clocked in");
        JsonObject shift = StubServer.shift(ws, r.i("shift_id", -1));
        if (shift == null) throw new ApiError("Choose a shift to clock into");
        s.all("clock").add(obj("user", r.uid(), "ws", str(ws, "id"), "shift", num(shift, "id"), "start", now(),
                "comment", r.s("comment").trim(), "latitude", r.s("latitude"), "longitude", r.s("longitude")));
        return ok();
    }

    /** Clocking out turns the open clock-in into a work-hours entry. */
    private JsonElement stop(Req r) {
        JsonObject ws = s.ws(r), c = open(r);
        if (c == null || !str(c, "ws").equals(str(ws, "id"))) throw new ApiError("You are not clocked in");
        s.all("clock").remove(c);
        String comment = String.join(" / ", Stream.of(str(c, "comment"), r.s("comment").trim()).filter(x -> !x.isEmpty()).toArray(String[]::new));
        s.all("work_hours").add(obj("id", s.newId("work_hours"), "user", r.uid(), "ws", str(ws, "id"),
                "title", str(StubServer.shift(ws, num(c, "shift")), "title"), "start", str(c, "start"), "end", now(), "comment", comment,
                "latitude_in", str(c, "latitude"), "longitude_in", str(c, "longitude"),
                "latitude_out", r.s("latitude"), "longitude_out", r.s("longitude")));
        return ok();
    }

    /** The user's entries of all workspaces, newest first, num_workflows a page (page 0 first). */
    private JsonElement recent(Req r) {
        int size = Math.max(1, r.i("num_workflows", 30)), page = Math.max(0, r.i("page", 0));
        return ok(toArray(s.all("work_hours", w -> num(w, "user") == r.uid())
                .sorted((a, b) -> str(b, "start").compareTo(str(a, "start")))
                .skip((long) page * size).limit(size)
                .map(w -> obj("id", num(w, "id"), "date", str(w, "start").substring(0, 10), "title", str(w, "title"),
                        "start", str(w, "start"), "end", w.get("end"), "comment", str(w, "comment")))));
    }

    private JsonObject entry(Req r) {
        JsonObject w = s.first("work_hours", x -> num(x, "user") == r.uid() && str(x, "id").equals(r.s("id").trim()));
        if (w == null) throw new ApiError("Unknown work hours entry");
        return w;
    }

    private JsonElement edit(Req r) {
        JsonObject w = entry(r);
        String start = time(r.need("start")), end = time(r.need("end"));
        if (end.compareTo(start) <= 0) throw new ApiError("The exit time must be after the entrance time");
        w.addProperty("start", start);
        w.addProperty("end", end);
        w.addProperty("comment", r.s("comment"));
        return ok();
    }

    private JsonElement remove(Req r) {
        s.all("work_hours").remove(entry(r));
        return ok();
    }

    /** yyyy-MM-dd'T'HH:mm:ss, as the app sends it. */
    private static String time(String t) {
        try {
            return LocalDateTime.parse(t.trim(), TS).format(TS);
        } catch (DateTimeParseException e) {
            throw new ApiError("Invalid time " + t);
        }
    }
}
