package com.welredor.android

import java.util.Date

/** One identity of the user under a tag, with its priority and an optional expiry. */
data class Alias(val tag: String, val identity: String, val priority: Int, val expiry: Date?) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(tag: String, identity: String, priority: Int, expiry: Date? = null): Alias =
            Alias(tag, identity, priority, expiry)
    }
}
