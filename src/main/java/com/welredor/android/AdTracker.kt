package com.welredor.android

/** Tracks the playback of one ad and the events around it. */
interface AdTracker {
    fun play(positionMs: Long?)

    fun clicked()

    fun pause()

    fun completion()

    fun trackWithAdProperties(eventName: String)

    fun trackWithAdProperties(eventName: String, customProperties: EventProperties)

    fun track(eventName: String)

    fun track(eventName: String, properties: EventProperties?)

    data class AdProperties(
        val adId: String?,
        val creativeId: String?,
        val campaignId: String?,
        val advertiser: String?
    )
}
