/*
 * Stand-in for the Parse SDK's user (the Parse SDK is not served). Signing in is not part of this
 * program, so there is no current user.
 */
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseUser {
    private final Map<String, Object> data = new HashMap<>();

    public static ParseUser getCurrentUser() {
        return null;
    }

    public Object get(String key) {
        return data.get(key);
    }
}
