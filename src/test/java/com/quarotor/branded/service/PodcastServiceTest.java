/*
 * Robolectric tests that drive PodcastService with start commands and check how playback passes
 * between a podcast and the live stream, what the foreground notification shows, and how its
 * lock-screen action stops and restarts the podcast. The selected podcast and the current player
 * are held on BrandedApplication, which both the tests and the services read and write. tearDown
 * releases any player left there and clears it, so the next test starts with none. The command
 * helper sends an action to the one service instance and advances the main looper by 1100 ms, so
 * delayed work the service posts runs before assertions.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.ShadowFirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.GregorianCalendar;

/** Podcasts, through PodcastService and its lock-screen receiver as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastServiceTest {
    /**
     * No test server serves this media URL; only the player's setup is checked. GregorianCalendar
     * counts months from zero, which the expected publish_date in the lock-screen test reflects.
     */
    private static final GenericPodcast EPISODE = new GenericPodcast("Episode 1", "The Show",
            new GregorianCalendar(2026, 2, 5).getTime(), 1800, "http://127.0.0.1:9/episode1.mp3");
    private BrandedApplication app;
    private ServiceController<PodcastService> controller;

    @Before
    public void setUp() {
        app = BrandedApplication.getContext();
        ShadowFirebaseAnalytics.calls.clear();
        // Created once per test; every command goes through this controller, so the same service
        // instance handles them all.
        controller = Robolectric.buildService(PodcastService.class).create();
    }

    @After
    public void tearDown() {
        if (app.getmPlayer() != null) {
            app.getmPlayer().release();
            app.setmPlayer(null);
        }
    }

    private void command(String action) {
        // Each command reuses start id 1; a later stop in a test is delivered with id 2.
        controller.withIntent(new Intent(app, PodcastService.class).setAction(action)).startCommand(0, 1);
        // idleFor advances the fake clock and runs tasks due within that window, not just those
        // already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private Notification notification() {
        // The notification most recently passed to startForeground by this service.
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    /**
     * Leaves a playing ExoPlayer on the application as the current player, the state the live
     * stream leaves behind.
     */
    private ExoPlayer playLiveStream() {
        ExoPlayer live = new ExoPlayer.Builder(app).build();
        live.setPlayWhenReady(true);
        app.setmPlayer(live);
        return live;
    }

    @Test
    public void selectedPodcastPlaysAfterStoppingTheLiveStream() {
        command(StreamService.ACTION_PLAYER_PLAY);
        // With no podcast selected, PLAY creates no player.
        assertNull("nothing selected, nothing played", app.getmPlayer());

        ExoPlayer live = playLiveStream();
        app.setSelectedPodcast(EPISODE);
        command(StreamService.ACTION_PLAYER_PLAY);

        // Before taking over, the service asks StreamService to stop; the recorded started-service
        // intent shows that request.
        Intent stopLive = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), stopLive.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stopLive.getAction());
        // The live player is replaced by a new one loaded with the episode URL.
        assertNotSame(live, app.getmPlayer());
        assertEquals("http://127.0.0.1:9/episode1.mp3",
                app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(app.isPlaying() && app.isPodcastPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCAST, app.getCurrentPlayer());
        assertEquals("The Show - Episode 1", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While playing, the first notification action is pause.
        assertEquals(R.drawable.notification_pause, notification().actions[0].getIcon().getResId());
    }

    @Test
    public void lockScreenActionsStopAndPlayThePodcast() throws Exception {
        app.setSelectedPodcast(EPISODE);
        command(StreamService.ACTION_PLAYER_PLAY);
        // Cleared so the next started service comes from the notification action alone.
        shadowOf(app).clearStartedServices();

        // The pause action goes through the lock-screen receiver, which starts PodcastService with
        // STOP and logs the click and pause events.
        notification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PodcastService.class.getName(), stop.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        String click = ShadowFirebaseAnalytics.call("user_click ");
        assertTrue(click, click.contains("action=pause") && click.contains("publish_date=03/05/2026")
                && click.contains("duration=1800") && click.contains("title=The Show - Episode 1"));
        assertTrue(ShadowFirebaseAnalytics.call("audio_pause ").contains("origin=lock screen"));

        // Delivering that stop intent performs the stop: the player is released, the podcast flag
        // clears and the action switches to play.
        controller.withIntent(stop).startCommand(0, 2);
        assertNull(app.getmPlayer());
        assertFalse(app.isPodcastPlaying());
        assertEquals(R.drawable.notification_play, notification().actions[0].getIcon().getResId());

        // The same action slot now requests PLAY and logs playback from the lock screen.
        notification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamService.ACTION_PLAYER_PLAY, shadowOf(app).getNextStartedService().getAction());
        assertTrue(ShadowFirebaseAnalytics.call("audio_playback ").contains("origin=lock screen"));

        // With no podcast selected, the receiver's stop broadcast starts no service.
        app.setSelectedPodcast(null);
        app.sendBroadcast(new Intent(StreamService.BROADCAST_PLAYER_STOP).setClass(app, NotificationPodcastPlayerBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void liveStreamPlayStopsThePodcast() {
        app.setSelectedPodcast(EPISODE);
        command(StreamService.ACTION_PLAYER_PLAY);
        shadowOf(app).clearStartedServices();

        ServiceController<StreamService> stream = Robolectric.buildService(StreamService.class,
                new Intent(app, StreamService.class).setAction(StreamService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(PodcastService.class.getName(), stop.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        assertFalse(app.isPodcastPlaying());
        assertTrue(ShadowFirebaseAnalytics.call("audio_pause ").contains("origin=listen live player"));
        // This extra service is destroyed here, since tearDown only handles the application's
        // player.
        stream.destroy();
    }
}
