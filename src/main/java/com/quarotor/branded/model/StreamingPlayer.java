/*
 * Persists the live stream's HLS URL in Realm as one string field, which is null until set.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * The live stream's HLS URL.
 */
@RealmClass
public class StreamingPlayer extends RealmObject {

    private String hlsUrl;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(final String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
