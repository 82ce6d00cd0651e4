// Stand-in of the app's server, for running and testing the app: it is NOT the real server.
// My shifts (list of weeks), the team's week grid, daily schedules, teammates and shift swap requests,
// all computed from the workspace's shifts and the assignments in the state.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ShiftsApi {
    private final StubServer s;

    ShiftsApi(StubServer s) {
        this.s = s;
        s.route("GET", "/mobile/my_assignments/", this::myWeeks);
        s.route("GET", "/mobile/assignments_week_view/", this::grid);
        s.route("GET", "/mobile/my_daily_schedule/", r -> {
            JsonObject ws = s.ws(r);
            LocalDate d = date(r.need("date"));
            JsonObject tables = dailyTables(ws, d);
            return ok(obj("daily_schedule_tables", tables, "message", tables.size() > 0 ? "" : "No daily schedule for " + d.format(DMY)));
        });
        s.route("GET", "/mobile/my_week_daily_schedule/", this::weekDailySchedule);
        s.route("GET", "/mobile/teammates/", r -> {
            JsonObject ws = s.ws(r);
            return ok(obj("users", toArray(s.members(ws).stream().filter(u -> num(u, "id") != r.uid()).map(StubServer::teammate))));
        });
        s.route("POST", "/mobile/swap_request/", this::swap);
    }

    /** Weeks from weeks_before weeks before the week of week_wednesday to weeks_after weeks from it on (at least that week). */
    private JsonElement myWeeks(Req r) {
        JsonObject ws = s.ws(r);
        LocalDate anchor = monday(date(r.need("week_wednesday")));
        LocalDate from = anchor.minusWeeks(r.i("weeks_before", 0)), to = anchor.plusWeeks(Math.max(1, r.i("weeks_after", 0)) - 1);
        List<JsonObject> mine = s.assignments(ws, r.uid()).collect(Collectors.toList());
        JsonArray weeks = new JsonArray();
        for (LocalDate w = from; !w.isAfter(to); w = w.plusWeeks(1)) {
            JsonObject note = weekNote(ws, w);
            JsonArray days = new JsonArray();
            for (LocalDate d = w; d.isBefore(w.plusDays(7)); d = d.plusDays(1)) {
                String day = d.toString(), formatted = weekday(d) + " | " + d.format(DMY);
                JsonArray shifts = toArray(mine.stream().filter(a -> str(a, "date").equals(day)).map(a -> {
                    JsonObject shift = StubServer.shift(ws, num(a, "shift"));
                    return obj("shift_title", shiftLabel(shift), "shift_id", num(shift, "id"), "shift_date", day,
                            "shift_comment", str(a, "comment"), "shift_formatted_date", formatted);
                }));
                JsonObject dayJson = obj("day_title", formatted, "day_shifts", shifts);
                String comment = dayComment(ws, d);
                if (!comment.isEmpty()) dayJson.addProperty("day_comment", comment);
                days.add(dayJson);
            }
            weeks.add(obj("week_start", w.toString(), "week_title", w.format(DM) + " - " + w.plusDays(6).format(DM),
                    "week_message", str(note, "message"), "week_comment", str(note, "comment"), "week_days", days));
        }
        LocalDate end = to.plusDays(7);
        return ok(obj("show_swap", flag(ws, "show_swap"),
                "has_more_before", mine.stream().anyMatch(a -> date(str(a, "date")).isBefore(from)),
                "has_more_after", mine.stream().anyMatch(a -> !date(str(a, "date")).isBefore(end)),
                "shifts_list", weeks));
    }

    private static JsonObject weekNote(JsonObject ws, LocalDate monday) {
        return objs(arr(ws, "week_messages")).filter(m -> str(m, "week").equals(monday.toString())).findFirst().orElse(new JsonObject());
    }

    static String dayComment(JsonObject ws, LocalDate d) {
        return objs(arr(ws, "day_comments")).filter(c -> str(c, "date").equals(d.toString())).map(c -> str(c, "comment")).findFirst().orElse("");
    }

    /** The whole team's week: groups of shifts, and per day who works them (per role when the workspace uses roles). */
    private JsonElement grid(Req r) {
        JsonObject ws = s.ws(r);
        LocalDate mon = monday(date(r.need("week_wednesday")));
        boolean withRoles = flag(ws, "with_roles");
        JsonArray titles = new JsonArray();
        for (int i = 0; i < 7; i++) {
            LocalDate d = mon.plusDays(i);
            titles.add(obj("day_id", d.toString(), "day_title", weekday(d).substring(0, 3), "day_subtitle", d.format(DM)));
        }
        JsonArray groups = new JsonArray();
        for (JsonObject g : objs(arr(ws, "groups")).collect(Collectors.toList())) {
            JsonArray shifts = new JsonArray();
            objs(arr(ws, "shifts")).filter(sh -> str(sh, "group").equals(str(g, "id"))).forEach(sh -> {
                JsonObject daysData = new JsonObject();
                for (int i = 0; i < 7; i++) {
                    String day = mon.plusDays(i).toString();
                    List<JsonObject> on = s.assignments(ws, null).filter(a -> str(a, "date").equals(day) && num(a, "shift") == num(sh, "id")).collect(Collectors.toList());
                    JsonObject dd = obj("shift_title_for_day", shiftLabel(sh));
                    if (withRoles) {
                        JsonObject roles = new JsonObject();
                        objs(arr(sh, "roles")).forEach(role -> roles.add(str(role, "role_id"),
                                toArray(on.stream().filter(a -> str(a, "role").equals(str(role, "role_id"))).map(this::person))));
                        dd.add("roles", roles);
                    } else {
                        dd.add("users", toArray(on.stream().map(this::person)));
                    }
                    daysData.add(day, dd);
                }
                JsonObject shiftJson = obj("shift_id", str(sh, "id"), "shift_title", str(sh, "title"),
                        "shift_subtitle", str(sh, "start") + "-" + str(sh, "end"), "days_data", daysData);
                if (withRoles) shiftJson.add("shift_roles", arr(sh, "roles"));
                shifts.add(shiftJson);
            });
            groups.add(obj("title", g.get("title"), "color", str(g, "color"), "shifts", shifts));
        }
        JsonObject note = weekNote(ws, mon);
        return ok(obj("week_comment", str(note, "comment"), "week_message", str(note, "message"), "with_roles", withRoles,
                "days_titles", titles, "shifts_list", groups));
    }

    private JsonObject person(JsonObject a) {
        JsonObject u = s.user(num(a, "user"));
        return obj("avatar", str(u, "avatar"), "full_name", fullName(u));
    }

    /** One table per group of shifts with people that day; none when the day is not published yet. */
    private JsonObject dailyTables(JsonObject ws, LocalDate d) {
        JsonObject sched = obj(ws, "daily_schedule"), tables = new JsonObject();
        if (d.isAfter(date(str(sched, "published_until")))) return tables;
        for (JsonObject g : objs(arr(ws, "groups")).collect(Collectors.toList())) {
            JsonArray rows = toArray(s.assignments(ws, null).filter(a -> str(a, "date").equals(d.toString())).map(a -> {
                JsonObject sh = StubServer.shift(ws, num(a, "shift"));
                if (!str(sh, "group").equals(str(g, "id"))) return null;
                JsonArray row = toArray(Stream.of(obj("title", "Shift", "data", shiftLabel(sh)), obj("title", "Employee", "data", fullName(s.user(num(a, "user"))))));
                objs(arr(sh, "roles")).filter(x -> str(x, "role_id").equals(str(a, "role"))).forEach(x -> row.add(obj("title", "Role", "data", str(x, "role_name"))));
                return row;
            }).filter(x -> x != null));
            if (rows.size() > 0) {
                tables.add(str(g, "title").isEmpty() ? "general" : str(g, "title"), obj("is_published", true,
                        "comment", dayComment(ws, d), "managers", str(sched, "managers"), "table_data", rows));
            }
        }
        return tables;
    }

    /** Not called by the app; the daily tables of each day of the weeks asked. */
    private JsonElement weekDailySchedule(Req r) {
        JsonObject ws = s.ws(r);
        LocalDate anchor = monday(date(r.need("week_wednesday")));
        JsonArray weeks = new JsonArray();
        for (LocalDate w = anchor.minusWeeks(r.i("weeks_before", 0)); !w.isAfter(anchor.plusWeeks(r.i("weeks_after", 0))); w = w.plusWeeks(1)) {
            JsonArray days = new JsonArray();
            for (int i = 0; i < 7; i++) days.add(obj("date", w.plusDays(i).toString(), "daily_schedule_tables", dailyTables(ws, w.plusDays(i))));
            weeks.add(obj("week_start", w.toString(), "days", days));
        }
        return ok(obj("weeks", weeks));
    }

    // ---------------------------------------------------------------- swaps

    /**
     * One path, five forms told apart by their fields: wizard_info asks for candidates
     * (possible_exchange_shifts, possible_replace_users, possible_exchanges); replace_user_id gives the
     * shift away (to anyone when empty); exchange_shift_id (with exchange_with or not) offers an exchange.
     */
    private JsonElement swap(Req r) {
        JsonObject ws = s.ws(r);
        int uid = r.uid(), shiftId = r.i("shift_id", -1);
        LocalDate d = date(r.need("date"));
        JsonObject shift = StubServer.shift(ws, shiftId);
        JsonObject mine = s.assignments(ws, uid).filter(a -> num(a, "shift") == shiftId && str(a, "date").equals(d.toString())).findFirst().orElse(null);
        if (shift == null || mine == null) throw new ApiError("You are not assigned to this shift on " + d.format(DMY));
        String wizard = r.s("wizard_info");
        if (wizard.equals("possible_exchange_shifts")) {
            Set<String> seen = new HashSet<>();
            JsonArray rows = toArray(s.assignments(ws, null).filter(a -> num(a, "user") != uid && !date(str(a, "date")).isBefore(LocalDate.now())
                    && !(num(a, "shift") == shiftId && str(a, "date").equals(d.toString()))
                    && s.assignments(ws, uid).noneMatch(m -> num(m, "shift") == num(a, "shift") && str(m, "date").equals(str(a, "date")))
                    && seen.add(str(a, "shift") + str(a, "date"))).map(a -> {
                        JsonObject sh = StubServer.shift(ws, num(a, "shift"));
                        LocalDate ad = date(str(a, "date"));
                        return toArray(Stream.of(str(sh, "id") + "_" + str(a, "id"), ad + " " + str(sh, "start"),
                                shiftLabel(sh), weekday(ad), ad.format(DMY)).map(JsonPrimitive::new));
                    }));
            return ok(rows.size() > 0 ? obj("data", rows) : obj("message", "No shifts are open for an exchange"));
        }
        if (wizard.equals("possible_replace_users")) {
            JsonArray users = toArray(s.members(ws).stream().filter(u -> num(u, "id") != uid
                    && s.assignments(ws, num(u, "id")).noneMatch(a -> str(a, "date").equals(d.toString())))
                    .map(u -> obj("id", num(u, "id"), "first_name", str(u, "first_name"), "last_name", str(u, "last_name"))));
            return ok(users.size() > 0 ? obj("data", users) : obj("message", "No teammate is free on " + d.format(DMY)));
        }
        JsonObject request = obj("id", s.newId("swap_requests"), "ws", str(ws, "id"), "user", uid, "shift", shiftId, "date", d.toString(),
                "status", "pending", "time", now());
        String message;
        if (r.has("replace_user_id")) {
            String to = r.s("replace_user_id").trim();
            if (to.isEmpty()) {
                request.addProperty("kind", "give_away");
                message = "Your shift is offered to your teammates";
            } else {
                JsonObject mate = teammate(ws, to, uid);
                request.addProperty("kind", "replace");
                request.addProperty("replace_user", num(mate, "id"));
                message = "Your request was sent to " + fullName(mate);
            }
        } else if (r.has("exchange_shift_id")) {
            int exShift = r.i("exchange_shift_id", -1);
            LocalDate exDate = date(r.need("exchange_date"));
            List<JsonObject> there = s.assignments(ws, null).filter(a -> num(a, "user") != uid && num(a, "shift") == exShift
                    && str(a, "date").equals(exDate.toString())).collect(Collectors.toList());
            if (there.isEmpty()) throw new ApiError("Nobody works that shift on " + exDate.format(DMY));
            if (wizard.equals("possible_exchanges")) {
                return ok(obj("data", toArray(there.stream().map(a -> toArray(Stream.of(str(a, "id"), str(a, "user"),
                        fullName(s.user(num(a, "user")))).map(JsonPrimitive::new))))));
            }
            request.addProperty("kind", "exchange");
            request.addProperty("exchange_shift", exShift);
            request.addProperty("exchange_date", exDate.toString());
            message = "Your exchange offer was sent";
            if (r.has("exchange_with")) {
                JsonObject mate = teammate(ws, r.s("exchange_with").trim(), uid);
                if (there.stream().noneMatch(a -> num(a, "user") == num(mate, "id"))) throw new ApiError(fullName(mate) + " does not work that shift");
                request.addProperty("exchange_with", num(mate, "id"));
                message = "Your exchange offer was sent to " + fullName(mate);
            }
        } else {
            throw new ApiError("Unknown swap request");
        }
        s.all("swap_requests").add(request);
        return ok(obj("message", message));
    }

    private JsonObject teammate(JsonObject ws, String id, int me) {
        JsonObject u = s.members(ws).stream().filter(x -> str(x, "id").equals(id) && num(x, "id") != me).findFirst().orElse(null);
        if (u == null) throw new ApiError("Unknown teammate " + id);
        return u;
    }
}
