/*
 * Exposes playback to media browser clients through a MediaSessionCompat and a browse tree with
 * one item. onCreate builds and activates the session. Its callbacks turn play, play-from-id,
 * pause and stop into intents sent to this same service class, and subclasses report state back
 * through toggleMediaPlaybackState. Browsing the root returns a single playable live-stream item
 * titled with the app name.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.R;

import java.util.Collections;
import java.util.List;

/**
 * The media browser service that Android Auto and the lock screen talk to: its media session turns
 * their play, pause and stop into actions of this service, and it offers one playable item, the
 * live stream.
 */
public abstract class AndroidAutoService extends MediaBrowserServiceCompat {
    private static final String MEDIA_ROOT_ID = "root";
    private static final String LIVE_STREAM_ID = "live_stream";

    /**
     * Protected so that subclasses can update the session; it is null until onCreate runs.
     */
    protected MediaSessionCompat mSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "StreamService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                sendAction(StreamService.ACTION_PLAYER_PLAY);
            }

            // The media id is ignored because the tree has only one item, so every request plays
            // the live stream.
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                sendAction(StreamService.ACTION_PLAYER_PLAY);
            }

            // Pause sends the same stop action as onStop.
            @Override
            public void onPause() {
                sendAction(StreamService.ACTION_PLAYER_STOP);
            }

            @Override
            public void onStop() {
                sendAction(StreamService.ACTION_PLAYER_STOP);
            }
        });
        // Browser clients can connect to the session only after setSessionToken has been called
        // with its token.
        mSession.setActive(true);
        setSessionToken(mSession.getSessionToken());
    }

    private void sendAction(String action) {
        // getClass() resolves to the concrete subclass that is actually running, so the action
        // comes back to this same service.
        Intent intent = new Intent(this, getClass());
        intent.setAction(action);
        // startForegroundService obliges the receiving service to call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    protected void toggleMediaPlaybackState(boolean playing) {
        // Play, pause and stop are always offered. The position is reported as unknown and the
        // speed as 1, as suits a live stream, and any state that is not playing is shown as
        // paused.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Only the root has children, so the tree is one level deep and any other parent id gets
        // an empty list.
        if (!MEDIA_ROOT_ID.equals(parentId)) {
            result.sendResult(Collections.emptyList());
            return;
        }
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(LIVE_STREAM_ID)
                .setTitle(getString(R.string.app_name))
                .build();
        result.sendResult(Collections.singletonList(
                new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)));
    }
}
