package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * A station the user liked, by its stream mount id.
 */
@RealmClass
public class FavoriteStation extends RealmObject {

    private String mountId;

    public String getMountId() {
        return mountId;
    }

    public void setMountId(final String mountId) {
        this.mountId = mountId;
    }
}
