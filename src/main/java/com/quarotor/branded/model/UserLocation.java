/*
 * Persists a location in Realm as latitude, longitude and accuracy doubles. Doubles start at 0.0,
 * so a row whose setters never ran reads as 0,0 with accuracy 0.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * The last location the user shared; at most one row is kept.
 */
@RealmClass
public class UserLocation extends RealmObject {

    private double lat;
    private double lon;
    private double accuracy;

    public double getLat() {
        return lat;
    }

    public void setLat(final double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(final double lon) {
        this.lon = lon;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(final double accuracy) {
        this.accuracy = accuracy;
    }
}
