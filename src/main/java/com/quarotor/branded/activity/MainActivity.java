/*
 * Drives the live stream and the sleep timer. The play button sends StreamService a play or stop
 * action. StreamService's meta and state broadcasts reach the receiver while the screen is
 * resumed, and each refreshes the text and the button. AlarmHelper's single instance runs the
 * timer and reports ticks and the end to whichever screen is its sleepTimerInterface. This screen
 * claims that role in onResume and gives it up in onPause.
 */
package com.quarotor.branded.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.AlarmHelper;
import com.quarotor.branded.model.SleepTimerInterface;
import com.quarotor.branded.service.StreamService;

import java.util.Locale;

/**
 * The home screen: plays or stops the live stream, shows what is playing, and runs the sleep timer.
 */
public class MainActivity extends AppCompatActivity implements SleepTimerInterface {
    /**
     * Fifteen minutes is 900 seconds, shown at once as "15:00".
     */
    private static final int SLEEP_TIMER_MINUTES = 15;

    private TextView nowPlayingText;
    private Button playButton;
    private TextView sleepTimerText;

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        nowPlayingText = findViewById(R.id.now_playing);
        playButton = findViewById(R.id.play_button);
        sleepTimerText = findViewById(R.id.sleep_timer_text);

        playButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, StreamService.class);
            // While a podcast plays, isStreamPlaying is false, so the button sends play.
            intent.setAction(isStreamPlaying() ? StreamService.ACTION_PLAYER_STOP : StreamService.ACTION_PLAYER_PLAY);
            ContextCompat.startForegroundService(this, intent);
        });

        findViewById(R.id.sleep_timer_button).setOnClickListener(v -> {
            AlarmHelper alarmHelper = AlarmHelper.getInstance(this);
            if (alarmHelper.isSleepTimerRunning()) {
                alarmHelper.stopSleepTimer();
                // Sets the text right away instead of waiting for AlarmHelper's next report.
                sleepTimerEnded();
            } else {
                alarmHelper.startSleepTimer(SLEEP_TIMER_MINUTES);
                sleepTimerTicked(SLEEP_TIMER_MINUTES * 60);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(StreamService.BROADCAST_PLAYER_META);
        filter.addAction(StreamService.BROADCAST_PLAYER_STATE);
        // Not exported, so only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(this, playerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        AlarmHelper alarmHelper = AlarmHelper.getInstance(this);
        alarmHelper.sleepTimerInterface = this;
        // The timer may have ended while this screen was paused and not listening, so the text is
        // reset here.
        if (!alarmHelper.isSleepTimerRunning()) {
            sleepTimerEnded();
        }
        // Broadcasts sent while paused were missed, so the screen is refreshed from the current
        // state.
        updatePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(playerReceiver);
        AlarmHelper alarmHelper = AlarmHelper.getInstance(this);
        // Cleared only if it still points here, so another screen's registration is not removed.
        if (alarmHelper.sleepTimerInterface == this) {
            alarmHelper.sleepTimerInterface = null;
        }
    }

    private boolean isStreamPlaying() {
        return BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying();
    }

    private void updatePlayer() {
        String artist = StreamService.getFormattedArtist();
        String track = StreamService.getFormattedTrack();
        // An empty artist shows the track alone; otherwise "artist - track".
        nowPlayingText.setText(artist.isEmpty() ? track : artist + " - " + track);
        playButton.setText(isStreamPlaying() ? R.string.stop : R.string.play);
    }

    @Override
    public void sleepTimerTicked(int secondsLeft) {
        // For example, 125 seconds becomes "02:05". Locale.US keeps the digits ASCII.
        sleepTimerText.setText(String.format(Locale.US, "%02d:%02d", secondsLeft / 60, secondsLeft % 60));
    }

    @Override
    public void sleepTimerEnded() {
        sleepTimerText.setText(R.string.sleep_timer_off);
    }
}
