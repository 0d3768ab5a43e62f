package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarotor.branded.helper.AlarmHelper;

/**
 * Rebuilds the wake-up alarms after a reboot, which clears AlarmManager, and on the weekly rebuild
 * AlarmHelper schedules.
 */
public class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || AlarmHelper.RECREATE_ALARMS_INTENT_ACTION.equals(intent.getAction())) {
            AlarmHelper.updateAlarmIntents(context, false);
        }
    }
}
