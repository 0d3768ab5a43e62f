package com.quarotor.branded;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Records what the app hands Firebase Analytics, which keeps no trace of it here. */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    /** "name params" per logged event, "consent {...}" and "property name=value" lines, in order. */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        calls.add(name + " " + params);
    }

    @Implementation
    protected void setConsent(Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent) {
        calls.add("consent " + consent);
    }

    @Implementation
    protected void setUserProperty(String name, String value) {
        calls.add("property " + name + "=" + value);
    }

    public static boolean logged(String prefix) {
        return call(prefix) != null;
    }

    /** The first call that starts with prefix, or null. */
    public static String call(String prefix) {
        return calls.stream().filter(call -> call.startsWith(prefix)).findFirst().orElse(null);
    }
}
