/*
 * Stand-in for the Parse SDK's installation (the Parse SDK is not served): this device's
 * installation, whose id is made once and kept for the life of the process.
 */
package com.parse;

import java.util.UUID;

public class ParseInstallation {
    private static ParseInstallation current;
    private final String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public String getObjectId() {
        return objectId;
    }
}
