/*
 * Handles the lock-screen play and stop buttons of the podcast player. Both actions act only when
 * the application object holds a selected podcast; otherwise the broadcast is ignored. Stop and
 * play are sent as actions to PodcastService, started as a foreground service, and each one logs
 * two analytics events for the selected podcast. These action strings are the same ones the stream
 * player receiver reacts to.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.loudwire.BROADCAST_PLAYER_STOP")) {
            // Without a selected podcast there is nothing to pause or log, so the stop button does
            // nothing.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.loudwire.ACTION_PLAYER_STOP");
                // From API 26, PodcastService must call startForeground soon after this start.
                ContextCompat.startForegroundService(context, serviceIntent);
                // A stop is logged twice: once as a "pause" podcast event, and once as AUDIO_PAUSE
                // with source "lock screen".
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.loudwire.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.quarotor.loudwire.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);
                // A play is logged the same way, as a "play" podcast event and as AUDIO_PLAYBACK
                // with source "lock screen".
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
