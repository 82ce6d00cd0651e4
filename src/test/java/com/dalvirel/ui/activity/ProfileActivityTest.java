/*
 * Exercises the profile screen reached from the dashboard tile, with the user dana signed in. It
 * edits fields, the avatar, reminder switches, logout and account deletion, then checks the result
 * in the test server's stored user record. Each check that reads the server first takes a deep
 * copy of the record under the state lock. Saving shows a "profile saved" dialog. Pressing its
 * positive button leads to the login screen, and the first test signs in there with the new
 * password. The avatar test also drives the camera and gallery intents and writes the captured
 * image itself.
 */
package com.dalvirel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.dalvirel.AppTest;
import com.dalvirel.R;
import com.dalvirel.etc.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class ProfileActivityTest extends AppTest {

    /**
     * Returns only after the user name field is filled, because the fields are filled after the
     * screen opens and assertions made earlier would see empty text.
     */
    private static ProfileActivity open(DashboardActivity dashboard) {
        ProfileActivity profile = tile(dashboard, R.id.layoutProfile);
        waitUntil(() -> profile.etUserName.length() > 0);
        return profile;
    }

    /** Waits for the next message dialog and returns its text. */
    private static AlertDialog message(String text) {
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private JsonObject dana() {
        synchronized (server.state()) {
            // The first user in the server's list is dana's record. The deep copy lets callers
            // inspect it after the lock is released without seeing later changes.
            return server.state().getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
        }
    }

    /** The record's values under those keys, joined by "|". */
    static String join(JsonObject o, String... keys) {
        return java.util.Arrays.stream(keys).map(k -> o.get(k).getAsString()).collect(java.util.stream.Collectors.joining("|"));
    }

    /**
     * Builds a real black PNG of the given size with ImageIO, so the app's image code decodes
     * genuine image bytes rather than an empty stream.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void editedProfileIsSavedAndShownAgainAfterSigningInWithTheNewPassword() {
        ProfileActivity p = open(dashboard("dana", "dana123", 0));
        assertEquals("dana@example.com", p.etEmail.getText().toString());
        assertTrue(p.findViewById(R.id.layoutUserName).isShown());
        p.etFirstName.setText("Dina");
        p.etLastName.setText("Bar");
        p.etUserName.setText("dina");
        p.etEmail.setText("dina@example.com");
        p.etPassword.setText("s3cret");
        p.etPasswordConfirm.setText("s3cret");
        p.donePressed(null);
        message(p.getString(R.string.profile_saved)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The password is stored and compared as the plain text typed in both password fields.
        assertEquals("Dina|Bar|dina|dina@example.com|s3cret", join(dana(), "first_name", "last_name", "username", "email", "password"));
        // Saving a changed profile, password included here, ends on the login screen, so the next
        // check signs in again with the new credentials.
        assertTrue(next(p) instanceof LoginActivity);

        ProfileActivity again = open(dashboard("dina", "s3cret", 0));
        assertEquals("Dina Bar dina dina@example.com", again.etFirstName.getText() + " " + again.etLastName.getText() + " "
                + again.etUserName.getText() + " " + again.etEmail.getText());
    }

    @Test
    public void anInvalidEmailOrATakenUsernameIsRefused() {
        ProfileActivity p = open(dashboard("dana", "dana123", 0));
        p.etEmail.setText("dana@example");
        p.donePressed(null);
        // A malformed email is rejected by a toast before any request goes out. A taken username
        // is rejected by the server in a dialog, and the stored username stays "dana".
        assertEquals("Please, specify a valid email", ShadowToast.getTextOfLatestToast());
        p.etEmail.setText("dana@example.com");
        p.etUserName.setText("omer");
        p.donePressed(null);
        message("This username is taken");
        assertEquals("dana", dana().get("username").getAsString());
    }

    @Test
    public void anAvatarFromTheCameraOrTheGalleryIsUploadedAndKept() throws Exception {
        // FileProvider caches its roots statically, from the first test's external storage; each test has its own.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // Reflection opens the private static cache field so it can be emptied below.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Both permissions are granted up front so choosing the camera starts the capture intent
        // directly instead of a permission request.
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = dashboard("dana", "dana123", 0);
        ProfileActivity p = open(dashboard);
        p.onAvatarChangePressed(null);
        ((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // camera
        // The camera intent is started from a posted task, so the main looper is run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(p).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture output must be a content URI from the app's FileProvider authority, not a
        // file path.
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).toString().startsWith("content://com.dalvirel.provider/"));
        Files.write(Paths.get(p.tempImageFilePath), png(400, 300)); // what the camera app writes
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        // Handling the result consumes the temporary capture file, and the saved avatar is a
        // different file.
        assertFalse(new File(p.tempImageFilePath).exists());
        p.donePressed(null);
        message(p.getString(R.string.profile_saved)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String fromCamera = dana().get("avatar_file").getAsString();
        assertEquals((byte) 0xFF, Files.readAllBytes(Paths.get(fromCamera))[0]); // a JPEG

        // The profile is reopened from the same dashboard, so the second save runs against the
        // record already holding the camera avatar.
        p = open(dashboard);
        p.onAvatarChangePressed(null);
        ((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // gallery
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(p).getNextStartedActivity();
        // The gallery request is wrapped in a chooser, so the actual GET_CONTENT intent is the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these PNG bytes for the picked URI, standing where
        // the media provider would be.
        shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(200, 200)));
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        p.donePressed(null);
        message(p.getString(R.string.profile_saved));
        String fromGallery = dana().get("avatar_file").getAsString();
        // A new file path shows the gallery image replaced the camera one instead of overwriting
        // it in place.
        assertFalse(fromGallery.equals(fromCamera));
        assertTrue(new File(fromGallery).length() > 0);
    }

    @Test
    public void reminderSettingsAreReadAndSaved() {
        ProfileActivity p = open(dashboard("dana", "dana123", 0));
        // Dana's stored settings start with the shift reminder on and the availability reminder
        // off, so one click on each flips both stored booleans.
        assertTrue(p.cbSendRemider.isChecked());
        assertFalse(p.cbAvaiability.isChecked());
        p.cbSendRemider.performClick();
        p.cbAvaiability.performClick();
        p.donePressed(null);
        message(p.getString(R.string.profile_saved));
        JsonObject settings = dana().getAsJsonObject("settings");
        assertFalse(settings.get("mobile_reminder_before_shift").getAsBoolean());
        assertTrue(settings.get("mobile_remind_to_submit_availability").getAsBoolean());
    }

    @Test
    public void logoutOpensTheLoginScreenWithTheSessionCleared() {
        ProfileActivity p = open(dashboard("dana", "dana123", 0));
        p.logoutPressed(null);
        Activity login = next(p);
        assertTrue(login instanceof LoginActivity && login.findViewById(R.id.etUserName).isShown());
        // Logout clears the login flag, the token and the current workspace id held by the User
        // singleton.
        assertFalse(User.getInstance().isLoggedIn());
        assertNull(User.getInstance().getToken());
        assertNull(User.getInstance().getCurrentEnvId());
    }

    @Test
    public void accountDeletionIsRequestedThroughTheContactForm() {
        ProfileActivity p = open(dashboard("dana", "dana123", 0));
        p.deleteAccountPressed(null);
        ((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        message(p.getString(R.string.delete_account_confirmation)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(p) instanceof LoginActivity);
        synchronized (server.state()) {
            JsonArray requests = server.state().getAsJsonArray("contact_requests");
            // The newest contact request is the one this test just made.
            JsonObject r = requests.get(requests.size() - 1).getAsJsonObject();
            // The trailing bar in the expected value means the phone field was sent as an empty
            // string. Subject and message carry the fixed deletion text and the username.
            assertEquals("Delete account (dana)|Delete account|dana|dana@example.com|", join(r, "subject", "message", "name", "sender", "phone"));
        }
    }
}
