package com.quarotor.branded.model;

/**
 * Told by AlarmHelper's sleep timer of each second that passes and of its end.
 */
public interface SleepTimerInterface {
    void sleepTimerTicked(int secondsLeft);

    void sleepTimerEnded();
}
