// Stand-in of the app's server, for running and testing the app: it is NOT the real server.
// Availability: per user, workspace, date and shift a value (Av, DA, PNW or DB; unset = the workspace
// default), recurrences, the week's comment and wanted shifts, weeks kept ahead, and the "I'm done" check.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

final class AvailabilityApi {
    private static final List<String> AVAILABLE = List.of("av", "da", "pnw");
    private final StubServer s;

    AvailabilityApi(StubServer s) {
        this.s = s;
        s.route("GET", "/mobile/get_week_availability_list_view/", this::week);
        s.route("GET", "/mobile/get_day_availability/", this::day);
        s.route("POST", "/mobile/set_shift_availability/", this::setShift);
        s.route("POST", "/mobile/set_day_availability/", this::setDay);
        s.route("POST", "/mobile/set_shift_recurrence/", r -> recurrence(r, r.i("shift_id", -1)));
        s.route("POST", "/mobile/set_day_recurrence/", r -> recurrence(r, 0));
        s.route("POST", "/mobile/set_week_schedule_data/", this::weekComment);
        s.route("POST", "/mobile/maintain_availability/", this::maintain);
        s.route("POST", "/mobile/check_availability/", r -> {
            JsonObject ws = s.ws(r);
            LocalDate mon = monday(date(r.need("week_wednesday")));
            String message = check(ws, r.uid(), mon);
            if (message.isEmpty() && isTrue(r.s("from_button"))) submit(ws, r.uid(), mon);
            return ok(obj("title", "Availability", "message", message, "status", message.isEmpty()));
        });
    }

    // ---------------------------------------------------------------- reading the state

    private static JsonObject settings(JsonObject ws) { return obj(ws, "availability"); }

    /** The stored record of a user's day (shift 0) or shift, or null. */
    private JsonObject record(JsonObject ws, int uid, LocalDate d, int shift) {
        return s.first("availability", a -> num(a, "user") == uid && str(a, "ws").equals(str(ws, "id"))
                && str(a, "date").equals(d.toString()) && num(a, "shift") == shift);
    }

    private JsonObject recordOrNew(JsonObject ws, int uid, LocalDate d, int shift) {
        JsonObject a = record(ws, uid, d, shift);
        if (a == null) {
            a = obj("user", uid, "ws", str(ws, "id"), "date", d.toString(), "shift", shift);
            s.all("availability").add(a);
        }
        return a;
    }

    private String value(JsonObject ws, int uid, LocalDate d, int shift) {
        JsonObject a = record(ws, uid, d, shift);
        if (a != null && !str(a, "value").isEmpty()) return str(a, "value");
        return flag(settings(ws), "default_available") ? "Av" : "DB";
    }

    private boolean dayOff(JsonObject ws, int uid, LocalDate d) {
        return s.all("days_off", o -> num(o, "user") == uid && str(o, "ws").equals(str(ws, "id")) && str(o, "status").equals("approved")
                && !d.isBefore(date(str(o, "from"))) && !d.isAfter(date(str(o, "to")))).findAny().isPresent();
    }

    private static boolean blocked(JsonObject ws, LocalDate d, int shift) {
        return objs(arr(ws, "blocked")).anyMatch(b -> str(b, "date").equals(d.toString()) && (num(b, "shift") == 0 || num(b, "shift") == shift));
    }

    private static boolean moreNeeded(StubServer s, JsonObject ws, LocalDate d, JsonObject shift) {
        return s.assignments(ws, null).filter(a -> num(a, "shift") == num(shift, "id") && str(a, "date").equals(d.toString())).count() < num(shift, "needed");
    }

    private static List<JsonObject> shifts(JsonObject ws) { return objs(arr(ws, "shifts")).collect(Collectors.toList()); }

    /** Past weeks are closed. */
    private static boolean locked(LocalDate monday) { return monday.isBefore(monday(LocalDate.now())); }

    /** The user's notes on the week (comment, wanted shifts, submitted); a change adds them to the state. */
    private JsonObject note(JsonObject ws, int uid, LocalDate monday, boolean forChange) {
        JsonObject n = s.first("availability_weeks", w -> num(w, "user") == uid && str(w, "ws").equals(str(ws, "id")) && str(w, "week").equals(monday.toString()));
        if (n == null) {
            n = obj("user", uid, "ws", str(ws, "id"), "week", monday.toString(), "comment", "", "requested", 0, "submitted", false);
            if (forChange) s.all("availability_weeks").add(n);
        }
        return n;
    }

    // ---------------------------------------------------------------- the week and the day

    private JsonElement week(Req r) {
        JsonObject ws = s.ws(r), set = settings(ws);
        int uid = r.uid();
        LocalDate mon = monday(date(r.need("week_wednesday")));
        JsonObject note = note(ws, uid, mon, false);
        JsonArray days = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate d = mon.plusDays(i);
            List<JsonObject> open = shifts(ws).stream().filter(sh -> !blocked(ws, d, num(sh, "id"))).collect(Collectors.toList());
            long yes = open.stream().filter(sh -> AVAILABLE.contains(value(ws, uid, d, num(sh, "id")).toLowerCase())).count();
            JsonObject day = record(ws, uid, d, 0);
            JsonObject json = obj("day_id", d.toString(), "day_title", weekday(d), "day_subtitle", d.format(DMY),
                    "day_recurrence", day == null ? 0 : num(day, "recurrence"),
                    "day_available", dayOff(ws, uid, d) ? "dayoff" : yes == 0 ? "no" : yes == open.size() ? "yes" : "part",
                    "is_blocked_by_manager", open.isEmpty(),
                    "more_employees_required", shifts(ws).stream().anyMatch(sh -> moreNeeded(s, ws, d, sh)));
            objs(arr(ws, "holidays")).filter(h -> str(h, "date").equals(d.toString())).findFirst().ifPresent(h -> json.addProperty("holiday", str(h, "name")));
            days.add(json);
        }
        return ok(obj("lock_message", str(set, "lock_message"), "the_comment", str(note, "comment"), "requested", num(note, "requested"),
                "default_available", flag(set, "default_available"), "is_locked", locked(mon), "numbers_label", str(set, "numbers_label"),
                "days_availability", days));
    }

    private JsonElement day(Req r) {
        JsonObject ws = s.ws(r), set = settings(ws);
        LocalDate d = date(r.need("the_day"));
        JsonArray groups = new JsonArray();
        for (JsonObject g : objs(arr(ws, "groups")).collect(Collectors.toList())) {
            JsonArray list = toArray(shifts(ws).stream().filter(sh -> str(sh, "group").equals(str(g, "id"))).map(sh -> {
                int id = num(sh, "id");
                JsonObject rec = record(ws, r.uid(), d, id);
                return obj("shift_id", String.valueOf(id), "shift_title", shiftLabel(sh), "available_new", value(ws, r.uid(), d, id),
                        "is_blocked_by_manager", blocked(ws, d, id), "recurrence", rec == null ? 0 : num(rec, "recurrence"),
                        "more_employees_required", moreNeeded(s, ws, d, sh));
            }));
            if (list.size() > 0) groups.add(obj("title", g.get("title"), "color", str(g, "color"), "shifts", list));
        }
        return ok(obj("lock_message", str(set, "lock_message"), "default_available", flag(set, "default_available"),
                "is_locked", locked(monday(d)), "day_title", weekday(d), "day_subtitle", d.format(DMY), "day_shifts", groups));
    }

    // ---------------------------------------------------------------- changes

    /** The day must be open to changes: not in a closed week, not a day off. */
    private LocalDate changeable(JsonObject ws, Req r) {
        LocalDate d = date(r.need("the_day"));
        if (locked(monday(d))) throw new ApiError(str(settings(ws), "lock_message"));
        if (dayOff(ws, r.uid(), d)) throw new ApiError("You have a day off on " + d.format(DMY));
        return d;
    }

    private void store(JsonObject ws, int uid, LocalDate d, int shift, String value) {
        recordOrNew(ws, uid, d, shift).addProperty("value", value);
        note(ws, uid, monday(d), true).addProperty("submitted", false);
    }

    private JsonElement setShift(Req r) {
        JsonObject ws = s.ws(r);
        LocalDate d = changeable(ws, r);
        int id = r.i("shift_id", -1);
        if (StubServer.shift(ws, id) == null) throw new ApiError("Unknown shift");
        if (blocked(ws, d, id)) throw new ApiError("The manager has blocked this shift");
        String v = r.s("available_new");
        if (!List.of("Av", "DA", "PNW", "DB").contains(v)) v = isTrue(r.s("available")) ? "Av" : "DB";
        store(ws, r.uid(), d, id, v);
        return ok();
    }

    private JsonElement setDay(Req r) {
        JsonObject ws = s.ws(r);
        LocalDate d = changeable(ws, r);
        List<JsonObject> open = shifts(ws).stream().filter(sh -> !blocked(ws, d, num(sh, "id"))).collect(Collectors.toList());
        if (open.isEmpty()) throw new ApiError("The manager has blocked this day");
        open.forEach(sh -> store(ws, r.uid(), d, num(sh, "id"), isTrue(r.s("available")) ? "Av" : "DB"));
        return ok();
    }

    /** The day's (shift 0) or the shift's value is repeated on the same weekday of the next number_of_weeks weeks. */
    private JsonElement recurrence(Req r, int shift) {
        JsonObject ws = s.ws(r);
        LocalDate d = changeable(ws, r);
        if (shift != 0 && StubServer.shift(ws, shift) == null) throw new ApiError("Unknown shift");
        int weeks = isTrue(r.s("recurrence_on")) ? Math.max(0, Math.min(52, r.i("number_of_weeks", 0))) : 0;
        recordOrNew(ws, r.uid(), d, shift).addProperty("recurrence", weeks);
        for (JsonObject sh : shifts(ws)) {
            int id = num(sh, "id");
            if (shift != 0 && id != shift) continue;
            String v = value(ws, r.uid(), d, id);
            for (int k = 1; k <= weeks; k++) {
                LocalDate next = d.plusWeeks(k);
                if (!blocked(ws, next, id) && !dayOff(ws, r.uid(), next)) store(ws, r.uid(), next, id, v);
            }
        }
        return ok();
    }

    private JsonElement weekComment(Req r) {
        JsonObject ws = s.ws(r), n = note(ws, r.uid(), monday(date(r.need("week_wednesday"))), true);
        n.addProperty("comment", r.s("the_comment"));
        n.addProperty("requested", Math.max(0, r.i("requested", 0)));
        return ok();
    }

    /** Copies this week's chosen values to the next weeks_ahead weeks. */
    private JsonElement maintain(Req r) {
        JsonObject ws = s.ws(r);
        LocalDate mon = monday(date(r.need("week_wednesday")));
        int weeks = Math.max(0, Math.min(52, r.i("weeks_ahead", 0)));
        note(ws, r.uid(), mon, true).addProperty("maintain_weeks", weeks);
        List<JsonObject> chosen = s.all("availability", a -> num(a, "user") == r.uid() && str(a, "ws").equals(str(ws, "id")) && num(a, "shift") != 0
                && !str(a, "value").isEmpty() && monday(date(str(a, "date"))).equals(mon)).collect(Collectors.toList());
        for (JsonObject a : chosen) {
            for (int k = 1; k <= weeks; k++) {
                LocalDate next = date(str(a, "date")).plusWeeks(k);
                if (!blocked(ws, next, num(a, "shift")) && !dayOff(ws, r.uid(), next)) store(ws, r.uid(), next, num(a, "shift"), str(a, "value"));
            }
        }
        return ok();
    }

    /** What keeps the week from being complete, or "" when it is: enough available shifts for the wanted number. */
    private String check(JsonObject ws, int uid, LocalDate mon) {
        if (locked(mon)) return str(settings(ws), "lock_message");
        int available = 0;
        for (int i = 0; i < 7; i++) {
            LocalDate d = mon.plusDays(i);
            if (dayOff(ws, uid, d)) continue;
            for (JsonObject sh : shifts(ws)) {
                if (!blocked(ws, d, num(sh, "id")) && AVAILABLE.contains(value(ws, uid, d, num(sh, "id")).toLowerCase())) available++;
            }
        }
        int wanted = num(note(ws, uid, mon, false), "requested");
        if (available == 0) return "Please mark at least one shift you can work this week";
        if (available < wanted) return "You want " + wanted + " shifts but are available for only " + available;
        return "";
    }

    private void submit(JsonObject ws, int uid, LocalDate mon) {
        JsonObject n = note(ws, uid, mon, true);
        n.addProperty("submitted", true);
        n.addProperty("submitted_at", now());
    }

    /** postImDone (set_personal_settings with workspace_id and week_wednesday): submits a complete week. */
    JsonElement imDone(Req r) {
        JsonObject ws = s.ws(r);
        LocalDate mon = monday(date(r.need("week_wednesday")));
        String message = check(ws, r.uid(), mon);
        if (!message.isEmpty()) throw new ApiError(message);
        submit(ws, r.uid(), mon);
        return ok();
    }
}
