/*
 * Runs one sleep timer and rebuilds all scheduled alarm broadcasts from the Realm database.
 * getInstance keeps a single shared instance and records the latest context, which the timer's
 * finish handler uses to send stop actions to the stream and podcast services. updateAlarmIntents
 * cancels the pending intent behind every stored AlarmDate and deletes those records. It then
 * schedules one broadcast per repeat day of each enabled Alarm and stores a new AlarmDate for
 * each, so the next call can cancel it. It ends with intentForRecreatingAlarmsForDST, which
 * replaces a weekly Sunday-morning broadcast to AlarmBootReceiver; that broadcast's trigger time
 * is kept in shared preferences for the same cancel-then-reschedule step.
 */
package com.quarotor.branded.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmDate;
import com.quarotor.branded.model.SleepTimerInterface;
import com.quarotor.branded.receiver.AlarmBootReceiver;
import com.quarotor.branded.receiver.AlarmReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AlarmHelper {

    /**
     * Created on the first getInstance call and reused afterwards, so the sleep timer state below
     * is shared by every caller.
     */
    private static AlarmHelper mInstance = null;
    private CountDownTimer sleepTimer = null;
    private int sleepTimerDuration = 0;
    /**
     * Seconds remaining, lowered by one on each tick; sleepTimerDuration holds the starting value.
     */
    private int sleepTimerTimeLeft = 0;
    /**
     * Optional listener told of each tick and of the end; it may be left null, and every use
     * checks for that.
     */
    public SleepTimerInterface sleepTimerInterface = null;

    public static final String RECREATE_ALARMS_INTENT_ACTION = "RECREATE_ALARMS_INTENT_ACTION";
    private static final String RECREATE_ALARMS_PREFS_KEY = "RECREATE_ALARMS_PREFS_KEY";
    /**
     * Each index matches a Calendar day constant: Sunday is 1 like Calendar.SUNDAY and Saturday is
     * 7 like Calendar.SATURDAY, while None at 0 marks a one-time alarm.
     */
    private static final String[] repeatValues = { "None", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    /**
     * Overwritten by every getInstance call, so the stop intents sent when the timer ends use the
     * context of the most recent caller.
     */
    private static Context activityContext;

    public static AlarmHelper getInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new AlarmHelper();
        }
        activityContext = context;
        return mInstance;
    }

    //Sleep Timer Methods
    public void startSleepTimer(int minutes) {
        stopSleepTimer(); //Stop existing timer before starting a new one.

        // Minutes become seconds: 15 minutes gives 900 seconds and a 900000 ms countdown that
        // ticks every 1000 ms.
        sleepTimerDuration = minutes * 60;
        sleepTimerTimeLeft = sleepTimerDuration;

        sleepTimer = new CountDownTimer(sleepTimerDuration * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sleepTimerTimeLeft--;
                if (sleepTimerInterface != null) {
                    sleepTimerInterface.sleepTimerTicked(sleepTimerTimeLeft);
                }
                System.out.println("SLEEP TIMER: "+sleepTimerTimeLeft+" seconds remaining...");
            }

            @Override
            public void onFinish() {
                if (sleepTimerInterface != null) {
                    sleepTimerInterface.sleepTimerEnded();
                }
                // Both stop calls run before stopSleepTimer clears sleepTimer, after which
                // isSleepTimerRunning reports false.
                stopListenLive();
                stopPodcasts();
                stopSleepTimer();
            }
        }.start();
    }

    /**
     * Does nothing when no timer exists; nulling the field after cancel is what
     * isSleepTimerRunning checks.
     */
    public void stopSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
    }

    public boolean isSleepTimerRunning() {
        return sleepTimer != null;
    }

    private void stopListenLive() {
        // Sends the stop action only while the application reports playback, so an idle player
        // gets no foreground service start.
        if (BrandedApplication.getContext().isPlaying()) {
            Intent stopIntent = new Intent(activityContext, StreamService.class);
            stopIntent.setAction("com.quarotor.loudwire.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(activityContext, stopIntent);
        }
    }

    private void stopPodcasts() {
        // Requires both playback and podcast playback, so live streaming alone never reaches the
        // podcast service.
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent stopIntent = new Intent(activityContext, PodcastService.class);
            stopIntent.setAction("com.quarotor.loudwire.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(activityContext, stopIntent);
        }
    }

    //Alarm Intent Methods
    public static void updateAlarmIntents(Context context, boolean showConfirmation) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); //get the alarm manager...
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class); //create a var of the boot broadcast receiver class..
        PackageManager pm = context.getPackageManager(); //Get our Packagemanager class
        // Enables the boot receiver; DONT_KILL_APP keeps the running process alive while the
        // component state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); //Enable the component without killing the app.

        Intent alarmIntent; //Store the intents we're using on the alarms here
        PendingIntent pendingAlarmIntent;

        Realm realm = Realm.getDefaultInstance();

        RealmResults<AlarmDate> alarmDates = realm.where(AlarmDate.class).findAll(); //Pull up all the alarm date/times..
        for (int i=0; i<alarmDates.size(); i++) {
            AlarmDate alarmDate = alarmDates.get(i);
            // The intent is rebuilt to match the one used when scheduling. PendingIntent matching
            // compares the request code and the intent's filter fields, not its extras, so the
            // alarm id also goes in the data: alarms at the same moment keep their own entries.
            alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.setData(Uri.parse("alarm:" + alarmDate.getAlarmId()));
            alarmIntent.putExtra("alarmId", alarmDate.getAlarmId());

            //cancel any existing intents...
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // The request code is the stored trigger time in seconds, the value used when it
                // was scheduled (90500 ms gives 90); with the matching intent this finds the
                // earlier PendingIntent so cancel removes it.
                pendingAlarmIntent = PendingIntent.getBroadcast(context, (int) (alarmDate.getTime().getTime() / 1000L), alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingAlarmIntent = PendingIntent.getBroadcast(context, (int) (alarmDate.getTime().getTime() / 1000L), alarmIntent, 0);
            }

            if (alarmManager != null) {
                alarmManager.cancel(pendingAlarmIntent);
            }
        }

        //Delete all the current alarms in Realm...
        realm.beginTransaction();
        // Records are deleted only after every one has had its broadcast cancelled, because their
        // times are needed to rebuild the request codes.
        RealmResults results = realm.where(AlarmDate.class).findAll();
        results.deleteAllFromRealm();
        realm.commitTransaction();

        RealmResults<Alarm> alarms = realm.where(Alarm.class).findAll(); //Fetch all the alarms here..
        for (int i=0; i<alarms.size(); i++) {
            Alarm alarm = alarms.get(i);
            //Run a couple checks to correct days with an hour of '-1'...
            if (alarm != null) {
                // A stored hour takes precedence and is written into time; with -1 the hour is
                // instead read from time, so afterwards both agree. Each write has its own
                // transaction, as Realm requires for changes to managed objects.
                if (alarm.getHour() != -1) {
                    Calendar fixCal = Calendar.getInstance();
                    fixCal.setTime(alarm.getTime());
                    fixCal.set(Calendar.HOUR_OF_DAY, alarm.getHour());

                    realm.beginTransaction();
                    alarm.setTime(fixCal.getTime());
                    realm.commitTransaction();
                } else {
                    Calendar fixCal = Calendar.getInstance();
                    fixCal.setTime(alarm.getTime());

                    realm.beginTransaction();
                    alarm.setHour(fixCal.get(Calendar.HOUR_OF_DAY));
                    realm.commitTransaction();
                }
            }

            // Disabled alarms keep their Alarm record but get no AlarmDate and no broadcast, so
            // the cancel pass above has already switched them off.
            if (alarm.isEnabled()) {
                alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.setData(Uri.parse("alarm:" + alarm.getId()));

                // repeatDays is comma-separated, such as Monday,Friday, giving one AlarmDate and
                // one scheduled broadcast per entry.
                List<String> repeatDays = new ArrayList<>(Arrays.asList(alarm.getRepeatDays().split(",")));
                for (int j=0; j<repeatDays.size(); j++) {
                    // Each day's AlarmDate is created and filled in one transaction, committed
                    // after the branch below.
                    realm.beginTransaction();
                    AlarmDate alarmDate = realm.createObject(AlarmDate.class);

                    String day = repeatDays.get(j);
                    // newCal starts at the current moment; only hour and minute come from the
                    // alarm, and seconds are zeroed.
                    Calendar newCal = Calendar.getInstance();
                    Calendar oldCal = Calendar.getInstance();
                    oldCal.setTime(alarm.getTime());
                    if (day.equals("None")) {
                        newCal.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
                        newCal.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));
                        newCal.set(Calendar.SECOND, 0);

                        // At 14:00 an alarm for 09:30 gives today 09:30, which is not after now,
                        // so it moves to tomorrow 09:30; an exact match to the current moment also
                        // moves because of <=.
                        if (newCal.compareTo(Calendar.getInstance()) <= 0) {
                            //alarm was to run earlier today, so setting it to tomorrow...
                            newCal.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        System.out.println("ONE TIME ALARM CALENDAR: "+newCal.getTime());

                        // Every entry of one alarm carries the same intent data and extra, so the
                        // PendingIntents are kept apart only by the request code, the trigger time
                        // in seconds.
                        alarmIntent.putExtra("alarmId", alarm.getId());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            pendingAlarmIntent = PendingIntent.getBroadcast(context, (int) (newCal.getTimeInMillis() / 1000L), alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingAlarmIntent = PendingIntent.getBroadcast(context, (int) (newCal.getTimeInMillis() / 1000L), alarmIntent, 0);
                        }

                        alarmDate.setAlarmId(alarm.getId());
                        alarmDate.setTime(newCal.getTime());
                        alarmDate.setRepeating(false);

                        if (alarmManager != null) {
                            // A one-shot set: the broadcast fires once, matching the AlarmDate
                            // stored with repeating false.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, newCal.getTimeInMillis(), pendingAlarmIntent);
                        }
                    } else {
                        //set the schedule to the next occurence of the day of week in repeat days...
                        newCal.set(Calendar.DAY_OF_WEEK, Arrays.asList(repeatValues).indexOf(day));
                        newCal.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
                        newCal.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));
                        newCal.set(Calendar.SECOND, 0);

                        // On Wednesday at 10:00, a Monday 08:00 entry lands on a Monday already
                        // past in a Sunday-first week, so one week is added.
                        if (newCal.compareTo(Calendar.getInstance()) <= 0) {
                            System.out.println("TIME PASSED SO SETTING TO FOLLOWING WEEK");
                            newCal.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        System.out.println("REPEATING ALARM CALENDAR: "+newCal.getTime());
                        alarmIntent.putExtra("alarmId", alarm.getId());
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            pendingAlarmIntent = PendingIntent.getBroadcast(context, (int) (newCal.getTimeInMillis() / 1000L), alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            pendingAlarmIntent = PendingIntent.getBroadcast(context, (int) (newCal.getTimeInMillis() / 1000L), alarmIntent, 0);
                        }

                        alarmDate.setAlarmId(alarm.getId());
                        alarmDate.setTime(newCal.getTime());
                        alarmDate.setRepeating(true);

                        if (alarmManager != null) {
                            // Repeats every INTERVAL_DAY * 7 ms, one week, from the first trigger.
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, newCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingAlarmIntent);
                        }
                    }
                    realm.commitTransaction();
                }
            }
        }

        // The OK handler casts context to MainActivity, so showConfirmation may be true only when
        // context is that activity.
        if (showConfirmation) {
            new AlertDialog.Builder(context)
                .setTitle("Success")
                .setMessage(context.getResources().getString(R.string.alarm_confirmation_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ((MainActivity)context).onBackPressed();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
        }

        System.out.println("SAVED ALARM INTENTS: "+realm.where(AlarmDate.class).findAll());
        realm.close();
        // Every rebuild ends by rescheduling the weekly recreate broadcast, after the Realm
        // instance opened above is closed.
        intentForRecreatingAlarmsForDST(context);
    }

    /**
     * The next free Alarm id is the largest stored id plus one, so 4 gives 5; with no alarms max
     * returns null and the result is 0, as it also is when ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static int getNextKey() {
        int id;
        try {
            Realm realm = Realm.getDefaultInstance();
            Number num = realm.where(Alarm.class).max("id");
            realm.close();
            if (num == null) {
                id = 0;
            } else {
                id = num.intValue() + 1;
            }
        }catch(ArrayIndexOutOfBoundsException exception) {
            id =0;
        }
        return id;
    }

    public static void intentForRecreatingAlarmsForDST(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); //get the alarm manager...
        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        Intent recreateAlarms;
        PendingIntent recreateAlarmsPendingIntent;

        recreateAlarms = new Intent(context, AlarmBootReceiver.class);

        if (alarmManager != null) {
            // The stored value is the first trigger time of the broadcast scheduled last time;
            // dividing it by 1000 rebuilds that request code, and with the same receiver and
            // action the PendingIntent matches and is cancelled.
            if (prefs.contains(RECREATE_ALARMS_PREFS_KEY)) {
                recreateAlarms.setAction(RECREATE_ALARMS_INTENT_ACTION);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    recreateAlarmsPendingIntent = PendingIntent.getBroadcast(context, (int) (prefs.getLong(RECREATE_ALARMS_PREFS_KEY, 0L) / 1000L), recreateAlarms, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    recreateAlarmsPendingIntent = PendingIntent.getBroadcast(context, (int) (prefs.getLong(RECREATE_ALARMS_PREFS_KEY, 0L) / 1000L), recreateAlarms, 0);
                }
                alarmManager.cancel(recreateAlarmsPendingIntent);
            }

            //Creates a new repeating intent every Sunday at 4:30AM..
            recreateAlarms.setAction(RECREATE_ALARMS_INTENT_ACTION);
            Calendar rebuildAlarmCal = Calendar.getInstance();
            rebuildAlarmCal.setTimeInMillis(System.currentTimeMillis());
            // The first trigger is Sunday 04:30:00 of the current week, or of the next week if that
            // time has passed.
            rebuildAlarmCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            rebuildAlarmCal.set(Calendar.HOUR_OF_DAY, 4);
            rebuildAlarmCal.set(Calendar.MINUTE, 30);
            rebuildAlarmCal.set(Calendar.SECOND, 0);

            // When this week's Sunday 04:30 is at or before now, the first trigger moves one week
            // on; which Sunday counts as this week's depends on the default locale's first day of
            // week.
            if (rebuildAlarmCal.compareTo(Calendar.getInstance()) <= 0) {
                //Check to make sure we're not setting it in the past.
                System.out.println("TIME PASSED SO SETTING TO FOLLOWING WEEK");
                rebuildAlarmCal.add(Calendar.WEEK_OF_YEAR, 1);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                recreateAlarmsPendingIntent = PendingIntent.getBroadcast(context, (int) (rebuildAlarmCal.getTimeInMillis() / 1000L), recreateAlarms, PendingIntent.FLAG_IMMUTABLE);
            } else {
                recreateAlarmsPendingIntent = PendingIntent.getBroadcast(context, (int) (rebuildAlarmCal.getTimeInMillis() / 1000L), recreateAlarms, 0);
            }

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, rebuildAlarmCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, recreateAlarmsPendingIntent);

            //Add the date this expires to Shared Prefs...
            SharedPreferences.Editor editor = prefs.edit();
            // Saves the first trigger time so the next call can rebuild the request code and
            // cancel this broadcast before scheduling another.
            editor.putLong(RECREATE_ALARMS_PREFS_KEY, rebuildAlarmCal.getTime().getTime());
            editor.apply();
        }
    }


}
