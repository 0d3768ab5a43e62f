/*
 * Drives AlarmHelper on the shadow AlarmManager: the sleep timer through the home screen's button
 * and text, stored Alarm rows turned into scheduled entries, the confirmation dialog, the weekly
 * rebuild entry with its boot and rebuild receivers, and a fired alarm starting the stream. Every
 * test starts from an empty Realm. Wake-up entries are told apart from the rebuild entry by the
 * action of their saved intent: null for wake-ups, RECREATE_ALARMS_INTENT_ACTION for the rebuild.
 */
package com.quarotor.branded.helper;

import static com.quarotor.branded.TestSupport.appPrefs;
import static com.quarotor.branded.TestSupport.clearRealm;
import static com.quarotor.branded.TestSupport.store;
import static com.quarotor.branded.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Alarm;
import com.quarotor.branded.model.AlarmDate;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** The sleep timer and the wake-up alarms, through AlarmHelper, its receivers and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHelperTest {
    /**
     * Seven days in milliseconds, the interval expected for repeating alarms and the rebuild
     * entry.
     */
    private static final long WEEK = AlarmManager.INTERVAL_DAY * 7;
    private BrandedApplication app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = BrandedApplication.getContext();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clears every Realm type, so alarm IDs and AlarmDate rows do not carry over from other
        // tests.
        clearRealm();
    }

    /**
     * Wake-up entries carry intents without an action, which separates them from the rebuild
     * entry.
     */
    private List<ScheduledAlarm> wakeUps() {
        return shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getAction() == null).collect(Collectors.toList());
    }

    /**
     * Fails unless exactly one rebuild entry is scheduled, so repeated scheduling must replace
     * rather than add.
     */
    private ScheduledAlarm rebuild() {
        List<ScheduledAlarm> rebuilds = shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(a -> AlarmHelper.RECREATE_ALARMS_INTENT_ACTION.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .collect(Collectors.toList());
        assertEquals(1, rebuilds.size());
        return rebuilds.get(0);
    }

    /**
     * Only hour and minute are set; seconds and milliseconds keep the current clock's values.
     */
    private static Calendar at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    /**
     * Passes when trigger lies after now and no more than within ahead, at the given hour and
     * minute. A dayOfWeek of 0 skips the weekday check, which one-time alarms use.
     */
    private static void assertNextAt(long trigger, int dayOfWeek, int hour, int minute, long within) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.setTimeInMillis(trigger);
        assertTrue(trigger > now && trigger - now <= within);
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
        if (dayOfWeek != 0) {
            assertEquals(dayOfWeek, calendar.get(Calendar.DAY_OF_WEEK));
        }
    }

    @Test
    public void sleepTimerCountsDownOnScreenAndStopsPlayback() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = screen.get();
        TextView timeLeft = home.findViewById(R.id.sleep_timer_text);
        // A real ExoPlayer set to play, plus the podcast flag, lets the timer's end stop both
        // stream and podcast.
        ExoPlayer player = new ExoPlayer.Builder(app).build();
        player.setPlayWhenReady(true);
        app.setmPlayer(player);
        app.setPodcastPlaying(true);

        // The first click starts the timer; the text shows 14:59 once the first tick has run.
        home.findViewById(R.id.sleep_timer_button).performClick();
        assertTrue(AlarmHelper.getInstance(home).isSleepTimerRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("14:59", timeLeft.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("14:58", timeLeft.getText().toString());

        // Idling past fifteen minutes lets the countdown end; services are then started in order,
        // the stream stop first and the podcast service second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(app.getString(R.string.sleep_timer_off), timeLeft.getText().toString());
        assertFalse(AlarmHelper.getInstance(home).isSleepTimerRunning());
        Intent stopStream = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), stopStream.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_STOP, stopStream.getAction());
        Intent stopPodcast = shadowOf(app).getNextStartedService();
        assertEquals(PodcastService.class.getName(), stopPodcast.getComponent().getClassName());

        // Stopped early, the timer never ends.
        home.findViewById(R.id.sleep_timer_button).performClick();
        // A second click cancels the timer, so no stop services are started even after sixteen
        // minutes.
        home.findViewById(R.id.sleep_timer_button).performClick();
        assertFalse(AlarmHelper.getInstance(home).isSleepTimerRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertNull(shadowOf(app).getNextStartedService());

        // Ended while the screen was away, the line reads off on return.
        home.findViewById(R.id.sleep_timer_button).performClick();
        // While paused the text is not refreshed and stays at 15:00; resuming re-reads the timer
        // state and shows it as off.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals("15:00", timeLeft.getText().toString());
        screen.resume();
        assertEquals(app.getString(R.string.sleep_timer_off), timeLeft.getText().toString());
        // The application object outlives the test, so the player and podcast flag are reset here.
        player.release();
        app.setmPlayer(null);
        app.setPodcastPlaying(false);
    }

    @Test
    public void alarmsBecomeAlarmManagerEntriesAndRebuildCleanly() {
        // Next key is one past the highest stored ID: empty gives 0, and IDs 0, 4 and 2 give 5.
        assertEquals(0, AlarmHelper.getNextKey());
        Calendar oneTime = at(6, 45);
        store(Alarm.class, a -> { a.setId(0); a.setHour(6); a.setTime(oneTime.getTime()); a.setEnabled(true); a.setRepeatDays("None"); });
        // An hour of -1 is replaced from the alarm's time, as the check below shows (hour becomes
        // 7 after updating).
        store(Alarm.class, a -> { a.setId(4); a.setHour(-1); a.setTime(at(7, 15).getTime()); a.setEnabled(true); a.setRepeatDays("Monday,Friday"); });
        // The disabled alarm yields no entry.
        store(Alarm.class, a -> { a.setId(2); a.setHour(8); a.setTime(at(8, 0).getTime()); a.setEnabled(false); a.setRepeatDays("None"); });
        assertEquals(5, AlarmHelper.getNextKey());

        // Running the update twice still leaves three entries and three AlarmDate rows, so it
        // replaces earlier ones instead of adding.
        AlarmHelper.updateAlarmIntents(app, false);
        AlarmHelper.updateAlarmIntents(app, false);

        // Three entries: one for the one-time alarm and one for each of Monday and Friday.
        List<ScheduledAlarm> wakeUps = wakeUps();
        assertEquals(3, wakeUps.size());
        assertEquals(3, Realm.getDefaultInstance().where(AlarmDate.class).findAll().size());
        assertEquals(7, Realm.getDefaultInstance().where(Alarm.class).findAll().get(1).getHour());
        for (ScheduledAlarm alarm : wakeUps) {
            int alarmId = shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmId", -1);
            if (alarmId == 0) {
                // The one-time alarm does not repeat and fires within the next day at 6:45.
                assertEquals(0, alarm.interval);
                assertNextAt(alarm.triggerAtTime, 0, 6, 45, AlarmManager.INTERVAL_DAY);
            } else {
                assertEquals(4, alarmId);
                assertEquals(WEEK, alarm.interval);
                Calendar trigger = Calendar.getInstance();
                trigger.setTimeInMillis(alarm.triggerAtTime);
                // Each repeating entry is checked against whichever of its two days it landed on,
                // firing weekly at 7:15.
                int day = trigger.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? Calendar.MONDAY : Calendar.FRIDAY;
                assertNextAt(alarm.triggerAtTime, day, 7, 15, WEEK);
            }
        }
    }

    @Test
    public void confirmationDialogClosesTheScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passing true shows a confirmation dialog; its positive button closes the calling
        // activity.
        AlarmHelper.updateAlarmIntents(home, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.alarm_confirmation_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void weeklyRebuildIsScheduledAndRebuildsAlarms() {
        // Called twice, yet rebuild() finds a single entry.
        AlarmHelper.intentForRecreatingAlarmsForDST(app);
        AlarmHelper.intentForRecreatingAlarmsForDST(app);
        ScheduledAlarm weekly = rebuild();
        assertEquals(WEEK, weekly.interval);
        // The rebuild runs weekly on Sunday at 4:30, and its trigger time is saved under
        // RECREATE_ALARMS_PREFS_KEY.
        assertNextAt(weekly.triggerAtTime, Calendar.SUNDAY, 4, 30, WEEK);
        assertEquals(weekly.triggerAtTime, appPrefs().getLong("RECREATE_ALARMS_PREFS_KEY", 0));

        AlarmHelper.updateAlarmIntents(app, false);
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, AlarmHelper.RECREATE_ALARMS_INTENT_ACTION};
        // Each loop stores one more alarm (9:00, then 10:00) and sends one broadcast, first boot
        // completed and then the rebuild action. Each broadcast must rebuild from Realm, giving
        // one wake-up, then two.
        for (int i = 0; i < actions.length; i++) {
            int hour = 9 + i;
            store(Alarm.class, a -> { a.setId(hour); a.setHour(hour); a.setTime(at(hour, 0).getTime()); a.setEnabled(true); a.setRepeatDays("None"); });
            app.sendBroadcast(new Intent(actions[i]).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i + 1, wakeUps().size());
        }
    }

    @Test
    public void firedAlarmStartsTheLiveStream() throws Exception {
        store(Alarm.class, a -> { a.setId(3); a.setHour(5); a.setTime(at(5, 0).getTime()); a.setEnabled(true); a.setRepeatDays("None"); });
        AlarmHelper.updateAlarmIntents(app, false);
        // Sending the pending intent simulates the alarm going off.
        wakeUps().get(0).operation.send();
        // The stream start is polled for rather than checked after one idle, so it may arrive
        // after background work.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_PLAY, play.getAction());
    }
}
