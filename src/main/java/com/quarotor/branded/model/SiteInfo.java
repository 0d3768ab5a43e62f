/*
 * Holds the station site's identity as a Realm-persisted object with six string fields. Each field
 * has a plain getter and setter with no checks, so any field may be null until it is set. For a
 * managed Realm object, the setters must run inside a write transaction.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * The station site's identity, sent with analytics events.
 */
@RealmClass
public class SiteInfo extends RealmObject {

    private String callSign;
    private String genre;
    private String market;
    /**
     * The underscore names are used as they stand in both the fields and the accessors. Realm
     * takes field names as column names, so renaming a field changes the stored schema.
     */
    private String oracleCoreTag_state;
    private String oracleCoreTag_sitetype;
    private String siteType;

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(final String callSign) {
        this.callSign = callSign;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(final String genre) {
        this.genre = genre;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(final String market) {
        this.market = market;
    }

    public String getOracleCoreTag_state() {
        return oracleCoreTag_state;
    }

    public void setOracleCoreTag_state(final String oracleCoreTag_state) {
        this.oracleCoreTag_state = oracleCoreTag_state;
    }

    public String getOracleCoreTag_sitetype() {
        return oracleCoreTag_sitetype;
    }

    public void setOracleCoreTag_sitetype(final String oracleCoreTag_sitetype) {
        this.oracleCoreTag_sitetype = oracleCoreTag_sitetype;
    }

    public String getSiteType() {
        return siteType;
    }

    public void setSiteType(final String siteType) {
        this.siteType = siteType;
    }
}
