package com.welredor.android

import android.util.Log

import com.welredor.android.event.api.model.ClientInfo

import java.util.UUID

/**
 * Records events. The service that would receive them is not reached from this device: each event
 * stays here as one line of Android's log under the "Welredor" tag.
 */
class EventTracker internal constructor() {
    fun track(eventName: String, properties: EventProperties?) {
        track(eventName, properties, null, null)
    }

    internal fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo?, viewId: ViewId?) {
        Log.i(TAG, "event=$eventName view=$viewId client=$clientInfo properties=$properties")
    }

    private companion object {
        const val TAG = "Welredor"
    }
}

/** Tracks events of one view, with the page they ran on, into the same record as EventTracker. */
class ContextualEventTracker(private val eventTracker: EventTracker) {
    fun track(eventName: String, properties: EventProperties?, clientInfo: ClientInfo, viewId: ViewId) {
        eventTracker.track(eventName, properties, clientInfo, viewId)
    }
}

/** Identifies one view (a page or an ad); trackers of the same view lock on it. */
class ViewId {
    private val id: String = UUID.randomUUID().toString()

    override fun toString(): String = id
}
