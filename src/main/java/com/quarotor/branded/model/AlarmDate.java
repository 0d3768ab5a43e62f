/*
 * Realm-stored schedule entry of an alarm, matched to its Alarm by alarmId. Like any RealmObject
 * row, it can only be changed inside a write transaction.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Date;

/**
 * One scheduled AlarmManager entry of an Alarm; time also gives the entry's request code.
 */
@RealmClass
public class AlarmDate extends RealmObject {

    private int alarmId;
    private Date time;
    private boolean repeating;

    public int getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(final int alarmId) {
        this.alarmId = alarmId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(final Date time) {
        this.time = time;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(final boolean repeating) {
        this.repeating = repeating;
    }
}
