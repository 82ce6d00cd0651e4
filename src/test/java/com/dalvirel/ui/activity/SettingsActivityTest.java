/*
 * Sets the app language and the server host and port through the settings screen opened from the
 * login menu. It then signs in and checks that the server saw the new language. The settings rows
 * are driven by tapping list positions and typing into each EditTextPreference's dialog. Pausing
 * and stopping the settings activity comes before the checks on locale and later calls.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.etc.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class SettingsActivityTest extends AppTest {

    @Test
    public void hebrewAndTheServerChosenInSettingsApplyToLaterCalls() {
        // Removing the stored host and port first makes the values entered below the only ones the
        // app can use.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().remove("serverHost_1").remove("serverPort_1").commit();
        LoginActivity login = (LoginActivity) launch();
        shadowOf(login).clickMenuItem(R.id.menu_settings);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        // Row 0 opens the language list, and its item 1 is Hebrew, as the locale check below
        // expects.
        open(settings, 0).getListView().performItemClick(null, 1, 1);
        enter(settings, 1, "127.0.0.1");
        enter(settings, 2, String.valueOf(server.port()));
        // The chosen language is asserted only after the settings screen is paused and stopped.
        controller.pause().stop();
        // Java's legacy "iw" code is compared through getLanguage, so it matches however the
        // platform spells Hebrew.
        assertEquals(new Locale("iw").getLanguage(), login.getResources().getConfiguration().getLocales().get(0).getLanguage());

        ListView list = signIn("dana", "dana123").findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() == 3);
        synchronized (server.state()) {
            // The session made by this sign-in records "he" as its language, which shows the
            // setting reached the server calls.
            assertEquals("he", server.state().getAsJsonObject("sessions").getAsJsonObject(User.getInstance().getToken()).get("lang").getAsString());
        }
    }

    /** Taps the setting in that row and returns the dialog it opens. */
    private static AlertDialog open(SettingsActivity settings, int row) {
        settings.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The preference's dialog is opened from a posted task, so the main looper is drained
        // before the newest dialog is taken.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(SettingsActivity settings, int row, String text) {
        AlertDialog dialog = open(settings, row);
        ((EditTextPreference) settings.getListView().getAdapter().getItem(row)).getEditText().setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
