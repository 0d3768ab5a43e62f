/*
 * Tracks one ad's playback by forwarding events to a ScopedTracker, which the injectable creator
 * builds once in the constructor. Playback calls and every track call lock on viewId. play and
 * pause update the MediaState and the scoped tracker together. State transitions report the
 * furthest position through updatePercentageViewed, which turns it into a fraction of the
 * duration. completion stops the state first and only then closes the scoped tracker.
 */
package com.welredor.android

import com.welredor.android.config.ConfigProvider
import com.welredor.android.context.ClientContextProvider
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.internal.mediatracker.toEventProperties

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * [AdTracker] that forwards ad events to a [ScopedTracker] and reports the viewed percentage.
 *
 * @param durationMs ad duration in milliseconds; negative values are treated as 0.
 * @param configTimeoutMs how long to wait for the config before treating entry/exit aggregation as disabled.
 */
class AdTrackerImpl(
    durationMs: Long,
    private val viewId: ViewId,
    clientContextProvider: ClientContextProvider,
    private val adProperties: AdTracker.AdProperties?,
    eventTracker: ContextualEventTracker,
    eventProperties: EventProperties?,
    viewEventName: String,
    private val clickedEventName: String,
    private val engagementEventName: String,
    completionEventName: String,
    configProvider: ConfigProvider,
    configTimeoutMs: Long,
    private val currentTimeFunction: () -> Long,
    scopedTrackerCreator: (
        Single<Boolean>,
        Single<Long>,
        Single<Boolean>,
        String,
        String,
        String,
        ClientInfo,
        ContextualEventTracker,
        ViewId,
        EventProperties?,
        () -> Long
    ) -> ScopedTracker = scopedTrackerDefaultCreator,
) : AdTracker {

    /**
     * Built once in init; every later call goes through it.
     */
    private val scopedTracker: ScopedTracker
    /**
     * Combines the ad properties with the constructor's properties; only clicked uses it.
     */
    private val eventProperties: EventProperties?

    private var state: MediaState = MediaState.Running.Paused(0, 0)
    /**
     * A negative duration becomes 0, for example -500 becomes 0, and a duration of 0 turns off
     * percentage updates.
     */
    private var durationMs = durationMs.coerceAtLeast(0L)

    init {
        // Both values are fixed, so the user-enabled flag is always true and the consent timestamp
        // is always 0.
        val userEnabled = Single.just(true)
        val consentTimestamp = Single.just(0L)
        // Entry/exit aggregation flag from the config; false on timeout or error
        val configTrackingEnabled =
            configProvider.configuration.map { it.isEntryExitAggregationEnabled }
                .timeout(configTimeoutMs, TimeUnit.MILLISECONDS, Schedulers.computation())
                .onErrorReturnItem(false)
                .first(false)

        // Arguments are positional and several share a type: the view, engagement and completion
        // names are all Strings, so swapping two of them would still compile.
        scopedTracker = scopedTrackerCreator(
            userEnabled,
            consentTimestamp,
            configTrackingEnabled,
            viewEventName,
            engagementEventName,
            completionEventName,
            clientContextProvider.clientInfo(),
            eventTracker,
            viewId,
            EventProperties.merge(adProperties?.toEventProperties(), eventProperties),
            currentTimeFunction
        )
        this.eventProperties = EventProperties.merge(adProperties?.toEventProperties(), eventProperties)
    }

    /**
     * [positionMs] is the player’s current media time for resume; may be `null`.
     * */
    override fun play(positionMs: Long?) {
        // Locking on viewId keeps the tracker call and the state change together, so they do not
        // interleave with pause, completion or track.
        synchronized(viewId) {
            scopedTracker.resume()

            state = state.resume(
                positionMs = positionMs,
                currentTime = currentTimeFunction(),
                updateViewProgress = ::updatePercentageViewed,
            )
        }
    }

    override fun clicked() {
        // Clicks use the merged properties, whereas the trackWithAdProperties overloads use only
        // the ad properties.
        track(clickedEventName, eventProperties)
    }

    override fun pause() {
        synchronized(viewId) {
            // The tracker pauses before the state transition, so any progress the transition
            // reports reaches an already paused tracker.
            scopedTracker.pause()
            state = state.pause(
                currentTime = currentTimeFunction(),
                updateViewProgress = ::updatePercentageViewed,
            )
        }
    }

    override fun completion() {
        synchronized(viewId) {
            // The state stops before close, so the final progress is reported while the tracker is
            // still open.
            state = state.stop(
                currentTime = currentTimeFunction(),
                updateViewProgress = ::updatePercentageViewed,
            )
            scopedTracker.close()
        }
    }

    override fun trackWithAdProperties(eventName: String) {
        track(eventName, adProperties?.toEventProperties())
    }

    override fun trackWithAdProperties(
        eventName: String,
        customProperties: EventProperties,
    ) {
        // Custom properties come first here, which is the reverse of the merge order in init.
        track(eventName, EventProperties.merge(customProperties, adProperties?.toEventProperties()))
    }

    override fun track(eventName: String) {
        track(eventName, null)
    }

    override fun track(
        eventName: String,
        properties: EventProperties?,
    ) {
        synchronized(viewId) {
            // Every tracking overload ends up here under the same lock.
            scopedTracker.track(eventName, properties)
        }
    }

    /** [maxPosition] is clamped to `0..`[durationMs] for the ratio. */
    private fun updatePercentageViewed(maxPosition: Long) {
        // This avoids dividing by zero; with no duration, no percentage is reported.
        if (durationMs == 0L) {
            return
        }
        // With durationMs 10000, a maxPosition of 2500 gives 0.25, 12500 is clamped to 10000 and
        // gives 1.0, and -100 is clamped to 0 and gives 0.0.
        val ratio = maxPosition.coerceIn(0L..durationMs).toFloat() / durationMs.toFloat()
        if (ratio > 1f || ratio < 0f) {
            return
        }
        scopedTracker.updateContentPercentageViewed(ratio)
    }
}
