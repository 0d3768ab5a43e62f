package com.quarotor.branded.helper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;

import io.realm.Realm;

/**
 * The station the user played most recently, for radioPup builds.
 */
public class StationManager {

    /**
     * The Station row with the latest lastPlayed, or null when there is none.
     */
    public static Station getRecentStation() {
        Realm realm = Realm.getDefaultInstance();
        Station recent = null;
        for (Station station : realm.where(Station.class).findAll()) {
            if (recent == null || station.getLastPlayed() > recent.getLastPlayed()) {
                recent = station;
            }
        }
        realm.close();
        return recent;
    }

    /**
     * The recent station's site URL, else the app's base URL.
     */
    public static String getStationUrl() {
        Station station = getRecentStation();
        if (station != null && station.getStationUrl() != null && !station.getStationUrl().isEmpty()) {
            return station.getStationUrl();
        }
        return Utility.buildBaseUrl(BrandedApplication.getContext());
    }
}
