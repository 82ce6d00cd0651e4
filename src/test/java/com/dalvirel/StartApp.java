/*
 * Drives the app from its launcher screen through scripted steps, for trying it by hand rather
 * than asserting results. It keeps its own stack of live activities. settle runs the main looper,
 * pushes each screen the app starts in its own package and pops finished ones. play acts on the
 * top screen or the showing dialog, and show dumps texts and a picture. find resolves a step's
 * target by id name first, then by displayed text.
 */
package com.dalvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app from its launcher under Robolectric, against the stand-in server, and plays the steps
 * given in the system property "steps" (separated by ';'):
 * type ID TEXT | click ID-or-TEXT | item LISTID N | dialog N (1 = first button) | result (the service started for a
 * result answers OK, e.g. a sign-in) | permission yes|no (answers the permission request) | location LAT LNG (the
 * GPS reports the device there) | push KEY=VALUE,KEY=VALUE... (the push service delivers a data message) |
 * notification (the user taps the newest notification) | back.
 * After each step it prints the screen's texts (with the ids to use in steps) and writes target/screen.png.
 * Not part of the test run; see README.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    /** The app logs every request and answer; the runner prints screens, not that log. */
    private static final java.util.logging.Logger OKHTTP_LOG = java.util.logging.Logger.getLogger("okhttp3");

    /**
     * The top of this stack is the screen that steps act on. The launcher screen at the bottom is
     * never popped, because every pop loop stops at size 1.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    private int shot;

    @Test
    public void run() throws Exception {
        // Lowering okhttp3 to WARNING hides the per-request lines logged below that level, so only
        // screen dumps reach the output.
        OKHTTP_LOG.setLevel(java.util.logging.Level.WARNING);
        screens.push(launch());
        settle();
        show("start");
        // An unset property splits into a single blank entry, which isBlank skips, so only the
        // start screen is shown.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                play(step.trim());
                settle();
                show(step.trim());
            }
        }
    }

    private void play(String step) {
        // The step is split into at most three words, so the third keeps its spaces. For example,
        // "type etName Ann Lee" gives w[2] = "Ann Lee".
        String[] w = step.split(" ", 3);
        Activity a = screens.peek();
        // The dialog step presses a button on the most recently created dialog. "1" selects the
        // positive button and any other number the negative one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (w[0]) {
            case "type":
                ((EditText) find(a, w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                // substring(6) drops "click " and keeps the rest whole, so button labels with
                // spaces work, as in "click Sign in".
                find(a, step.substring(6)).performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(a, w[1]);
                int n = Integer.parseInt(w[2]);
                // n is used both as the child index and as the adapter position, so it counts from
                // the first row the list has laid out.
                list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
                break;
            case "dialog":
                ((AlertDialog) dialog).getButton(w[1].equals("1") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            case "result":
                // Answers the newest activity started for a result with RESULT_OK, handing back
                // its own request intent as the data.
                ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, started.intent);
                break;
            case "permission":
                answerPermissions(a, w[1].equals("yes"));
                break;
            case "location":
                locationFix(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "push":
                Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(a.getPackageName());
                // substring(5) drops "push ". Each pair splits at its first '=' only, so values
                // may contain '='. Keys are trimmed but values are not: "push type=shift, id=4"
                // gives extras type="shift" and id="4".
                for (String pair : step.substring(5).split(",")) {
                    message.putExtra(pair.split("=", 2)[0].trim(), pair.split("=", 2)[1]);
                }
                // Builds the first app service that handles the messaging action and gives it the
                // intent as a delivered message. startCommand passes flags 0 and start id 1.
                String service = a.getPackageManager().queryIntentServices(message, 0).get(0).serviceInfo.name;
                try {
                    Robolectric.buildService(Class.forName(service).asSubclass(Service.class), message).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                break;
            case "notification":
                List<Notification> shown = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
                // The tap is the content intent of the last notification in the shown list.
                Intent tap = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
                // CLEAR_TOP with SINGLE_TOP hands the intent to the running screen of that class.
                while (screens.size() > 1 && !screens.peek().getClass().getName().equals(tap.getComponent().getClassName())) {
                    screens.pop().finish();
                }
                // If a screen of the target class is still on the stack, it receives the intent
                // through onNewIntent, which is protected and so called by reflection. Otherwise
                // the intent starts a new screen on top of whatever remains.
                if (screens.peek().getClass().getName().equals(tap.getComponent().getClassName())) {
                    ReflectionHelpers.callInstanceMethod(screens.peek(), "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, tap));
                } else {
                    screens.push(start(tap));
                }
                break;
            case "back":
                a.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /**
     * The id name is looked up in the app's package first, then in the android package, so names
     * like "list" reach android.R.id.list. A showing dialog is searched instead of the activity.
     * If no id matches, it falls back to the first shown text equal to the name.
     */
    private View find(Activity a, String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) {
            id = a.getResources().getIdentifier(idName, "id", "android");
        }
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : a.getWindow().getDecorView();
        View view = id != 0 ? root.findViewById(id) : null;
        return view != null ? view : withText(root, idName);
    }

    /**
     * Searches depth-first with children in order. Buttons are TextViews, so they are found by
     * their label, and views that are not shown are skipped.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the app for a while, following the screens that it starts and finishes. */
    private void settle() throws InterruptedException {
        // Runs 150 rounds, each advancing device time by 10 ms and sleeping 10 ms of real time so
        // answers from network threads can arrive. The counter resets whenever a new screen is
        // pushed, giving each new screen a full 150 rounds.
        for (int i = 0; i < 150; i++) {
            // The device's clock runs on, so delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Activity a = screens.peek();
            Intent next = shadowOf(a).peekNextStartedActivity();
            // peek leaves the intent queued. Only intents naming a component in the app's own
            // package are then taken and started as screens. Permission requests stay queued for
            // answerPermissions, which takes them later.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(a.getPackageName())) {
                screens.push(start(shadowOf(a).getNextStartedActivity()));
                i = 0;
            } else if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // A permission request waits for the 'permission' step; other apps are only reported.
                System.out.println("[the app asks another app: " + shadowOf(a).getNextStartedActivity() + "]");
            }
            // Drops screens the app has finished, so the next step acts on the one now in front.
            while (screens.size() > 1 && screens.peek().isFinishing()) {
                screens.pop();
            }
            Thread.sleep(10);
        }
    }

    private void show(String step) throws Exception {
        Activity a = screens.peek();
        System.out.println("== after '" + step + "': " + a.getClass().getSimpleName());
        View root = a.getWindow().getDecorView();
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each side is at least 1 pixel because createBitmap rejects a zero width or height, which
        // happens when the view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog:");
            View d = dialog.getWindow().getDecorView();
            print(d);
            // Draws the dialog's window centred over the activity's picture. For example, a
            // 300-wide dialog on a 1080-wide screen is shifted right by 390.
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The first picture is screen.png. After that, shot is already incremented when read, so
        // later pictures are screen-2.png, screen-3.png and so on.
        String file = "target/screen" + (shot++ == 0 ? "" : "-" + shot) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot: " + file + "]");
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree. A TextView prints its
     * text, or its hint in parentheses when the text is empty. Either is prefixed by the resource
     * entry name that steps can use as an id.
     */
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            String hint = ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
            // A positive id excludes View.NO_ID, which has no resource entry name to look up.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (!text.isEmpty() || !hint.isEmpty()) {
                System.out.println((id.isEmpty() ? "" : id + ": ") + (text.isEmpty() ? "(" + hint + ")" : text));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
