/*
 * Persists one station in Realm: name, tagline, market, logo and URL strings, plus a lastPlayed
 * time. Every accessor reads or writes its field with no checks, so the strings stay null until
 * set.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * A station; lastPlayed (epoch ms) tells StationManager which was played most recently.
 */
@RealmClass
public class Station extends RealmObject {

    private String stationName;
    private String stationTagline;
    private String market;
    private String stationLogo;
    private String stationUrl;
    /**
     * Epoch milliseconds. A long field starts at 0, so a station that was never played sorts
     * before any played station when ordered by this value.
     */
    private long lastPlayed;

    public String getStationName() {
        return stationName;
    }

    public void setStationName(final String stationName) {
        this.stationName = stationName;
    }

    public String getStationTagline() {
        return stationTagline;
    }

    public void setStationTagline(final String stationTagline) {
        this.stationTagline = stationTagline;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(final String market) {
        this.market = market;
    }

    public String getStationLogo() {
        return stationLogo;
    }

    public void setStationLogo(final String stationLogo) {
        this.stationLogo = stationLogo;
    }

    public String getStationUrl() {
        return stationUrl;
    }

    public void setStationUrl(final String stationUrl) {
        this.stationUrl = stationUrl;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    /**
     * No range check: a negative or future time is stored as given.
     */
    public void setLastPlayed(final long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }
}
