// Stand-in of the app's server, for running and testing the app: it is NOT the real server.
// Sign-in (password, two-factor, Google/Facebook), password reset, profile, workspaces, dashboard,
// personal settings, push token, feedback and contact messages.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Registers the account endpoints on the shared StubServer in its constructor. Each handler reads
 * or changes the server's JSON state and answers through ok() or fails by throwing ApiError. The
 * four handlers on open paths never read r.user, while every routed handler relies on r.user or
 * r.uid().
 */
final class AccountApi {
    private final StubServer s;

    AccountApi(StubServer s) {
        this.s = s;
        s.open("POST", "/mobile/token/new/", this::login);
        s.open("POST", "/mobile/token/otp/", this::otp);
        s.open("POST", "/mobile/token/socialaccount/", this::social);
        s.open("POST", "/mobile/password/reset/", this::reset);
        s.route("GET", "/mobile/mobile_get_profile/", r -> ok(profile(r.user)));
        s.route("POST", "/mobile/mobile_update_profile/", this::updateProfile);
        s.route("GET", "/mobile/workspace-selection/", this::workspaces);
        s.route("GET", "/mobile/app_presentation_info/", this::presentation);
        s.route("GET", "/mobile/dashboard/", this::dashboard);
        s.route("GET", "/mobile/corp_contact_us_info/", this::contactInfo);
        s.route("GET", "/mobile/get_personal_settings/", r -> ok(obj(r.user, "settings")));
        s.route("POST", "/mobile/set_personal_settings/", this::setSettings);
        s.route("POST", "/mobile/save-token/", this::savePushToken);
        s.route("POST", "/mobile/send_us_amessage/", this::feedback);
        s.route("POST", "/mobile/corp_contact_us/", this::contact);
    }

    // ---------------------------------------------------------------- sign-in

    private JsonElement login(Req r) {
        String name = r.s("username").trim();
        // Users with an empty password are skipped, so an account without a password cannot sign
        // in here even with an empty password field. The username is trimmed and compared without
        // case; the first match wins.
        JsonObject u = s.first("users", x -> !str(x, "password").isEmpty() && str(x, "username").equalsIgnoreCase(name));
        // An unknown name and a wrong password give the same message. The password is compared
        // exactly, untrimmed.
        if (u == null || !str(u, "password").equals(r.s("password"))) throw new ApiError("Wrong username or password");
        // An account with an otp_key gets no session yet: it gets an empty _token plus a pending
        // otp_token that otp() must redeem.
        if (!str(u, "otp_key").isEmpty()) {
            // The token is "otp-" plus the first eight characters of a random UUID, twelve
            // characters in all.
            String otp = "otp-" + UUID.randomUUID().toString().substring(0, 8);
            obj(s.state(), "otp_tokens").add(otp, obj("user", u.get("id"), "lang", r.s("lang")));
            return ok(obj("_token", "", "otp_token", otp));
        }
        return ok(obj("_token", s.newSession(u, r.s("lang"))));
    }

    private JsonElement otp(Req r) {
        JsonObject pending = obj(s.state(), "otp_tokens");
        JsonElement entry = pending.get(r.s("otp_token"));
        if (entry == null) throw new ApiError("The sign-in has expired, please sign in again");
        JsonObject u = s.user(entry.getAsJsonObject().get("user").getAsInt());
        // The code is matched against the user's stored, fixed otp_key after trimming, not against
        // a time-based value. On a mismatch the pending entry stays, so the user can retry.
        if (!str(u, "otp_key").equals(r.s("otp_key").trim())) throw new ApiError("Wrong code");
        // The entry is removed only on success, so an otp token yields at most one session.
        pending.remove(r.s("otp_token"));
        return ok(obj("_token", s.newSession(u, r.s("lang"))));
    }

    /** The Google/Facebook stand-ins hand over a fixed token each; seed users link to it under "linked". */
    private JsonElement social(Req r) {
        String provider = r.s("provider"), token = r.s("access_token");
        // Matches a user whose "linked" object holds this provider's token. The isEmpty guard
        // keeps an empty token from matching anyone, whatever the linked values hold.
        JsonObject u = s.first("users", x -> !token.isEmpty() && str(obj(x, "linked"), provider).equals(token));
        if (u == null) throw new ApiError("No account is linked to this " + provider + " sign-in");
        return ok(obj("_token", s.newSession(u, r.s("lang"))));
    }

    private JsonElement reset(Req r) {
        String email = r.s("email").trim();
        // The lookup trims the address and ignores case. No mail is sent; the request is only
        // recorded with the trimmed address and the time.
        if (s.first("users", x -> str(x, "email").equalsIgnoreCase(email)) == null) throw new ApiError("No account uses this email address");
        s.all("password_resets").add(obj("email", email, "time", now()));
        return ok();
    }

    // ---------------------------------------------------------------- profile

    /** model/Profile as the app reads it. */
    static JsonObject profile(JsonObject u) {
        return obj("first_name", str(u, "first_name"), "last_name", str(u, "last_name"), "username", str(u, "username"),
                "email", str(u, "email"), "avatar", str(u, "avatar"));
    }

    /** Multipart from etc/Api.postProfile: _token, lang and the fields in parts, the picture in part "avatar". */
    private JsonElement updateProfile(Req r) {
        JsonObject u = r.user;
        String username = r.need("username"), email = r.s("email").trim();
        // Both uniqueness checks skip the caller's own record by identity, so keeping one's own
        // username or email passes. An empty email skips its check, so several accounts may have
        // an empty email.
        if (s.first("users", x -> x != u && str(x, "username").equalsIgnoreCase(username)) != null) throw new ApiError("This username is taken");
        if (!email.isEmpty() && s.first("users", x -> x != u && str(x, "email").equalsIgnoreCase(email)) != null) throw new ApiError("This email is used by another account");
        u.addProperty("first_name", r.s("first_name"));
        u.addProperty("last_name", r.s("last_name"));
        u.addProperty("username", username);
        u.addProperty("email", email);
        // An empty password field leaves the password unchanged.
        if (!r.s("password").isEmpty()) u.addProperty("password", r.s("password"));
        // The text fields are already written above, so a failing avatar write still leaves them
        // changed.
        byte[] avatar = r.files.get("avatar");
        if (avatar != null) {
            try {
                // The file name joins the user id and a nanosecond clock, giving
                // "avatar-2-<nanos>.jpg" for user 2. The public URL and the absolute disk path are
                // then both stored on the user.
                Path f = Files.write(s.uploads.resolve("avatar-" + r.uid() + "-" + System.nanoTime() + ".jpg"), avatar);
                u.addProperty("avatar", "/media/uploads/" + f.getFileName());
                u.addProperty("avatar_file", f.toAbsolutePath().toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return ok(profile(u));
    }

    // ---------------------------------------------------------------- workspaces and dashboard

    private JsonElement workspaces(Req r) {
        JsonArray list = toArray(s.all("workspaces", w -> isMember(w, r.uid())).map(w -> obj("id", str(w, "id"), "name", str(w, "name"))));
        // An empty list is an error rather than an empty answer.
        if (list.size() == 0) throw new ApiError("There is problem getting workspaces. You belong to no workspace.");
        return ok(obj("workspaces", list));
    }

    private JsonElement presentation(Req r) {
        JsonObject ws = s.ws(r), c = obj(ws, "contact"), u = r.user;
        JsonObject d = obj("user_id", str(u, "id"), "profile_key", str(u, "profile_key"),
                "corporate_contact_enabled", flag(c, "enabled"), "corporate_title", str(c, "title"),
                "corporate_primary_email", str(c, "primary_email"), "user_email", str(u, "email"));
        // The workspace flags are added after the fixed fields, so a flag with the same key as a
        // fixed field replaces it.
        obj(ws, "flags").entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        return ok(d);
    }

    private JsonElement contactInfo(Req r) {
        JsonObject c = obj(s.ws(r), "contact");
        return ok(obj("enabled", flag(c, "enabled"), "title", str(c, "title"), "primary_email", str(c, "primary_email"),
                "user_email", str(r.user, "email")));
    }

    private JsonElement dashboard(Req r) {
        JsonObject ws = s.ws(r), clock = obj(ws, "time_clock");
        LocalDate today = LocalDate.now(), mon = monday(today);
        List<JsonObject> mine = s.assignments(ws, r.uid()).collect(Collectors.toList());
        // past keeps the order s.assignments gives. Walking it from the end below puts at most
        // three of its last entries into prev, in reverse order.
        List<JsonObject> past = mine.stream().filter(a -> date(str(a, "date")).isBefore(today)).collect(Collectors.toList());
        JsonArray prev = new JsonArray();
        for (int i = past.size() - 1; i >= 0 && prev.size() < 3; i--) prev.add(assignment(ws, past.get(i)));
        double weekHours = 0, monthHours = 0;
        int weekShifts = 0;
        for (JsonObject a : mine) {
            LocalDate d = date(str(a, "date"));
            double h = shiftHours(StubServer.shift(ws, num(a, "shift")));
            // The week runs from Monday up to, but not including, the next Monday. A shift on the
            // following Monday is left out of the week figures. The month total covers the whole
            // calendar month, future shifts included.
            if (!d.isBefore(mon) && d.isBefore(mon.plusDays(7))) { weekShifts++; weekHours += h; }
            if (d.getYear() == today.getYear() && d.getMonth() == today.getMonth()) monthHours += h;
        }
        // With schedule files on, the links are the prefix plus the ISO date of a Monday, such as
        // "media/schedules/ws3-" followed by that date and ".pdf". With them off, both links are
        // empty strings.
        String pdf = flag(ws, "schedule_files") ? "media/schedules/ws" + str(ws, "id") + "-" : null;
        return ok(obj(
                "manager_messages", arr(ws, "announcements"),
                "next_assignments", toArray(mine.stream().filter(a -> !date(str(a, "date")).isBefore(today)).limit(3).map(a -> assignment(ws, a))),
                "prev_assignments", prev,
                "statistics", obj("shifts_this_week", weekShifts, "hours_this_week", weekHours, "hours_this_month", monthHours),
                "team_messages", s.messages.teamMessages(ws, r.uid(), 3),
                "this_week_schedule", pdf == null ? "" : pdf + mon + ".pdf",
                "next_week_schedule", pdf == null ? "" : pdf + mon.plusDays(7) + ".pdf",
                "enable_availability_preference", flag(obj(ws, "availability"), "preference"),
                "time_clock_location", flag(clock, "location"),
                "time_clock_wifi", flag(clock, "wifi"),
                "locations", arr(clock, "locations"),
                "wifis", arr(clock, "wifis"),
                "formatted_week_start", mon.format(DateTimeFormatter.ofPattern("d MMM", Locale.US))));
    }

    /** model/Assignment: all strings. */
    private static JsonObject assignment(JsonObject ws, JsonObject a) {
        // The formatted date is the first three letters of weekday(d), the date in DMY, then the
        // shift's start and end joined by "-". Rate and tips are always empty strings.
        JsonObject shift = StubServer.shift(ws, num(a, "shift"));
        LocalDate d = date(str(a, "date"));
        return obj("assignment_id", str(a, "id"), "shift_id", str(a, "shift"),
                "shift_formatted_date", weekday(d).substring(0, 3) + " " + d.format(DMY) + " " + str(shift, "start") + "-" + str(shift, "end"),
                "shift_title", str(shift, "title"), "shift_comment", str(a, "comment"), "rate", "", "tips", "");
    }

    // ---------------------------------------------------------------- settings, push token, messages to the office

    /** Personal settings; postImDone posts its week to this same path. */
    private JsonElement setSettings(Req r) {
        // A request carrying week_wednesday is availability input that shares this path, so it
        // goes to imDone and no setting is touched.
        if (r.has("week_wednesday")) return s.availability.imDone(r);
        JsonObject set = obj(r.user, "settings");
        for (String k : new String[] {"mobile_reminder_before_shift", "mobile_remind_to_submit_availability"}) {
            // Each of the two settings changes only when its field is present; any other field is
            // ignored.
            if (r.has(k)) set.addProperty(k, isTrue(r.s(k)));
        }
        return ok();
    }

    private JsonElement savePushToken(Req r) {
        String token = r.need("form-token");
        JsonArray tokens = s.all("push_tokens");
        // Earlier tokens of the same user and type are collected first and then removed, so the
        // array is not changed while the filter is still walking it. This path thus keeps one
        // token per user and type.
        s.all("push_tokens", t -> num(t, "user") == r.uid() && str(t, "type").equals(r.s("form-type")))
                .collect(Collectors.toList()).forEach(tokens::remove);
        tokens.add(obj("user", r.uid(), "token", token, "type", r.s("form-type"), "version", r.s("version_number"), "time", now()));
        return ok();
    }

    private JsonElement feedback(Req r) {
        s.all("feedback").add(obj("user", r.uid(), "ws", r.s("workspace_id"), "message", r.need("the_message"), "time", now()));
        return ok();
    }

    private JsonElement contact(Req r) {
        // The request fails only when both subject and message are blank. The values are stored as
        // sent, untrimmed.
        if (r.s("subject").trim().isEmpty() && r.s("message").trim().isEmpty()) throw new ApiError("Missing message");
        s.all("contact_requests").add(obj("user", r.uid(), "subject", r.s("subject"), "message", r.s("message"),
                "name", r.s("name"), "sender", r.s("sender"), "phone", r.s("phone"), "time", now()));
        return ok();
    }
}
