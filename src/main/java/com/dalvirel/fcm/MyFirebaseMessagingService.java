/*
 * Turns each incoming push message into a system notification that opens DashboardActivity.
 * onMessageReceived logs the message and passes it to getPayLoad, which wraps the data map in a
 * JSONObject and hands it to sendNotification. sendNotification reads the text and the w, d, s and
 * m keys into fields, packs them as intent extras and posts the notification. New device tokens
 * skip this path and go out as a local broadcast instead. A static counter shared by all instances
 * gives each notification its own id and request code.
 */
package com.dalvirel.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalvirel.R;
import com.dalvirel.ui.activity.DashboardActivity;

import org.json.JSONObject;

/**
 * Builds a notification from each incoming data payload. The w, d, s and m fields are filled from
 * each message afresh, so none of them carries over to the next.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    RemoteMessage msg;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        msg = remoteMessage;
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // The data map is logged only when it has entries, but it is parsed below either way. An
        // empty map yields an empty JSONObject, so getString("message") throws inside
        // sendNotification and no notification is posted.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        getPayLoad(remoteMessage);
    }

    /**
     * Hands a new device token to the screens' "tokenReceiver", which stores it when no valid one is.
     */
    @Override
    public void onNewToken(String token) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("tokenReceiver").putExtra("token", token));
    }

    private void getPayLoad(RemoteMessage message) {
        try {
            if (message.getData() != null) {
                // A RemoteMessage data map holds only string values, so each key read below is
                // text. Any failure here is only printed, so a bad payload drops the notification
                // without stopping the service.
                JSONObject object = new JSONObject(message.getData());

                sendNotification(object);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static, so the count runs across instances for as long as the process lives and starts again
     * at 0 with a new process. While the process lives, a later message does not replace an
     * earlier one's notification.
     */
    static int notificationId = 0;
    /**
     * These keep the values of the last message handled. The w, d, s and m fields are null when
     * the payload lacks that key.
     */
    String displayMessage;
    String displayTitle;
    String wValue;
    String dValue;
    String sValue;
    String mValue;

    private void sendNotification(JSONObject object) {

        try {
            // A missing "message" key throws here, and the outer catch skips the notification. The
            // text is trimmed and may end up empty.
            displayMessage = object.getString("message").trim();
            try {
                // An empty "title" falls back to the app name. A missing one throws and leaves "",
                // which the builders below replace with the message text. A title of only spaces
                // is not equal to "", so it is trimmed to "" and also shows the message.
                displayTitle = object.getString("title").equals("") ? getString(R.string.app_name) : object.getString("title").trim();
            } catch (Exception ex) {
                displayTitle = "";
            }

            // A key absent from this payload leaves its field null, not an earlier message's value.
            if (object.has("w")) {
                wValue = object.getString("w");
            } else {
                wValue = null;
            }

            if (object.has("d")) {
                dValue = object.getString("d");
            } else {
                dValue = null;
            }

            if (object.has("s")) {
                sValue = object.getString("s");
            } else {
                sValue = null;
            }
            if (object.has("m")) {
                mValue = object.getString("m");
            } else {
                mValue = null;
            }
            Log.i("Notification", displayMessage);
            Intent intent = new Intent(this, DashboardActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a dashboard already in the task and closes the
            // screens above it, so that instance receives these extras through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("title", displayTitle);
            intent.putExtra("message", displayMessage);
            intent.putExtra("w", wValue);
            intent.putExtra("d", dValue);
            // "s" takes precedence over "m" for the "m" extra
            if (object.has("s")) {
                // With s="1" and m="2" the "m" extra is "1". With only m="2" it is "2". With
                // neither it is null.
                intent.putExtra("m", sValue);
            } else {
                intent.putExtra("m", mValue);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Android 8.0 and later need a channel. Creating one with an existing id keeps that
            // channel, so repeating this for each message adds nothing new.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_NAME = getResources().getString(R.string.app_name);
                // The app name serves as both the channel id and its visible name.
                String NOTIFICATION_CHANNEL_ID = getResources().getString(R.string.app_name);


                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
                // The notification's id is the request code, so each notification keeps its own
                // PendingIntent and an older one's tap still opens the activity.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(displayTitle.isEmpty() ? displayMessage : displayTitle)
                        .setStyle(new Notification.BigTextStyle().bigText(displayMessage))
                        .setContentText(displayMessage)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                // Posts with the counter's current value and then increments it, so this id
                // matches the request code of the PendingIntent above.
                notificationManager.notify(notificationId++, notificationBuilder.build());
            } else {

                // Before Android 8.0 there are no channels. FLAG_CANCEL_CURRENT cancels any
                // earlier PendingIntent with the same request code and intent before creating this
                // one.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Unlike the branch above, this one sets no content text, and the message appears
                // only through the big-text style.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(displayTitle.isEmpty() ? displayMessage : displayTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(displayMessage))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                notificationManager.notify(notificationId++, notificationBuilder.build());

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
