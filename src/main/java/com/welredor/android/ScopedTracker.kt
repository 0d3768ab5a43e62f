package com.welredor.android

import com.welredor.android.event.api.model.ClientInfo

import io.reactivex.Single

/**
 * Tracks one view from its first resume to its close: the view event, the engaged time between
 * resume and pause or close, the highest percentage viewed, the engagement events and the
 * completion event. Nothing is tracked while userEnabled is false. With entry/exit aggregation the
 * engagement goes out once, at close; otherwise at each pause, with the time since the last one.
 */
open class ScopedTracker(
    userEnabled: Single<Boolean>,
    @Suppress("UNUSED_PARAMETER") consentTimestamp: Single<Long>,
    entryExitAggregationEnabled: Single<Boolean>,
    private val viewEventName: String,
    private val engagementEventName: String,
    private val completionEventName: String,
    private val clientInfo: ClientInfo,
    private val eventTracker: ContextualEventTracker,
    private val viewId: ViewId,
    private val eventProperties: EventProperties?,
    private val currentTimeFunction: () -> Long
) {
    private val enabled by lazy { userEnabled.blockingGet() }
    private val aggregated by lazy { entryExitAggregationEnabled.blockingGet() }
    private var viewTracked = false
    private var resumedAt: Long? = null
    private var engagedMs = 0L
    private var percentageViewed: Float? = null
    private var closed = false

    open fun resume() {
        if (!enabled || closed) return
        if (!viewTracked) {
            viewTracked = true
            track(viewEventName, null)
        }
        if (resumedAt == null) {
            resumedAt = currentTimeFunction()
        }
    }

    open fun pause() {
        if (!enabled || closed) return
        addEngagedTime()
        if (!aggregated) {
            trackEngagement()
        }
    }

    /** Ends the scope: nothing is tracked after it. */
    open fun close() {
        if (!enabled || closed) return
        addEngagedTime()
        if (aggregated) {
            trackEngagement()
        }
        track(completionEventName, null)
        closed = true
    }

    open fun track(eventName: String, properties: EventProperties?) {
        if (enabled && !closed) {
            eventTracker.track(eventName, EventProperties.merge(properties, eventProperties), clientInfo, viewId)
        }
    }

    /** Keeps the highest percentage (0 to 1) seen. */
    open fun updateContentPercentageViewed(percentage: Float) {
        percentageViewed = maxOf(percentageViewed ?: 0f, percentage)
    }

    private fun addEngagedTime() {
        resumedAt?.let { engagedMs += currentTimeFunction() - it }
        resumedAt = null
    }

    private fun trackEngagement() {
        val properties = EventProperties.Builder().with("engagedTime", engagedMs)
        percentageViewed?.let { properties.with("percentageViewed", it.toDouble()) }
        track(engagementEventName, properties.build())
        engagedMs = 0L
    }
}

/** The ScopedTracker AdTrackerImpl uses unless it is given another. */
val scopedTrackerDefaultCreator = ::ScopedTracker
