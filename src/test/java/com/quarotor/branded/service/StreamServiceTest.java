/*
 * Robolectric tests that run StreamService against a MockWebServer posing as the station site and
 * check the live stream end to end: the stream URL it builds, the lock and receiver it holds while
 * playing, its foreground notification and media session metadata, on-air and now-playing lookups,
 * album art, audio focus and error recovery. setUp points the base_url pref at the server, stores
 * one StreamingPlayer row with an HLS URL on it, and resets the static StreamService fields, which
 * would otherwise carry over between tests. The dispatcher answers the homepage, the now-playing
 * endpoint and a single artwork file, and returns 404 for every other path. command sends an
 * action through the one controller and idles the main looper.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.appPrefs;
import static com.quarotor.branded.TestSupport.clearRealm;
import static com.quarotor.branded.TestSupport.store;
import static com.quarotor.branded.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.TextView;

import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.extractor.metadata.id3.PrivFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.google.common.collect.ImmutableList;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.ShadowFirebaseAnalytics;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The live stream, through StreamService as the app starts it, with the site on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {
    /**
     * The dispatcher records paths on the server's thread while the test thread may read them,
     * hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer site;
    private BrandedApplication app;
    private ServiceController<StreamService> controller;
    private StreamService service;

    @Before
    public void setUp() throws Exception {
        app = BrandedApplication.getContext();
        ShadowFirebaseAnalytics.calls.clear();
        site = new MockWebServer();
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                if (request.getPath().equals("/app-homepage/")) {
                    // Two widget_onair articles; the first has an HTML-escaped ampersand and an
                    // on_air phone.
                    return new MockResponse().setBody("{\"requiredSections\":{\"widget_onair\":{\"articles\":"
                            + "[{\"title\":\"Morning &amp; More\",\"on_air\":{\"phone\":\"555-0100\"}},{\"title\":\"Later\"}]}}}");
                }
                if (request.getPath().startsWith(StreamService.nowPlayingEndpoint)) {
                    // Two tracks, of which only the second matches Song by Artist; each art entry
                    // points at a 100x100 file.
                    return new MockResponse().setBody("{\"widgets\":{\"now-playing\":{\"dataDetails\":{\"wo\":{\"track\":["
                            + "{\"song\":\"Other\",\"artist\":\"Nobody\",\"art\":{\"medium\":\"" + site.url("/other_100x100.png") + "\"}},"
                            + "{\"song\":\"Song\",\"artist\":\"Artist\",\"art\":{\"medium\":\"" + site.url("/art_100x100.png") + "\"}}]}}}}}");
                }
                // Only the 360x360 file exists, so art is found only if the service rewrites the
                // matching track's _100x100 URL to _360x360.
                if (request.getPath().equals("/art_360x360.png")) {
                    try {
                        return new MockResponse().setBody(new okio.Buffer().write(
                                Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notification.png"))));
                    } catch (java.io.IOException e) {
                        // Wrapped so an unreadable image fails the test instead of needing a
                        // checked exception in dispatch.
                        throw new AssertionError(e);
                    }
                }
                // Everything else, including other_360x360.png, returns 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        site.start();
        String base = site.url("/").toString();
        // The server URL ends in a slash, which substring drops, so base_url is stored without it.
        appPrefs().edit().putString("base_url", base.substring(0, base.length() - 1)).commit();
        clearRealm();
        // The service appends its own parameters after the source parameter given here.
        store(StreamingPlayer.class, row -> row.setHlsUrl(site.url("/live/station-aac-hlsc3.m3u8") + "?source=TS-brandedApp"));
        // These statics persist across tests, so each test starts from no stream URL and empty
        // track fields.
        StreamService.streamURL = null;
        StreamService.artistName = "";
        StreamService.trackName = "";
        // Only created; nothing plays until a command is sent.
        controller = Robolectric.buildService(StreamService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server shuts down.
        controller.destroy();
        site.shutdown();
    }

    private void command(String action) {
        controller.withIntent(new Intent(app, StreamService.class).setAction(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Robolectric's media controllers don't hear from sessions: read what the session was given. */
    private MediaMetadataCompat sessionMetadata() throws ReflectiveOperationException {
        // mImpl is private, so it is read by reflection.
        Field implField = MediaSessionCompat.class.getDeclaredField("mImpl");
        implField.setAccessible(true);
        Object impl = implField.get(service.mSession);
        // The impl's concrete class may inherit mMetadata, so each class up the chain is tried
        // until one declares it.
        for (Class<?> type = impl.getClass(); ; type = type.getSuperclass()) {
            try {
                Field metadata = type.getDeclaredField("mMetadata");
                metadata.setAccessible(true);
                return (MediaMetadataCompat) metadata.get(impl);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    private static int actionIcon(Notification notification) {
        // The first action is play or pause depending on the player state.
        return notification.actions[0].getIcon().getResId();
    }

    private static String text(Notification notification) {
        // String.valueOf yields "null" for a missing text, so comparisons and polling never throw.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playBuildsStreamAndNotification() throws Exception {
        command(StreamService.ACTION_PLAYER_PLAY);

        assertTrue(app.isPlaying());
        // Privacy and ifa parameters follow the stored source parameter, and the stream is not the
        // ad-free one.
        assertTrue(StreamService.streamURL.contains("station-aac-hlsc3.m3u8?source=TS-brandedApp&us_privacy=1NNN&ifa="));
        assertFalse(StreamService.streamURL.contains("adfree"));
        // While playing, the Wi-Fi lock is held and a receiver for audio-becoming-noisy is
        // registered.
        assertTrue(service.wifiLock.isHeld());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
        assertEquals(R.drawable.notification_pause, actionIcon(notification()));
        // Until on-air info arrives, the session artist is the app name.
        assertEquals(app.getString(R.string.app_name),
                sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // On-air info: the first widget_onair article becomes the one OnAir row.
        waitFor(() -> text(notification()).equals("On Air: Morning & More"));
        // Although the homepage lists two articles, one OnAir row is stored, with the phone from
        // on_air and the title unescaped.
        assertEquals(1, Realm.getDefaultInstance().where(OnAir.class).findAll().size());
        assertEquals("555-0100", Realm.getDefaultInstance().where(OnAir.class).findFirst().getPhone());
        assertEquals("Morning & More", sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        Object player = app.getmPlayer();
        // A second PLAY keeps the existing player instead of building another.
        command(StreamService.ACTION_PLAYER_PLAY);
        assertSame(player, app.getmPlayer());
    }

    @Test
    public void carModeUsesItsSourceAndLowersVolumeOnFocusLoss() {
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        command(StreamService.ACTION_PLAYER_PLAY);
        // In car mode the source parameter gains an AndroidAuto suffix.
        assertTrue(StreamService.streamURL.contains("source=TS-brandedApp-AndroidAuto"));

        shadowOf(app).clearStartedServices();
        // In car mode, full focus loss lowers the volume to 0.05 and starts no STOP.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(0.05f, app.getmPlayer().getVolume(), 0.001f);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopReleasesPlayerAndKeepsNotificationWithPlayAction() {
        command(StreamService.ACTION_PLAYER_PLAY);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        // The home screen's play button, pressed while streaming, requests STOP from the service.
        home.findViewById(R.id.play_button).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());

        // Delivering that stop releases the player and the Wi-Fi lock and switches the action to
        // play.
        controller.withIntent(stop).startCommand(0, 2);
        assertNull(app.getmPlayer());
        assertEquals(R.drawable.notification_play, actionIcon(notification()));
        assertFalse(service.wifiLock.isHeld());
    }

    @Test
    public void lockScreenHeadphonesAndFocusLossStopTheStream() throws Exception {
        command(StreamService.ACTION_PLAYER_PLAY);
        shadowOf(app).clearStartedServices();
        // The lock-screen pause requests STOP and logs radio_pause.
        notification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamService.ACTION_PLAYER_STOP, shadowOf(app).getNextStartedService().getAction());
        assertTrue(ShadowFirebaseAnalytics.logged("radio_pause"));

        // Outside car mode, full focus loss requests STOP instead of lowering the volume.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(StreamService.ACTION_PLAYER_STOP, shadowOf(app).getNextStartedService().getAction());

        // The noisy broadcast releases the player directly, without a STOP round trip.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getmPlayer());
    }

    @Test
    public void metadataUpdatesNowPlayingEverywhere() {
        command(StreamService.ACTION_PLAYER_PLAY);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh service instance receives the metadata while the activity from the earlier play
        // is still started.
        controller.destroy();
        controller = Robolectric.buildService(StreamService.class).create();
        service = controller.get();
        // TIT2 and TPE1 are the ID3 title and artist frames.
        service.onMetadata(new Metadata(
                new TextInformationFrame("TIT2", null, ImmutableList.of("Song")),
                new TextInformationFrame("TPE1", null, ImmutableList.of("Artist"))));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Song", StreamService.trackName);
        assertEquals("Artist", StreamService.artistName);
        // The update is broadcast with the track name, shown in the notification, and shown on the
        // home screen with the artist upper-cased.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> StreamService.BROADCAST_PLAYER_META.equals(i.getAction()) && "Song".equals(i.getStringExtra("trackName"))));
        assertEquals("Artist - Song", text(notification()));
        assertEquals("ARTIST - Song", ((TextView) home.findViewById(R.id.now_playing)).getText().toString());
        // The app has a started activity, so the session is extended from the foreground.
        assertTrue(ShadowFirebaseAnalytics.call("radio_use ").contains("foreground_origin=foreground"));

        // A PRIV frame owned by ads with in_break true puts commercialBreakString in place of the
        // track name and stores the companion URL.
        service.onMetadata(new Metadata(new PrivFrame("ads",
                "{\"in_break\":true,\"companion_url\":\"https://ads.example.com/c\"}".getBytes(StandardCharsets.UTF_8))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamService.commercialBreakString, StreamService.trackName);
        assertEquals("https://ads.example.com/c", StreamService.companionAdURL);
        assertEquals(StreamService.commercialBreakString, text(notification()));
    }

    @Test
    public void albumArtIsLookedUpAndMatched() {
        // The parenthetical suffix is dropped for matching, so Song by Artist is chosen over the
        // other track.
        StreamService.downloadAlbumArtURL("Artist", "Song (Radio Edit)", app);
        waitFor(() -> albumBroadcast() != null);
        // The result is the matching track's 100x100 URL rewritten to 360x360.
        assertEquals(site.url("/art_360x360.png").toString(), albumBroadcast().getStringExtra("artworkURL"));
        // The service loads the art into the playing notification (48 px, where the logo has 96).
        waitFor(() -> notification() != null);
        // Width 48 tells the loaded art apart from the logo, which is 96.
        assertEquals(48, notification().getLargeIcon().getBitmap().getWidth());

        // Cleared so the next album broadcast comes from the second lookup.
        shadowOf(app).clearBroadcastIntents();
        StreamService.downloadAlbumArtURL("Someone", "Else", app);
        waitFor(() -> albumBroadcast() != null);
        // With no matching track, the album broadcast carries failed set to true.
        assertTrue(albumBroadcast().getBooleanExtra("failed", false));
    }

    private Intent albumBroadcast() {
        // The first album broadcast recorded, or null if none has been sent yet.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> StreamService.BROADCAST_PLAYER_ALBUM.equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void audioFocusDucksAndRecoverableErrorRestarts() {
        command(StreamService.ACTION_PLAYER_PLAY);
        // Ducking lowers the volume to 0.05, and regaining focus restores it to 1.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.05f, app.getmPlayer().getVolume(), 0.001f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, app.getmPlayer().getVolume(), 0.001f);

        // A network connection error counts as recoverable: within 600 ms the player is released,
        // and after a further 1100 ms a new one is playing.
        service.onPlayerError(new PlaybackException("lost", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(app.getmPlayer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotNull(app.getmPlayer());
        assertTrue(app.isPlaying());
    }
}
