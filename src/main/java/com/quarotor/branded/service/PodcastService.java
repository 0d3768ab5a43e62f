/*
 * Runs podcast playback as a foreground service driven by play and stop intent actions. play reads
 * the selected podcast from the application object and stops a live stream that is playing. After
 * a delay it releases any old player, builds a new ExoPlayer, stores it on the application and
 * shows a media notification. stop stops and releases that stored player and redraws the
 * notification in its stopped form. Because the player and the playing flags live on the
 * application object, anything else reading them sees the podcast's state.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Foreground service that plays the selected podcast in the application's one player, with a media
 * notification whose action stops or plays it again.
 */
public class PodcastService extends Service {
    /**
     * A fixed id, so every startForeground call replaces the same notification rather than adding
     * another.
     */
    public static final int NOTIFICATION_ID = 999998;

    /**
     * "show - title", or the title alone when there is no show.
     */
    public static String getPodcastFormattedTitle(String show, String title) {
        // Example: show "News" with title "Ep 3" gives "News - Ep 3", while show null or "" gives
        // "Ep 3". A null title is concatenated as the text null.
        if (show == null || show.isEmpty()) {
            return title;
        }
        return show + " - " + title;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Any other action changes nothing. START_NOT_STICKY keeps the system from recreating the
        // service after it is killed.
        if (StreamService.ACTION_PLAYER_PLAY.equals(action)) {
            play();
        } else if (StreamService.ACTION_PLAYER_STOP.equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * With no podcast selected nothing happens. A playing live stream is asked to stop first and
     * given a second to shut down, as StreamService does for a podcast.
     */
    protected synchronized void play() {
        BrandedApplication app = BrandedApplication.getContext();
        GenericPodcast podcast = app.getSelectedPodcast();
        if (podcast == null) {
            return;
        }
        // The 1000 ms delay gives StreamService's stop time to run before the new player is built.
        // When nothing is playing, or a podcast is already playing, the player is replaced at
        // once.
        int startDelay = 0;
        if (app.isPlaying() && !app.isPodcastPlaying()) {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction(StreamService.ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(this, intent);
            startDelay = 1000;
        }
        // The flags are set before the delayed block, so callers see a podcast as playing during
        // the delay.
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCAST);
        app.setPodcastPlaying(true);
        // The synchronized lock covers only the scheduling. This block runs later on the calling
        // thread's looper, outside the lock.
        new Handler().postDelayed(() -> {
            // Releasing first keeps a single ExoPlayer alive; playing the same podcast again
            // restarts it from the beginning.
            releasePlayer();
            ExoPlayer player = new ExoPlayer.Builder(this).build();
            // Stored on the application so that stop and releasePlayer can find it.
            app.setmPlayer(player);
            player.setMediaItem(MediaItem.fromUri(podcast.getAudioUrl()));
            player.prepare();
            player.setPlayWhenReady(true);
            // startForeground runs inside sendNotification, so it must follow the
            // foreground-service start within Android's time limit. The 1000 ms delay stays well
            // inside that limit.
            sendNotification(podcast, true);
        }, startDelay);
    }

    protected synchronized void stop() {
        BrandedApplication app = BrandedApplication.getContext();
        if (app.getmPlayer() != null) {
            app.getmPlayer().stop();
        }
        // Release after stop frees the player and clears the application's slot. A second stop
        // finds null and leaves the slot alone.
        releasePlayer();
        app.setPodcastPlaying(false);
        // sendNotification redraws the notification in its play form and calls startForeground
        // again. The stopForeground(false) after it leaves that notification shown while the
        // service leaves the foreground.
        if (app.getSelectedPodcast() != null) {
            sendNotification(app.getSelectedPodcast(), false);
        }
        stopForeground(false);
    }

    private void releasePlayer() {
        BrandedApplication app = BrandedApplication.getContext();
        if (app.getmPlayer() != null) {
            app.getmPlayer().release();
            app.setmPlayer(null);
        }
    }

    private void sendNotification(GenericPodcast podcast, boolean isPlaying) {
        Intent actionIntent = new Intent(this, NotificationPodcastPlayerBroadcastReceiver.class);
        // The action differs by state, and PendingIntent matching includes the action, so the play
        // and stop intents stay separate even though both use request code 0.
        actionIntent.setAction(isPlaying ? StreamService.BROADCAST_PLAYER_STOP : StreamService.BROADCAST_PLAYER_PLAY);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setOngoing(isPlaying) lets the user swipe the notification away only while stopped. The
        // compact view shows action 0, which is the single play or stop button.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.stream_notification_channel_id))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getPodcastFormattedTitle(podcast.getShow(), podcast.getTitle()))
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0))
                .setShowWhen(false)
                .setOngoing(isPlaying)
                .addAction(isPlaying ? R.drawable.notification_pause : R.drawable.notification_play,
                        getString(isPlaying ? R.string.stop : R.string.play), actionPendingIntent);
        // Android Q and later take the media-playback service type; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }
}
