package com.welredor.android

import android.content.Context
import android.net.Uri
import android.util.Log

import com.welredor.android.context.ClientContextProvider
import com.welredor.android.event.api.model.ClientInfo

import java.util.UUID

/**
 * The Welredor SDK's façade. The ad-targeting service is not reached from this device: events stay
 * here (see EventTracker), the identity is kept in memory, and the segment activations, which the
 * service would send, stay empty unless the caller fills them.
 */
class Welredor(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val eventTracker = EventTracker()
    private val activations = HashMap<String, List<String>>()
    private var aliases: List<Alias> = emptyList()

    /** Knows the page tracked last, for trackers that report where they ran. */
    val clientContextProvider = ClientContextProvider()

    /** Tracks a "Pageview" event for the page and returns its tracker. */
    fun trackPage(properties: EventProperties?, title: String?, url: Uri?, referrer: Uri?): PageTracker {
        val clientInfo = ClientInfo(url?.toString(), title, referrer?.toString())
        clientContextProvider.currentPage = clientInfo
        val pageTracker = PageTracker(ViewId())
        eventTracker.track("Pageview", properties, clientInfo, pageTracker.viewId)
        return pageTracker
    }

    fun eventTracker(): EventTracker = eventTracker

    fun setIdentity(aliases: List<Alias>) {
        this.aliases = aliases.toList()
        Log.i(TAG, "identity=${this.aliases}")
    }

    /** Segment activations by key, such as "adswizz_keyvalue". */
    fun getCurrentActivations(): MutableMap<String, List<String>> = activations

    /** This user's id: made once at random and kept in the SDK's preferences. */
    @Synchronized
    fun currentUserId(): String =
        prefs.getString(KEY_USER_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_USER_ID, it).apply() }

    private companion object {
        const val TAG = "Welredor"
        const val PREFS_NAME = "WelredorPrefs"
        const val KEY_USER_ID = "welredor_user_id"
    }
}

/** The tracker of one page view. */
class PageTracker internal constructor(internal val viewId: ViewId)
