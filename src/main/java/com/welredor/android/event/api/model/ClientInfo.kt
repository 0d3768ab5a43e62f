package com.welredor.android.event.api.model

/** The page an event happened on. */
data class ClientInfo(val url: String?, val title: String?, val referrer: String?)
