package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.service.StreamService;

/**
 * Delivered by AlarmManager when a wake-up alarm's time comes (extra "alarmId"): wakes the user with
 * the live stream.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, StreamService.class);
        serviceIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
