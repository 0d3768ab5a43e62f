/*
 * Realm row holding a single version string, set and read through its getter and setter.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * The scavenger hunt settings' version.
 */
@RealmClass
public class ScavengerHuntSettings extends RealmObject {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
