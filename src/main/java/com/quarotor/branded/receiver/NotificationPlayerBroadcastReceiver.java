/*
 * Handles the lock-screen play and stop buttons of the stream player. Each button's broadcast is
 * turned into a matching action for StreamService, which is started as a foreground service, and a
 * Firebase player event is logged with source "lock screen". Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.loudwire.BROADCAST_PLAYER_STOP")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.loudwire.ACTION_PLAYER_STOP");
            // From API 26, startForegroundService requires StreamService to call startForeground
            // soon after it starts.
            ContextCompat.startForegroundService(context, serviceIntent);
            // A stop from the lock screen is logged as "pause".
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.loudwire.BROADCAST_PLAYER_PLAY")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.quarotor.loudwire.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, serviceIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
