/*
 * Robolectric tests that broadcast Parse push intents to the app's own package and check what the
 * receiver does with them: which notifications it posts, on which channel and in which style, and
 * what opening a push starts and logs. The push helper sends each broadcast and idles the main
 * looper, so the receiver has run before any assertion. The summary helper reads the group summary
 * that ParseReceiver posts under its fixed id. Every test starts from the application context and
 * the shadow notification manager captured in setUp, with the recorded analytics calls emptied
 * first.
 */
package com.quarotor.branded.parsepush;

import static com.quarotor.branded.TestSupport.answerConsent;
import static com.quarotor.branded.TestSupport.logs;
import static com.quarotor.branded.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.ShadowFirebaseAnalytics;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Push notifications, delivered to ParseReceiver as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {
    /**
     * Expected sound of the channel picked for a push that names a custom sound file; it is
     * compared with the channel's getSound as a string.
     */
    private static final String SOUND_URI = "android.resource://com.quarotor.branded/2131886087";
    private BrandedApplication app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = BrandedApplication.getContext();
        // Shadow of the app's NotificationManager, so notifications the receiver posts during a
        // test can be counted and read back.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // calls is static, so it is emptied before each test to keep earlier tests' events out of
        // the lookups below.
        ShadowFirebaseAnalytics.calls.clear();
    }

    private void push(String action, String json) {
        // setPackage restricts delivery to this app, so the broadcast reaches the receiver its
        // manifest registers; the JSON payload travels under Parse's push data key.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, json));
        // Broadcasts are delivered through the main looper; idling it runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification summary() {
        // Later pushes replace the summary under the same id, so this reflects the most recent
        // push, as the title and channel checks below rely on.
        return notifications.getNotification(ParseReceiver.NOTIFICATION_ID);
    }

    @Test
    public void pushPostsGroupedTextNotifications() {
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"title\":\"Contest\"}");
        // A payload with a title but no alert posts nothing, so the count stays at 0.
        assertEquals("without alert nothing is posted", 0, notifications.size());

        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"title\":\"Contest\",\"alert\":\"Win tickets now\"}");
        // One alert yields two notifications, the message and its group summary, and both must
        // carry the group key, the general channel, the title and the big text.
        assertEquals(2, notifications.size());
        for (Notification notification : notifications.getAllNotifications()) {
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());
            assertEquals(app.getString(R.string.general_notification_channel_id), notification.getChannelId());
            assertEquals("Contest", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Win tickets now", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
        // Only the summary has the FLAG_GROUP_SUMMARY bit set among its flags.
        assertTrue((summary().flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"No title\"}");
        // With no title in the payload, the summary falls back to the app name.
        assertEquals(app.getString(R.string.app_name), summary().extras.getString(Notification.EXTRA_TITLE));
    }

    /** From Android 8 the channel, not the notification, carries sound and importance. */
    @Test
    public void soundAndInterruptionLevelPickTheChannel() {
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        // A named sound file moves the push to the sound channel, whose sound must be SOUND_URI.
        assertEquals(app.getString(R.string.general_sound_notification_channel_id), summary().getChannelId());
        assertEquals(SOUND_URI, app.getSystemService(NotificationManager.class).getNotificationChannel(summary().getChannelId()).getSound().toString());

        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"b\",\"sound\":\"default\"}");
        // The value default keeps the general channel.
        assertEquals(app.getString(R.string.general_notification_channel_id), summary().getChannelId());

        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"e\",\"sound\":\"push-sound.wav\",\"interruption-level\":\"time-sensitive\"}");
        // A time-sensitive interruption level takes precedence over the sound: its own channel is
        // used, with high priority on the notification and high importance on the channel.
        assertEquals(app.getString(R.string.time_sensitive_notification_channel_id), summary().getChannelId());
        assertEquals(NotificationCompat.PRIORITY_HIGH, summary().priority);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel(summary().getChannelId()).getImportance());
    }

    @Test
    public void mediaPushShowsTheImage() throws Exception {
        MockWebServer media = new MockWebServer();
        // The queued response serves the app's own station_image.png as the push image.
        media.enqueue(new MockResponse().setBody(new okio.Buffer().write(
                Files.readAllBytes(Paths.get("src/main/res/drawable/station_image.png")))));
        media.start();
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Look\",\"media-url\":\"" + media.url("/photo.png") + "\"}");
        // Posting waits on the image request, so the test polls with waitFor instead of asserting
        // right after the looper idles.
        waitFor(() -> summary() != null);
        // EXTRA_TEMPLATE holds the framework style's class name, so the compat class name is
        // rewritten from the NotificationCompat$ prefix to the Notification$ one before comparing.
        assertEquals(NotificationCompat.BigPictureStyle.class.getName().replace("androidx.core.app.NotificationCompat$", "android.app.Notification$"),
                summary().extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue(summary().getLargeIcon() != null);
        // The address is read while the server is up; after shutdown a request to it fails, which
        // exercises the path without an image.
        String unreachable = media.url("/gone.png").toString();
        media.shutdown();

        // An image that can't be loaded still posts the text.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"No picture\",\"media-url\":\"" + unreachable + "\"}");
        // String.valueOf turns a missing text into "null" rather than throwing, so polling simply
        // continues until the new alert shows.
        waitFor(() -> "No picture".equals(String.valueOf(summary().extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test
    public void openingAPushIsTrackedAndOpensTheHomeScreen() throws Exception {
        // Consent for Analytics is answered first, since the open is expected to produce analytics
        // events.
        answerConsent("Analytics");
        // ACTION_PUSH_OPEN is the opened-push path; pushStatusId is expected back as alert_id in
        // the tap event and as id in the log line.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, "{\"alert\":\"Chat now\",\"url\":\"app://chat/Morning%20Show\",\"pushStatusId\":\"p1\"}");
        String tap = ShadowFirebaseAnalytics.call("push_notification_tap ");
        assertTrue(tap, tap.contains("alert_id=p1") && tap.contains("url=app://chat/Morning%20Show") && tap.contains("source=push_notification"));
        // The chat deep link also yields a live_chat event marked as coming from a message push.
        assertTrue(ShadowFirebaseAnalytics.call("live_chat ").contains("origin=message push"));
        assertTrue(logs("Welredor").stream().anyMatch(line -> line.startsWith("event=AppNotification") && line.contains("id=p1")));
        // The open starts MainActivity and passes the original push data along.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA).contains("pushStatusId"));

        // A tap on the posted notification goes through NotificationActivity to the same place.
        ShadowFirebaseAnalytics.calls.clear();
        // This push is received rather than opened, so a notification with a content intent is
        // posted.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Tap me\",\"url\":\"https://www.example.com/x\"}");
        summary().contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
        // The activity is built from the tapped intent and run through setup; it logs the tap,
        // starts MainActivity and finishes itself.
        Activity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowFirebaseAnalytics.call("push_notification_tap ").contains("message=Tap me"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
