/*
 * Realm row pairing a setting's name with its value as strings. To find a setting by name, query
 * settingName, and change a stored row inside a write transaction.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * A named setting from the site.
 */
@RealmClass
public class Setting extends RealmObject {

    private String settingName;
    private String settingValue;

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(final String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(final String settingValue) {
        this.settingValue = settingValue;
    }
}
