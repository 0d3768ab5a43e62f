/*
 * Realm-stored alarm with getters and setters and no logic. Because it is a RealmObject, the
 * setters on a stored row must run inside a Realm write transaction. AlarmDate rows refer to an
 * alarm through their alarmId.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Date;

/**
 * A wake-up alarm; repeatDays holds comma-separated names from AlarmHelper.repeatValues ("None"
 * for a one-time alarm).
 */
@RealmClass
public class Alarm extends RealmObject {

    private int id;
    private int hour;
    private Date time;
    private boolean enabled;
    /**
     * A string rather than a list, so several days are joined with commas into one value.
     */
    private String repeatDays;

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(final int hour) {
        this.hour = hour;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(final Date time) {
        this.time = time;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(final String repeatDays) {
        this.repeatDays = repeatDays;
    }
}
