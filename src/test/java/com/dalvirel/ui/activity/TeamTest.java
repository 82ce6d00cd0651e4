/*
 * Tests the team screen that the dashboard's Team tile opens for dana, listing five teammates. A
 * teammate card turns phone, SMS, email and in-app actions into intents, and a refused call
 * permission offers a retry. The Send message dialog picks SMS, email or in-app mode. Rows are
 * then ticked, and Go starts one intent addressed to all ticked teammates. Started intents are
 * read only after the main looper is drained.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvirel.AppTest;
import com.dalvirel.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class TeamTest extends AppTest {

    private TeamActivity team() {
        TeamActivity team = tile(dashboard("dana", "dana123", 0), R.id.layoutTeam);
        ListView list = team.findViewById(android.R.id.list);
        // The count and the laid-out children must both reach five before rows are read by
        // position.
        waitUntil(() -> list.getCount() == 5 && list.getChildCount() == 5);
        return team;
    }

    private static View row(Activity team, int position) {
        return ((ListView) team.findViewById(android.R.id.list)).getChildAt(position);
    }

    private static Intent started(Activity activity) {
        // Draining the main looper first catches intents started from posted tasks.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void teammateCardCallsTextsMailsAndMessagesInApp() {
        TeamActivity team = team();
        assertEquals("Omer Cohen", ((TextView) row(team, 0).findViewById(R.id.name)).getText().toString());
        ((ListView) team.findViewById(android.R.id.list)).performItemClick(row(team, 0), 0, 0);
        TeamMateActivity mate = next(team);
        assertEquals("0502345678", ((TextView) mate.findViewById(R.id.tvPhoneNumber)).getText().toString());
        assertEquals("omer@example.com", ((TextView) mate.findViewById(R.id.tvEmail)).getText().toString());

        // With CALL_PHONE granted, the call goes straight out as ACTION_CALL.
        shadowOf(mate.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        clickText(mate, mate.getString(R.string.call));
        Intent call = started(mate);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0502345678", call.getDataString());

        click(mate, R.id.button_sms);
        assertEquals("sms:0502345678", started(mate).getDataString());

        clickText(mate, mate.getString(R.string.email));
        // Email goes through a chooser, so the mail intent sits in its EXTRA_INTENT.
        Intent mail = started(mate).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"omer@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        clickText(mate, mate.getString(R.string.message_in_app));
        Intent message = started(mate);
        assertEquals(MessageSendActivity.class.getName(), message.getComponent().getClassName());
        // The in-app message passes the teammate's id and full name to the send screen.
        assertEquals("2", message.getStringExtra("user_id"));
        assertEquals("Omer Cohen", message.getStringExtra("user_name"));
    }

    @Test
    public void aRefusedCallPermissionOffersARetry() {
        TeamActivity team = team();
        ((ListView) team.findViewById(android.R.id.list)).performItemClick(row(team, 0), 0, 0);
        TeamMateActivity mate = next(team);
        clickText(mate, mate.getString(R.string.call));
        // Refusing the runtime request shows the retry dialog, whose positive button asks again.
        answerPermissions(mate, false);
        AlertDialog retry = (AlertDialog) waitForDialog();
        assertEquals(mate.getString(R.string.please_allow_call_permission), shadowOf(retry).getMessage().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerPermissions(mate, true);
        assertEquals("tel:0502345678", started(mate).getDataString());
    }

    /** Picks the mode (0 SMS, 1 Email, 2 in-app) in the Send message dialog, ticks rows 0 and 1 and sends. */
    private static Intent send(TeamActivity team, int mode) {
        click(team, R.id.tvSendMessage);
        AlertDialog modes = (AlertDialog) waitForDialog();
        assertEquals(3, modes.getListView().getCount());
        shadowOf(modes).clickOnItem(mode);
        // The row check boxes appear only once a mode is chosen.
        waitUntil(() -> row(team, 0).findViewById(R.id.checkbox).isShown());
        row(team, 0).findViewById(R.id.checkbox).performClick();
        row(team, 1).findViewById(R.id.checkbox).performClick();
        click(team, R.id.tvGo);
        Intent sent = started(team);
        // Cancel leaves selection mode so the next send starts from unticked rows.
        click(team, R.id.tvCancel);
        return sent;
    }

    @Test
    public void messageSeveralTeammatesBySmsEmailOrInApp() {
        TeamActivity team = team();
        String sms = send(team, 0).getDataString();
        // Ticking order is not asserted, so either number order is allowed, each followed by a
        // comma.
        assertTrue(sms, sms.equals("sms:0502345678,0503456789,") || sms.equals("sms:0503456789,0502345678,"));

        Intent mail = send(team, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(new HashSet<>(Arrays.asList("omer@example.com", "maya@example.com")),
                new HashSet<>(Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))));

        Intent message = send(team, 2);
        assertEquals(MessageSendActivity.class.getName(), message.getComponent().getClassName());
        // In-app sends join ids with ";" and names with ", ", compared here as sets.
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), new HashSet<>(Arrays.asList(message.getStringExtra("user_ids").split(";"))));
        assertEquals(new HashSet<>(Arrays.asList("Omer Cohen", "Maya Katz")),
                new HashSet<>(Arrays.asList(message.getStringExtra("user_names").split(", "))));
    }

    @Test
    public void teammatesWithoutAPhoneCannotBePickedForSmsAndNobodyPickedIsRefused() {
        synchronized (server.state()) {
            // Server user 1 is Omer, who is row 0 on the team list, so clearing that phone
            // disables row 0 in SMS mode.
            server.state().getAsJsonArray("users").get(1).getAsJsonObject().addProperty("phone", "");
        }
        TeamActivity team = team();
        click(team, R.id.tvSendMessage);
        shadowOf((AlertDialog) waitForDialog()).clickOnItem(0);
        waitUntil(() -> row(team, 0).findViewById(R.id.checkbox).isShown());
        assertFalse(row(team, 0).findViewById(R.id.checkbox).isEnabled());
        assertEquals(team.getString(R.string.no_phone_number), ((TextView) row(team, 0).findViewById(R.id.caption)).getText().toString());
        assertTrue(((CheckBox) row(team, 1).findViewById(R.id.checkbox)).isEnabled());

        click(team, R.id.tvGo);
        // Go with nobody ticked starts nothing and shows a warning instead.
        assertEquals(null, started(team));
        assertEquals(team.getString(R.string.warning_select_team_memebers), dialogMessage());
    }
}
