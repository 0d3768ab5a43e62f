/*
 * Turns Parse push payloads into what the user sees. When a push arrives, a chat deep link
 * received while the chat screen is showing is re-sent as an in-app broadcast. Any other payload
 * that has an "alert" text becomes a grouped notification, with a downloaded picture when one is
 * given. onPushReceive reads the JSON in the KEY_PUSH_DATA extra, works out sound, custom-sound
 * and time-sensitive flags, and passes them to generateNotification, either directly or from the
 * image loader's callback. On tap, onPushOpen logs the push to Firebase and to the Analytics
 * helper, then opens MainActivity with the original extras.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Action of the in-app broadcast sent for a chat push that arrives while the chat screen is
     * open.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
    /**
     * Shared by the summary and every child notification, so the system bundles them into one
     * group.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.loudwire.NOTIFICATION_GROUP";
    /**
     * The summary always uses this fixed id, so each new push replaces the previous summary
     * instead of adding another one.
     */
    public static final int NOTIFICATION_ID = 888888;

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Only a push carrying a KEY_PUSH_DATA string is handled; otherwise a tap does nothing at
        // all, since super is not called.
        if (null != intent &&
                null != intent.getExtras() &&
                null != intent.getStringExtra(KEY_PUSH_DATA)) {
            try {
                JSONObject jsonObject = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                String deepLink = jsonObject.optString("url");
                String messageText = jsonObject.optString("alert");
                String alertId = jsonObject.optString("pushStatusId");

                if (deepLink != null && messageText != null) {
                    Bundle tapParams = new Bundle();
                    // Text and link go through Utility.truncate with a limit of 97 before they
                    // become Firebase event parameters.
                    tapParams.putString("message", Utility.truncate(messageText, 97));
                    tapParams.putString("url", Utility.truncate(deepLink, 97));
                    tapParams.putString("source", "push_notification");
                    // alert_id is added only for a non-empty pushStatusId, while the Analytics
                    // call below always receives alertId as it is.
                    if( null != alertId && !alertId.isEmpty()) {
                        tapParams.putString("alert_id", alertId);
                    }

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    mFirebaseAnalytics.logEvent("push_notification_tap", tapParams);

                    Analytics.getInstance(context).trackWelredorAppNotificationEvent(alertId, messageText, deepLink);

                    // A tap on a chat deep link also records a live_chat "entry" event with origin
                    // "message push".
                    if (deepLink.startsWith("app://chat")){
                        Bundle chatParams = new Bundle();
                        chatParams.putString("action", "entry");
                        chatParams.putString("origin", "message push");
                        mFirebaseAnalytics.logEvent("live_chat", chatParams);
                    }
                }

                // On push open, go to MainActivity.
                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // MainActivity opens even when the analytics block is skipped, but a JSONException
                // from the parse above jumps to the catch, so nothing opens.
                Intent startActivityIntent = new Intent(context, MainActivity.class);

                // Copying all extras forwards the raw push JSON under the same KEY_PUSH_DATA key.
                if (null != intent.getExtras()) {
                    startActivityIntent.putExtras(intent.getExtras());
                }

                // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP
                // removes activities above an existing MainActivity in the task.
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(startActivityIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the library's receive handling completely: super is never called, so every
     * notification shown for a push comes from generateNotification.
     */
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        System.out.println("PUSH RECEIVED");
        if (intent != null) {
            System.out.println("PUSH RECEIVED 1: " + intent);
            if (intent.getExtras() != null) {
                System.out.println("PUSH RECEIVED 2: " + intent.getExtras());
                if (intent.getStringExtra(KEY_PUSH_DATA) != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                        System.out.println("PUSH RECEIVED 3: " + jsonObject);

                        // Chat-screen visibility is read from the application object at the moment
                        // the push arrives.
                        boolean onChatScreen = BrandedApplication.getContext().isOnChatScreen();
                        String deepLink = jsonObject.optString("url");
                        if (deepLink != null && deepLink.startsWith("app://chat") && onChatScreen) {
                            // Already on the chat screen: hand the chat push over as a broadcast instead of a notification
                            Intent messageResponseIntent = new Intent();
                            messageResponseIntent.setAction(ACTION_RESP_MESSAGE);
                            messageResponseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // setPackage limits the broadcast to receivers inside this app.
                            messageResponseIntent.setPackage(context.getPackageName());

                            String[] fullDeepLink = deepLink.split("app://");
                            String[] deepLinkArray = fullDeepLink[1].split("/");
                            if (deepLinkArray.length > 1 && !deepLinkArray[1].isEmpty()) {
                                try {
                                    messageResponseIntent.putExtra("deepLinkShowName", URLDecoder.decode(deepLinkArray[1], "UTF-8"));
                                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                    // A malformed escape such as "%zz" leaves the show name out.
                                    e.printStackTrace();
                                }
                            }

                            context.sendBroadcast(messageResponseIntent);
                        } else {
                            // Missing keys leave title or message null; a null message means no
                            // notification is posted on either the picture path or the plain path.
                            String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
                            String message = jsonObject.has("alert") ? jsonObject.getString("alert") : null;
                            boolean sound = false;
                            boolean customSound = false;
                            boolean timeSensitive = false;
                            // No "sound" key gives sound=false and customSound=true (vibrate
                            // only); "push-sound.wav" gives sound=true and customSound=false
                            // (bundled sound); any other value gives both true (system defaults).
                            if (jsonObject.has("sound")) {
                                sound = true;
                                if (jsonObject.getString("sound").equals("push-sound.wav")) {
                                    customSound = false;
                                } else {
                                    customSound = true;
                                }
                            } else {
                                sound = false;
                                customSound = true;
                            }

                            // Only the exact value "time-sensitive" raises the flag; other
                            // interruption levels are ignored.
                            if (jsonObject.has("interruption-level")) {
                                if (jsonObject.getString("interruption-level").equals("time-sensitive")) {
                                    timeSensitive = true;
                                }
                            }

                            // With a media-url the notification is posted later, from the loader
                            // callback, after onPushReceive has already returned. The flags are
                            // copied into effectively final locals because the anonymous listener
                            // captures them.
                            if (jsonObject.has("media-url")) {
                                DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
                                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                                        .cacheOnDisk(true)
                                        .build();
                                String imageUrl = jsonObject.getString("media-url");
                                boolean finalSound = sound;
                                boolean finalCustomSound = customSound;
                                String finalTitle = title;
                                String finalMessage = message;
                                boolean finalTimeSensitive = timeSensitive;
                                ImageLoader.getInstance().loadImage(imageUrl, mDisplayImageOptions, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap image) {
                                        // A null bitmap is posted as a text-only notification, so
                                        // a failed or empty download still notifies.
                                        if (image != null) {
                                            if (finalMessage != null) {
                                                generateNotification(context, intent, finalTitle, finalMessage, image, finalSound, finalCustomSound, finalTimeSensitive);
                                            }
                                        } else {
                                            if (finalMessage != null) {
                                                generateNotification(context, intent, finalTitle, finalMessage, null, finalSound, finalCustomSound, finalTimeSensitive);
                                            }
                                        }
                                    }

                                    // A failed download posts the text-only notification too.
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        onLoadingComplete(imageUri, view, null);
                                    }
                                });

                            } else {
                                // Without a media-url the notification is posted right away and
                                // uses BigTextStyle.
                                if (message != null) {
                                    generateNotification(context, intent, title, message, null, sound, customSound, timeSensitive);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds and posts two notifications that share the same channel, tap action, text, style and
     * sound: a group summary under NOTIFICATION_ID and a child under a random id. Tapping either
     * one opens NotificationActivity with the push extras.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image, boolean sound, boolean customSound, boolean timeSensitive) {
        Random mRandom = new Random();
        // Build intent for notification content
        Intent startActivityIntent = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null) {
            startActivityIntent.putExtras(intent.getExtras());
        }
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIntent.setPackage(context.getPackageName());

        // The random request code (999 to 9997) usually keeps each push's PendingIntent separate,
        // so FLAG_UPDATE_CURRENT does not overwrite an older notification's extras. FLAG_IMMUTABLE
        // keeps the intent fixed once created.
        PendingIntent pIntent = PendingIntent.getActivity(context, mRandom.nextInt(8999) + 999, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //INITIALIZING NOTIFICATION MANAGER
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A push with no "title" shows the app name instead.
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }

        //SETTING THE VALUES FOR THE NOTIFICATION
        String channelId = context.getString(R.string.general_notification_channel_id);
        // The sound channel is chosen only for the bundled push-sound.wav case, and only when the
        // custom_push_sound resource flag is true.
        if (sound && !customSound) {
            if (context.getResources().getBoolean(R.bool.custom_push_sound)) {
                channelId = context.getString(R.string.general_sound_notification_channel_id);
            }
        }

        // Checked last, so the time-sensitive channel overrides both channels chosen above.
        if (timeSensitive) {
            channelId = context.getString(R.string.time_sensitive_notification_channel_id);
        }

        NotificationCompat.Builder notificationBuilderSummary = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        // Individual notification within the group
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        //setting picture to the notificationBuilder
        if (image != null) {
            notificationBuilderSummary.setLargeIcon(image);
            // bigLargeIcon(null) hides the large icon while the notification is expanded, so the
            // picture is not shown twice.
            notificationBuilderSummary.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon((Bitmap) null));
            notificationBuilder.setLargeIcon(image);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon((Bitmap) null));
        } else {
            notificationBuilderSummary.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        boolean playSound = true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // The user setting applies only once it has been stored; before that, sounds play by
        // default.
        if (sharedPreferences.contains("PushSounds")) {
            playSound = sharedPreferences.getBoolean("PushSounds", false);
        }

        if (playSound) {
            // The bundled sound is referenced through an android.resource URI built from the
            // package name and the raw resource id.
            if (sound && !customSound) {
                notificationBuilderSummary.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (sound && customSound) {
                notificationBuilderSummary.setDefaults(NotificationCompat.DEFAULT_ALL);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                notificationBuilderSummary.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            notificationBuilderSummary.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Priority affects only devices before API 26; from API 26 the chosen channel's importance
        // decides instead.
        if (timeSensitive) {
            notificationBuilderSummary.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // Child ids fall between 1000 and 9998, so they can never equal NOTIFICATION_ID.
        int mNotificationId = mRandom.nextInt(8999) + 1000;
        // The summary is posted before its child, so the group already has a summary when the
        // child appears.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilderSummary.build());
        notificationManager.notify(mNotificationId, notificationBuilder.build());
    }
}
