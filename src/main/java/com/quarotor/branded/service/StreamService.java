/*
 * Plays a live HLS radio stream through one ExoPlayer held on the application object, and keeps a
 * foreground media notification and the media session metadata in step with it. Play and stop
 * requests arrive as intent actions: play() picks the stream URL from the stored StreamingPlayer
 * row or an external override, rebuilds the player, takes a Wi-Fi lock, fetches on-air data and
 * listens for headphone unplugging, while stop() undoes these steps. ID3 metadata from the stream
 * sets the static artist, track and companion-ad fields, which are broadcast inside the app, shown
 * in the notification and used for an album-art lookup whose result returns as a
 * BROADCAST_PLAYER_ALBUM broadcast. Playback state changes are broadcast, some player errors
 * trigger a delayed stop and replay, and audio-focus changes duck, stop or resume the stream.
 */
package com.quarotor.branded.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.extractor.metadata.id3.PrivFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.ConsentHelper;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.DebugLog;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.Setting;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the player's listener and as the audio-focus listener in createPlayer, so
 * ExoPlayer events and focus changes both land on this instance.
 */
public class StreamService extends AndroidAutoService implements Player.Listener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Query text that play() looks for in the stored URL and swaps for androidAutoStreamSource in
     * car UI mode, so '...?source=TS-brandedApp' becomes '...?source=TS-brandedApp-AndroidAuto';
     * if the stored URL lacks this exact text the replace changes nothing.
     */
    protected static final String streamSource = "source=TS-brandedApp";
    protected static final String androidAutoStreamSource = "source=TS-brandedApp-AndroidAuto";
    /**
     * Format fragment that play() replaces with adFreeStreamFormat when ads are hidden and the
     * ad_free_with_stream boolean resource is true.
     */
    protected static final String streamFormat = "aac-hlsc3";
    protected static final String adFreeStreamFormat = "adfreeaac-hlsc3";
    /**
     * Title used during an in_break PRIV frame unless breakLabel() picks the ad-free label
     * instead.
     */
    public static final String commercialBreakString = "Commercial Break";
    public static final String adFreeBreakString = "Ad-free content";
    /**
     * Every startForeground call here uses this ID, so each new notification replaces the previous
     * one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 999999;
    /**
     * Action strings for in-app broadcasts; every send in this class also calls
     * setPackage(getPackageName()), so the broadcasts stay within the app.
     */
    public static final String BROADCAST_PLAYER_STATE = "com.quarotor.loudwire.BROADCAST_PLAYER_STATE";
    public static final String BROADCAST_PLAYER_META = "com.quarotor.loudwire.BROADCAST_PLAYER_META";
    public static final String BROADCAST_PLAYER_ALBUM = "com.quarotor.loudwire.BROADCAST_PLAYER_ALBUM";
    public static final String BROADCAST_PLAYER_PROGRESS = "com.quarotor.loudwire.BROADCAST_PLAYER_PROGRESS";
    /**
     * PLAY and STOP here are the actions put on the notification button's intent to
     * NotificationPlayerBroadcastReceiver, chosen by whether the notification shows the playing or
     * paused state.
     */
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.loudwire.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.loudwire.BROADCAST_PLAYER_STOP";
    private static String LOG_TAG = "StreamService";
    /**
     * Standard ID3v2 frame IDs: TIT2 carries the title and TPE1 the lead artist.
     */
    private final static String SONG_TITLE_META_KEY = "TIT2";
    private final static String ARTIST_META_KEY = "TPE1";
    /**
     * The only two actions onStartCommand acts on; the STOP action is also sent to PodcastService
     * when a podcast must stop.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.loudwire.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.loudwire.ACTION_PLAYER_STOP";
    public static final String xmasStreamURL = "https://live.amperwave.net/manifest/townsquare-tsmchristmasaac-hlsc3.m3u8" + "?" + streamSource;
    /**
     * Static URL of the last started stream; createPlayer parses it, so it must be set before
     * setupMediaPlayer runs, and play() compares a new URL with it to avoid restarting a stream
     * already playing.
     */
    public static String streamURL;
    /**
     * Static and shared with getFormattedArtist and getFormattedTrack; cleared when a new stream
     * starts or the stream stops, and set from ID3 frames in onMetadata.
     */
    public static String artistName = "";
    public static String trackName = "";
    /**
     * Static companion ad URL from the last break frame; onMetadata compares its own local value
     * with this field to decide whether anything changed.
     */
    public static String companionAdURL = "";
    private DisplayImageOptions options;
    /**
     * Replaced by a fresh lock in each createPlayer call, acquired in play(), and released by
     * stop(), createPlayer and onDestroy.
     */
    protected WifiManager.WifiLock wifiLock;
    /**
     * Set when radio loses or ducks audio focus while playing; on regained focus outside car mode,
     * and with no player left, it causes a restart. play() clears it.
     */
    private boolean audioInterrupted = false;
    private BroadcastReceiver playerAlbumReceiver;
    /**
     * Art for the current track; cleared whenever the stream or track changes, so notification and
     * session fall back to resource images until a new download completes.
     */
    private Bitmap albumBitmap = null;
    /**
     * Appended to the base URL in downloadAlbumArtURL, followed by a timestamp query.
     */
    public static final String nowPlayingEndpoint = "/rest/carbon/api/nowplaying/playertype/wo/";
    /**
     * Registered by play() when it starts a stream and unregistered by stop() and onDestroy.
     */
    protected IntentFilter headphonesUnpluggedIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    /**
     * ACTION_AUDIO_BECOMING_NOISY is sent when audio is about to move from headphones or a
     * Bluetooth device to the speaker; this receiver stops the stream then, if something is
     * playing.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // stop audio...
                if(BrandedApplication.getContext().isPlaying()) {
                    try {
                        // Any exception from stop() is printed and swallowed, so a failure here
                        // does not throw out of onReceive and crash the app.
                        stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Image options with memory and disk caching, the loading drawable for loading, empty and
        // failed states, exact scaling and RGB_565 bitmaps, which take 2 bytes per pixel instead
        // of 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading) // resource or drawable
                .showImageForEmptyUri(R.drawable.loading) // resource or drawable
                .showImageOnFail(R.drawable.loading) // resource or drawable
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        // Receives the outcome of downloadAlbumArtURL. A 'failed' extra, or no artworkURL extra at
        // all, leaves the current art as it is; otherwise the image loads in the background and
        // the playing notification is rebuilt with it, which also passes the art to the media
        // session.
        playerAlbumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra("failed")) {
                    if (intent.hasExtra("artworkURL")) {
                        String albumArtURL = intent.getStringExtra("artworkURL");
                        ImageLoader.getInstance().loadImage(albumArtURL, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                albumBitmap = loadedImage;
                                sendNotification(true);
                            }
                        });
                    }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from this app, which matches
        // the setPackage call in downloadAlbumArtURL; onDestroy unregisters it.
        ContextCompat.registerReceiver(this,
                playerAlbumReceiver,
                new IntentFilter(BROADCAST_PLAYER_ALBUM),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects an intent with an action; only the two player actions do anything, and any other
        // action simply returns.
        String action = intent.getAction();
        if (action.equals(ACTION_PLAYER_PLAY)) {
            play();
        } else if (action.equals(ACTION_PLAYER_STOP)) {
            stop();
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service by
        // itself, so playback resumes only on a new request.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away stops the stream. releasePlayer leaves the paused notification
        // posted because it calls stopForeground(false), so the notification is cancelled here
        // explicitly.
        stop();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The old player is released, which posts the paused notification, before a new one is built
     * from streamURL, so only one player instance exists at a time.
     */
    protected void setupMediaPlayer() {
        releasePlayer();
        createPlayer();
    }

    /**
     * synchronized guards only the set-up below; the URL choice and restart run later in the
     * posted runnable, outside the lock. A playing podcast is stopped first, and the main work
     * waits 1000 ms so it can shut down; otherwise the wait is 0 ms.
     */
    protected synchronized void play() {
        final Context context = this;
        // Set current player to radio
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // Stop a playing podcast first and give it time to shut down
        int notificationDelay = 0;
        // When a podcast is playing, PodcastService gets the STOP action, the external stream URL
        // is cleared so the live stream is used, and a pause event is tracked for the selected
        // podcast.
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(context, PodcastService.class);
            intent.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(context, intent);
            notificationDelay = 1000;
            BrandedApplication.getContext().setExternalStreamURL(null);

            // Track pausing podcast audio
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Analytics.getInstance(StreamService.this).trackFirebasePodcastPlayerEvent(
                        Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                        "listen live player",
                        BrandedApplication.getContext().getSelectedPodcast(),
                        this);
            }
        }
        // Cleared at once, before the podcast service has handled its stop intent, so focus
        // handling and later play() calls already treat radio as current.
        BrandedApplication.getContext().setPodcastPlaying(false);
        // new Handler() binds to the calling thread's Looper, so play() must be called on a thread
        // that has one, such as the main thread that runs onStartCommand. Even with a delay of 0
        // the work runs asynchronously.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                                public void run() {
                                    // Opened and closed within the runnable; the URL string is
                                    // copied out before realm.close(), so it stays usable after
                                    // the live results are closed.
                                    Realm realm = Realm.getDefaultInstance();
                                    // All objects retrieved from Realm are live
                                    RealmResults<StreamingPlayer> results = realm.where(StreamingPlayer.class)
                                            .findAll();

                                    String streamUrlString = "";
                                    // Uses the first StreamingPlayer row; with no rows the URL
                                    // stays empty and, without an external URL, the restart branch
                                    // below is skipped.
                                    if (results != null && results.size() > 0) {
                                        StreamingPlayer player = results.first();
                                        if (player != null) {
                                            streamUrlString = player.getHlsUrl();
                                        }

                                        // Car UI and ad-free edits change only the stored URL; an
                                        // external URL chosen below is used exactly as given.
                                        if (Utility.isCarUiMode(StreamService.this)) {
                                            streamUrlString = streamUrlString.replace(streamSource, androidAutoStreamSource);
                                        }

                                        if (BrandedApplication.getContext().isAdsHidden()) {
                                            if(getResources().getBoolean(R.bool.ad_free_with_stream)) {
                                                streamUrlString = streamUrlString.replace(streamFormat, adFreeStreamFormat);
                                            }
                                        }

                                        // Consent parameters are appended only to a non-empty URL,
                                        // after the source and format edits, so they are not
                                        // affected by those replacements.
                                        if (!streamUrlString.isEmpty()) {
                                            streamUrlString = ConsentHelper.appendStreamParams(streamUrlString);
                                            System.out.println("HLS URL: " + streamUrlString);
                                            DebugLog.log(StreamService.this, "HLS URL: " + streamUrlString);
                                        }
                                    }
                                    realm.close();

                                    // A non-empty external URL takes priority over the stored one.
                                    if (BrandedApplication.getContext().getExternalStreamURL() != null && !BrandedApplication.getContext().getExternalStreamURL().isEmpty()) {
                                        streamUrlString = BrandedApplication.getContext().getExternalStreamURL();
                                    }

                                    // Restarts when the URL differs from streamURL or nothing is
                                    // playing. For example, the same URL while playing skips the
                                    // restart and only refreshes the notification; a new URL while
                                    // playing rebuilds the player.
                                    if (streamUrlString != null && !streamUrlString.isEmpty() && (!streamUrlString.equals(streamURL) || !BrandedApplication.getContext().isPlaying())) {
                                        // Clears the old track info and art and broadcasts empty
                                        // names, so listeners reset their display before new ID3
                                        // frames arrive.
                                        streamURL = streamUrlString;
                                        artistName = "";
                                        trackName = "";
                                        albumBitmap = null;

                                        /**
                                         * Set now playing metadata
                                         */
                                        Intent newIntent = new Intent(BROADCAST_PLAYER_META);
                                        newIntent.putExtra("trackName", trackName);
                                        newIntent.putExtra("artistName", artistName);
                                        newIntent.setPackage(getPackageName());
                                        sendBroadcast(newIntent);

                                        Log.d(LOG_TAG,"STREAM SERVICE PLAYING: " + streamURL);

                                        // setupMediaPlayer reads the streamURL assigned just
                                        // above.
                                        setupMediaPlayer();
                                        audioInterrupted = false;

                                        // createPlayer replaces wifiLock with a fresh lock each
                                        // time, so the lock must be acquired after
                                        // setupMediaPlayer. Acquiring it earlier would take the
                                        // old lock, which createPlayer releases.
                                        if (wifiLock != null) {
                                            wifiLock.acquire();
                                        }

                                        // Asynchronous; when the response arrives it replaces the
                                        // OnAir row and refreshes the notification if the stream
                                        // is still playing.
                                        downloadOnAirInfo();

                                        // Registered only when a stream actually starts; stop()
                                        // unregisters it.
                                        if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null) {
                                            ContextCompat.registerReceiver(
                                                    StreamService.this,
                                                    noisyAudioStreamReceiver,
                                                    headphonesUnpluggedIntentFilter,
                                                    ContextCompat.RECEIVER_NOT_EXPORTED);
                                        }
                                    }

                                    // Runs whether or not a restart happened, so a repeated play
                                    // request still refreshes the playing notification and the
                                    // foreground state.
                                    sendNotification(true);
                                }
                            },
                notificationDelay);
    }

    /**
     * Player stop, Wi-Fi lock release, receiver removal and name clearing happen only while the
     * app reports playing; releasePlayer runs in every case, posting the paused notification and
     * leaving the foreground state.
     */
    protected synchronized void stop() {
        if (BrandedApplication.getContext().isPlaying()) {
            BrandedApplication.getContext().getmPlayer().stop();
            releaseWifiLock();
            if (noisyAudioStreamReceiver != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, for example after an earlier stop.
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    // Not registered, no need to unregister
                    e.printStackTrace();
                }
            }
            artistName = "";
            trackName = "";
        }

        releasePlayer();
    }

    /**
     * Builds the shared ExoPlayer with an HLS source over the default HTTP data source, creates a
     * new Wi-Fi lock and requests audio focus. The listener is added before prepare() so the state
     * changes that preparation causes reach onPlaybackStateChanged; setPlayWhenReady(true) starts
     * playback as soon as the player is ready.
     */
    protected void createPlayer() {
        BrandedApplication.getContext().setmPlayer(new ExoPlayer.Builder(this).build());

        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();

        // Uri.parse(streamURL) needs streamURL set; play() assigns it before calling
        // setupMediaPlayer.
        HlsMediaSource hlsMediaSource =
                new HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamURL)));

        // Lock Wifi used for streaming
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A new lock is created for every player but not acquired here; play() acquires it. A
        // lock still held by the previous player is released first, as nothing else can reach it.
        releaseWifiLock();
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_GAIN asks for focus of unknown duration on the music stream; later changes
        // arrive at onAudioFocusChange.
        audioManager.requestAudioFocus(StreamService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Add event listeners
        BrandedApplication.getContext().getmPlayer().addListener(this);
        // Set the media source to play
        BrandedApplication.getContext().getmPlayer().setMediaSource(hlsMediaSource);
        // Make non-blocking request to prepare the player
        BrandedApplication.getContext().getmPlayer().prepare();
        // Start playing the media
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);
    }

    /**
     * WifiLock is reference counted by default and release() throws when it is not held, so the
     * isHeld check lets this run any number of times, for example from both stop() and
     * createPlayer.
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Releases the shared player and clears the reference, so later null checks on getmPlayer()
     * see it is gone. The paused notification goes through startForeground before
     * stopForeground(false) drops the foreground state, which leaves the notification visible.
     */
    protected void releasePlayer() {
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        sendNotification(false);
        stopForeground(false);
    }

    /**
     * Rebuilds the single player notification and the session metadata from the static track
     * fields, albumBitmap and the first OnAir row; isPlaying decides the button, the large icon
     * and whether the notification is ongoing.
     */
    protected void sendNotification(boolean isPlaying) {
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT keeps one PendingIntent
        // for request code 0 and updates its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.notification_logo);

        // Default when no OnAir row exists; with a row it becomes 'On Air: ' plus the stored name.
        String onAirText = "On Air";

        Realm realm = Realm.getDefaultInstance();
        // All objects retrieved from Realm are live
        RealmResults<OnAir> results = realm.where(OnAir.class)
                .findAll();

        if (results != null && results.size() > 0) {
            OnAir onair = results.first();
            onAirText = "On Air: " + onair.getName();
        }

        realm.close();

        Intent notificationIntent;
        String tickerText = "";
        String contentText = "";
        // Text choice while playing: artist 'A' and track 'T' give 'A - T' for both ticker and
        // content; track only gives 'T'; no track leaves the on-air text and an empty ticker. When
        // isRadiopup() is true and a recent station exists, its tagline replaces the content text.
        if (isPlaying) {
            contentText = onAirText;

            if (!artistName.isEmpty() && !trackName.isEmpty()) {
                tickerText = artistName + " - " + trackName;
                contentText = artistName + " - " + trackName;
            } else if (!trackName.isEmpty()) {
                tickerText = trackName;
                contentText = trackName;
            }
            if (Utility.isRadiopup()) {
                Station station = StationManager.getRecentStation();
                if (station != null) {
                    contentText = station.getStationTagline();
                }
            }

            // The action button sends STOP while playing and PLAY while paused to
            // NotificationPlayerBroadcastReceiver; the two intents differ by action, so their
            // PendingIntents stay distinct despite sharing request code 0.
            notificationIntent = new Intent(this, NotificationPlayerBroadcastReceiver.class);
            notificationIntent.setAction(BROADCAST_PLAYER_STOP);
        } else {
            notificationIntent = new Intent(this, NotificationPlayerBroadcastReceiver.class);
            notificationIntent.setAction(BROADCAST_PLAYER_PLAY);
        }

        PendingIntent contentIntent;
        // Android 12 and later require every PendingIntent to state its mutability, so
        // FLAG_IMMUTABLE is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
        }

        // MediaStyle shows action 0, the single play or pause button, in compact view, and the
        // session token ties the notification to mSession's lock-screen and media controls.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.stream_notification_channel_id))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setTicker(tickerText)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mSession.getSessionToken()))
                .setShowWhen(false);

        // Playing: album art is preferred over the logo as the large icon, and the notification is
        // ongoing. startForeground uses the media playback type from Android 10 on, and any
        // exception it throws is printed so the metadata update below still runs.
        if (isPlaying) {
            if (albumBitmap != null) {
                builder.setLargeIcon(albumBitmap);
            } else if (icon != null) {
                builder.setLargeIcon(icon);
            }
            builder.addAction(R.drawable.notification_pause, "", contentIntent);
            builder.setOngoing(true);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, builder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Paused: the logo and play button are shown and the notification is not ongoing;
            // startForeground is still called here, and releasePlayer drops the foreground state
            // right afterwards.
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            builder.addAction(R.drawable.notification_play, "", contentIntent);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, builder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Build Media Session to enable lock screen support
        updateMediaMetaData(trackName, artistName, albumBitmap);
    }

    /**
     * The parameters hide the static fields of the same names, so the reassignments below change
     * only local values. Outside isRadiopup() mode, empty names fall back to the app name and the
     * OnAir name; in that mode the artist becomes the station tagline and the title 'artist -
     * track' or 'radioPup'.
     */
    private void updateMediaMetaData(String trackName, String artistName, Bitmap albumBitmap) {
        Bitmap appImage = albumBitmap;
        if (appImage == null) {
            // Fallback art when no album art is loaded; the album bitmap field itself stays null.
            appImage = BitmapFactory.decodeResource(getResources(), R.drawable.station_image);
        }
        if (!Utility.isRadiopup()) {
            if (artistName.isEmpty()) {
                artistName = getString(R.string.app_name);
            }
            if (trackName.isEmpty()) {
                Realm realm = Realm.getDefaultInstance();
                // All objects retrieved from Realm are live
                RealmResults<OnAir> results = realm.where(OnAir.class)
                        .findAll();
                if (results != null && results.size() > 0) {
                    OnAir onair = results.first();
                    trackName = onair.getName();
                }

                realm.close();
            }
        } else {
            Station station = StationManager.getRecentStation();
            String stationArtistName = artistName;
            if (station != null && station.isValid()) {
                stationArtistName = station.getStationTagline();
            }

            String stationTrackName;
            if (!artistName.isEmpty() && !trackName.isEmpty()) {
                stationTrackName = artistName + " - " + trackName;
            } else {
                stationTrackName = "radioPup";
            }

            // With no art, the station logo loads in the background and this method is called
            // again with it. That second call has a bitmap, so it starts no further load.
            if (albumBitmap == null && station != null && station.isValid()) {
                // Reload with the station logo, keeping the original track and artist
                String originalTrackName = trackName;
                String originalArtistName = artistName;
                ImageLoader.getInstance().loadImage(station.getStationLogo(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Update Media Session
                        updateMediaMetaData(originalTrackName, originalArtistName, loadedImage);
                    }
                });
            }

            artistName = stationArtistName;
            trackName = stationTrackName;
        }

        // Only title, artist and art are set; this metadata is what the lock screen and connected
        // media controllers show.
        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
        metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, trackName);
        metaDataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, appImage);
        mSession.setMetadata(metaDataBuilder.build());
    }

    /**
     * Scans each entry in order. TPE1 and TIT2 text frames give artist and title, decoded with
     * Html.fromHtml so entities such as '&amp;' become '&'. A PRIV frame holding JSON with
     * in_break true replaces the title with the break label and may carry a companion URL. Because
     * entries are read in order, a break frame after a TIT2 frame overrides that title.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        String songTitle = "";
        String subArtistName = "";
        // Local value that hides the static field of the same name; it stays empty unless this
        // batch holds a break frame with companion_url.
        String companionAdURL = "";

        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            if (entry instanceof TextInformationFrame) {
                TextInformationFrame textFrame = (TextInformationFrame) entry;

                if (textFrame.id.equals(ARTIST_META_KEY)) {
                    subArtistName = Html.fromHtml(textFrame.value).toString();
                } else if (textFrame.id.equals(SONG_TITLE_META_KEY)) {
                    songTitle = Html.fromHtml(textFrame.value).toString();
                }

            } else if (entry instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) entry;

                try {
                    // UTF-8 is a charset every Java platform supports; the catch below exists only
                    // because this constructor declares the checked exception.
                    String privateJSON = new String(privFrame.privateData,"UTF-8");

                    // Only text starting with '{' after trimming is parsed, so binary or plain
                    // private data is skipped without a JSON exception.
                    if (privateJSON != null && privateJSON.trim().startsWith("{")) {
                        JSONObject object = new JSONObject(privateJSON);
                        if (object != null && object.has("in_break")) {
                            // getBoolean throws JSONException for a value that is neither a
                            // boolean nor 'true'/'false'; the catch below drops the whole frame.
                            if (object.getBoolean("in_break")) {
                                // Commercial Break
                                songTitle = breakLabel();

                                // Companion ad URL
                                if (object.has("companion_url")) {
                                    companionAdURL = object.getString("companion_url");
                                    Log.d(LOG_TAG,"COMPANION AD URL: " + companionAdURL);
                                }
                            }
                        }
                    }
                } catch(UnsupportedEncodingException unsupported) {
                    // Character encoding problem
                } catch (JSONException e) {
                    // Not a valid JSON
                }
            }
        }

        // only update notification if content actually changed
        if (!songTitle.equals(trackName) || !companionAdURL.equals(StreamService.companionAdURL)) {
            // Only a changed title or companion URL counts as new content; for example, the same
            // title 'X' with a different artist keeps the old artist and sends nothing. An empty
            // batch after a known title clears both names.
            artistName = subArtistName;
            trackName = songTitle;
            StreamService.companionAdURL = companionAdURL;
            // Cleared so the new track never shows the previous art while its own lookup is
            // pending.
            albumBitmap = null;
            Log.d(LOG_TAG, "ARTIST: " + artistName);
            Log.d(LOG_TAG, "SONG: " + trackName);

            /**
             * Set now playing metadata
             */
            Intent newIntent = new Intent(BROADCAST_PLAYER_META);
            newIntent.putExtra("trackName", trackName);
            newIntent.putExtra("artistName", artistName);
            newIntent.setPackage(getPackageName());
            sendBroadcast(newIntent);

            String finalSongTitle = songTitle;
            String finalSubArtistName = subArtistName;
            // Posts to the main Looper, so the album lookup, the notification rebuild and
            // analytics run on the main thread.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The album lookup needs both names; a break frame with no artist, for
                    // example, skips it and keeps the fallback icons.
                    if (!finalSongTitle.isEmpty() && !finalSubArtistName.isEmpty()) {
                        StreamService.downloadAlbumArtURL(finalSubArtistName, finalSongTitle, StreamService.this);
                    }

                    // notify android auto of meta changes
                    sendNotification(true);
                    // Reports an extended radio session, labelled background or foreground by the
                    // application's state.
                    if (BrandedApplication.getContext().isInBackground()) {
                        // App is in background
                        Analytics.getInstance(StreamService.this).trackFirebaseExtendSessionEvent("radio", "background", StreamService.this);
                    } else {
                        // App is in foreground
                        Analytics.getInstance(StreamService.this).trackFirebaseExtendSessionEvent("radio", "foreground", StreamService.this);
                    }
                }
            });
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The raw Player state constant is broadcast under 'state'; buffering and ready then count
        // as playing for Android Auto, idle and ended as not.
        Intent newIntent = new Intent(BROADCAST_PLAYER_STATE);
        newIntent.putExtra("state", playbackState);
        newIntent.setPackage(getPackageName());
        sendBroadcast(newIntent);

        long timestamp = System.currentTimeMillis();

        switch (playbackState) {
            case Player.STATE_IDLE:
                // The player does not have any media to play.
                Log.d(LOG_TAG, "PLAYER IDLE at " + timestamp);

                // Update play/pause button state in android auto
                toggleMediaPlaybackState(false);

                break;
            case Player.STATE_BUFFERING:
                // The player is not able to immediately play from the current position. This state
                // typically occurs when more data needs to be loaded.
                Log.d(LOG_TAG, "PLAYER BUFFERING at " + timestamp);
                // Logged only when a player exists, since releasePlayer sets the shared reference
                // to null.
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    Log.d(LOG_TAG, "  PlayWhenReady: " + BrandedApplication.getContext().getmPlayer().getPlayWhenReady());
                }

                // Update play/pause button state in android auto
                toggleMediaPlaybackState(true);

                break;
            case Player.STATE_READY:
                // The player is able to immediately play from the current position. The player will be playing if
                // getPlayWhenReady() is true, and paused otherwise.
                Log.d(LOG_TAG, "PLAYER READY at " + timestamp);
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    Log.d(LOG_TAG, "  PlayWhenReady: " + BrandedApplication.getContext().getmPlayer().getPlayWhenReady());
                }

                // Update play/pause button state in android auto
                toggleMediaPlaybackState(true);

                break;
            case Player.STATE_ENDED:
                // The player has finished playing the media.
                Log.d(LOG_TAG, "PLAYER ENDED at " + timestamp);

                // Update play/pause button state in android auto
                toggleMediaPlaybackState(false);

                break;
        }
    }

    /**
     * Logs the error code, message and up to two levels of cause. For the six listed codes,
     * decoder or audio-track failures, network connection failures and falling behind the live
     * window, it waits 500 ms, stops, waits 1000 ms more and calls play(), which chooses the URL
     * again from scratch. Any other code is only logged.
     */
    @Override
    public void onPlayerError(PlaybackException e) {
        long timestamp = System.currentTimeMillis();
        Log.e(LOG_TAG, "========================================");
        Log.e(LOG_TAG, "PLAYER ERROR at " + timestamp);
        Log.e(LOG_TAG, "ERROR: " + e);
        Log.e(LOG_TAG, "ERROR CODE: " + e.errorCode);
        Log.e(LOG_TAG, "ERROR MESSAGE: " + e.getMessage());
        Log.e(LOG_TAG, "ERROR CAUSE: " + (e.getCause() != null ? e.getCause().toString() : "null"));
        if (e.getCause() != null && e.getCause().getCause() != null) {
            Log.e(LOG_TAG, "ROOT CAUSE: " + e.getCause().getCause().toString());
        }
        Log.e(LOG_TAG, "========================================");
        
        // Implement automatic recovery for recoverable errors
        if (e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
            e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            
            Log.w(LOG_TAG, "PLAYER ERROR: Recoverable error detected, attempting automatic recovery...");
            
            // Attempt to recover by restarting the stream after a short delay
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Recovery runs only if the app still reports playing after 500 ms, so a user
                    // stop during that wait cancels it.
                    if (BrandedApplication.getContext().isPlaying()) {
                        Log.w(LOG_TAG, "PLAYER ERROR: Restarting stream for recovery");
                        // Stop and restart the stream
                        stop();
                        // Wait a moment then restart
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                play();
                            }
                        }, 1000);
                    }
                }
            }, 500);
        } else {
            Log.e(LOG_TAG, "PLAYER ERROR: Non-recoverable error, manual intervention required");
        }
    }

    /**
     * Gain restores full volume and may restart a stream stopped by an earlier loss. Ducking
     * lowers volume to 0.05, 5 percent of full. A loss stops radio outside car mode but only
     * lowers the volume in car mode. Example: a transient loss outside car mode stops and releases
     * the player, so the following gain finds no player and sends PLAY.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(LOG_TAG, "AUDIO FOCUS GAIN");
                // After a duck the player still exists, so this branch only clears the flag and
                // the volume restore below does the rest; car mode never restarts from here.
                if (audioInterrupted && !Utility.isCarUiMode(this)) {
                    audioInterrupted = false;
                    if (BrandedApplication.getContext().getmPlayer() == null) {
                        try {
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(StreamService.ACTION_PLAYER_PLAY);
                            // The restart goes through startForegroundService with the PLAY
                            // action, so it runs through onStartCommand like any other play
                            // request.
                            ContextCompat.startForegroundService(this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Android Auto should raise volume
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    Log.d(LOG_TAG, "ANDROID AUTO SHOULD RAISE VOLUME");
                    BrandedApplication.getContext().getmPlayer().setVolume(1F);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Android Auto duck audio
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    Log.d(LOG_TAG, "AUDIO FOCUS LOSS DUCK");
                    Log.d(LOG_TAG, "ANDROID AUTO SHOULD LOWER VOLUME");
                    audioInterrupted = true;
                    BrandedApplication.getContext().getmPlayer().setVolume(0.05F);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(LOG_TAG, "AUDIO FOCUS LOSS");
                // Acts only while radio, not a podcast, plays; the stop goes through
                // onStartCommand with the STOP action.
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    audioInterrupted = true;
                    if (!Utility.isCarUiMode(this)) {
                        try {
                            Intent intent = new Intent(this, StreamService.class);
                            intent.setAction(StreamService.ACTION_PLAYER_STOP);
                            ContextCompat.startForegroundService(this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Android Auto lower audio
                        Log.d(LOG_TAG, "ANDROID AUTO SHOULD LOWER VOLUME");
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05F);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests now-playing data from the site, or from the station URL when isRadiopup() is true,
     * and broadcasts BROADCAST_PLAYER_ALBUM with either an artworkURL or failed extra. The
     * millisecond timestamp query makes each request URL different.
     */
    public static void downloadAlbumArtURL(String artistName, String trackName, Context context) {
        long ts = new Date().getTime();
        String baseURL = Utility.buildBaseUrl(context);
        if (Utility.isRadiopup()) {
            baseURL = StationManager.getStationUrl();
        }
        String url = baseURL + nowPlayingEndpoint + "?" + ts;

        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(context,
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Intent newIntent = new Intent(BROADCAST_PLAYER_ALBUM);
                            // The walk is widgets, now-playing, dataDetails, wo, then the track
                            // array. A missing top-level widgets key marks failure; a key missing
                            // deeper down sends the broadcast with neither extra, which the album
                            // receiver also ignores.
                            if (response.has("widgets")) {
                                JSONObject widgets = response.getJSONObject("widgets");
                                if (widgets.has("now-playing")) {
                                    JSONObject nowPlaying = widgets.getJSONObject("now-playing");
                                    if (nowPlaying.has("dataDetails")) {
                                        JSONObject dataDetails = nowPlaying.getJSONObject("dataDetails");
                                        if (dataDetails.has("wo")) {
                                            JSONObject wo = dataDetails.getJSONObject("wo");
                                            if (wo.has("track")) {
                                                JSONArray tracks = wo.getJSONArray("track");
                                                String artworkURL = "";
                                                boolean failed = true;
                                                // The first track whose names match wins and stops
                                                // the loop; tracks without song, artist and art are
                                                // skipped.
                                                for (int t = 0; t < tracks.length(); t++) {
                                                    JSONObject track = tracks.getJSONObject(t);
                                                    if (track.has("song")
                                                            && track.has("artist")
                                                            && track.has("art")) {
                                                        String trackSongName = track.getString("song");
                                                        String trackArtistName = track.getString("artist");
                                                        JSONObject trackArt = track.getJSONObject("art");

                                                        // Match now playing metadata against track metadata from endpoint
                                                        if (artistName.toLowerCase().trim().contains(trackArtistName.toLowerCase().trim())) {
                                                            if (trackName.toLowerCase().trim().contains(trackSongName.toLowerCase().trim())) {

                                                                if (trackArt.has("medium")) {
                                                                    artworkURL = trackArt.getString("medium");
                                                                }
                                                                failed = false;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                // A match without a medium art URL also counts as
                                                // failure, as does having no match.
                                                if (failed || artworkURL.isEmpty()) {
                                                    albumArtFailed(newIntent);
                                                } else {
                                                    /**
                                                     * Set album artwork
                                                     */
                                                    // Increase resolution to 360 x 360
                                                    artworkURL = artworkURL.replace("100x100", "360x360");
                                                    // For example, a URL containing '100x100' is
                                                    // requested at '360x360'; a URL without that text is
                                                    // used unchanged.
                                                    newIntent.putExtra("artworkURL", artworkURL);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                albumArtFailed(newIntent);
                            }

                            // The broadcast is limited to this app's package, matching the
                            // not-exported album receiver.
                            if (context != null) {
                                newIntent.setPackage(context.getPackageName());
                                context.sendBroadcast(newIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            // A network error sends no broadcast, so albumBitmap stays null and the fallback icons
            // remain.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Adding request to request queue
        if (context != null) {
            VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq);
        }
    }

    /**
     * Marks the intent so the album receiver skips loading.
     */
    private static void albumArtFailed(Intent intent) {
            intent.putExtra("failed", true);
    }

    /**
     * Fetches '/app-homepage/' and replaces the stored OnAir data with the first widget_onair
     * article's title and phone. Volley delivers the response on the main thread, where a default
     * Realm is opened and closed for this update.
     */
    protected void downloadOnAirInfo() {
        String url = Utility.buildBaseUrl(this) + "/app-homepage/";

        BrandedJsonObjectRequest jsonObjReq = new BrandedJsonObjectRequest(getApplicationContext(),
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Realm realm = Realm.getDefaultInstance();
                        if (realm != null) {
                            try {
                                if (response != null && response.has("requiredSections")) {
                                    JSONObject requiredSections = response.getJSONObject("requiredSections");

                                    if (requiredSections.has("widget_onair")) {
                                        JSONObject widget_onair = requiredSections.getJSONObject("widget_onair");

                                        if (widget_onair.has("articles")) {
                                            JSONArray articles = widget_onair.getJSONArray("articles");
                                            // Only the first article is stored, which keeps at
                                            // most one OnAir row for sendNotification and
                                            // updateMediaMetaData to read with first(). It is read
                                            // first, so an empty array keeps the old row.
                                            JSONObject article = articles.getJSONObject(0);

                                            // The old rows are deleted in one transaction and the
                                            // new row is created in a second one, so the table
                                            // holds at most one OnAir row once both commit.
                                            realm.beginTransaction();
                                            RealmResults<OnAir> result = realm.where(OnAir.class)
                                                    .findAll();
                                            result.deleteAllFromRealm();
                                            realm.commitTransaction();

                                            realm.beginTransaction();
                                            OnAir onAir = realm.createObject(OnAir.class);
                                            if (article.has("title")) {
                                                // Html.fromHtml turns markup and entities in the
                                                // title into plain text before it is stored.
                                                onAir.setName(Html.fromHtml(article.getString("title")).toString());
                                            }
                                            if (article.has("on_air")) {
                                                JSONObject on_air_object = article.getJSONObject("on_air");
                                                if (on_air_object.has("phone")) {
                                                    onAir.setPhone(on_air_object.getString("phone"));
                                                }
                                            }
                                            realm.commitTransaction();

                                            RealmResults<OnAir> all_results = realm.where(OnAir.class)
                                                    .findAll();

                                            // Re-queried after the commit, so the log shows the
                                            // table as stored.
                                            Log.d(LOG_TAG, "OnAir data: " + all_results);

                                            // Update the notification with latest on air data,
                                            // unless the stream was stopped meanwhile.
                                            if (BrandedApplication.getContext().isPlaying()) {
                                                sendNotification(true);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            realm.close();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the stored OnAir row stays as it was.
                VolleyLog.e("Error: ", error.getMessage());
                Log.e(LOG_TAG, "Volley error: " + error);
            }
        });

        // Adding request to request queue
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjReq);
    }

    /**
     * The ad-free label applies only when the API key string resource is non-empty, ads are hidden
     * and ad_free_with_stream is true. It then takes the value of the 'adFreeFillLabel' setting
     * when exactly one such row exists, and adFreeBreakString when there are none or several;
     * otherwise the result is commercialBreakString.
     */
    private String breakLabel()
    {
        if(!getString(R.string.revenuecat_api_key).isEmpty() && BrandedApplication.getContext().isAdsHidden()) {
            if(getResources().getBoolean(R.bool.ad_free_with_stream)) {
                // Load the ad-free label setting
                Realm realm = Realm.getDefaultInstance();
                // try/finally closes the Realm on both return paths and if the query throws.
                try {
                    RealmResults<Setting> results = realm.where(Setting.class).equalTo("settingName", "adFreeFillLabel").findAll();
                    if (results.size() == 1) {
                        Setting setting = results.first();
                        return setting.getSettingValue();
                    } else {
                        return adFreeBreakString;
                    }
                } finally {
                    realm.close();
                }
            }
        }

        return commercialBreakString;
    }

    /**
     * Outside isRadiopup() mode, returns the HTML-decoded artist in upper case, for example 'Foo
     * &amp; Bar' becomes 'FOO & BAR'; in that mode, returns the recent station's tagline, or an
     * empty string when there is no station.
     */
    public static String getFormattedArtist() {
        if (!Utility.isRadiopup()) {
            return Html.fromHtml(artistName).toString().toUpperCase();
        } else {
            Station station = StationManager.getRecentStation();
            if (station != null) {
                return station.getStationTagline();
            }
        }

        return "";
    }

    /**
     * In isRadiopup() mode, joins the raw fields without decoding; with both fields empty the
     * result is ' - '.
     */
    public static String getFormattedTrack() {
        if (!Utility.isRadiopup()) {
            return Html.fromHtml(trackName).toString();
        } else {
            return artistName + " - " + trackName;
        }
    }

    /**
     * Releases everything the service owns: the shared player, the Wi-Fi lock, the headphone
     * receiver, audio focus, the notification, the media session and the album receiver.
     */
    @Override
    public void onDestroy() {

        Log.d(LOG_TAG,"SERVICE STOPPED");

        // Release the player so it does not outlive the service
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }
        // The Wi-Fi lock, the headphone receiver and the audio focus go with the service.
        releaseWifiLock();
        try {
            unregisterReceiver(noisyAudioStreamReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: nothing played since the last stop
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        // true removes the notification, unlike stopForeground(false) in releasePlayer, so nothing
        // is left posted once the service is gone.
        stopForeground(true);

        // Release media session
        if (mSession != null) {
            mSession.release();
        }

        // Unregister broadcast receiver
        if (playerAlbumReceiver != null) {
            // Balances the registration made in onCreate.
            unregisterReceiver(playerAlbumReceiver);
        }
    }
}
