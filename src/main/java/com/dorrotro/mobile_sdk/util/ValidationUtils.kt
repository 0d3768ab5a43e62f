package com.dorrotro.mobile_sdk.util

import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.DEFAULT_CONFIG
import com.dorrotro.mobile_sdk.data.model.Palette

import java.util.Calendar

/** True when config has identifying fields needed to consider it valid. */
fun Config?.isConfigValid(): Boolean {
    if (this == null) return false

    // Blank strings count as missing, the same as null, for all three fields.
    return !configId.isNullOrBlank()
            && !customerId.isNullOrBlank()
            && variant != null
            && variant.isNotBlank()
}

/**
 * Compares year and day-of-year in the default time zone. A sync at 23:59 is treated as stale one
 * minute later, just after local midnight.
 */
private fun Long.isSameDay(): Boolean {
    val thisCalendar = Calendar.getInstance()
    thisCalendar.timeInMillis = this

    val nowCalendar = Calendar.getInstance()

    return thisCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR) &&
            thisCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR)
}

/** True when config matches the expected ids, is valid, was synced today, and has no blank palette colors. */
fun Config?.isConfigUsable(
    expectedCustomerId: String,
    expectedConfigId: String
): Boolean {
    if (this == null) {
        return false
    }
    // Ids are checked first, so a config stored for another customer or config id is rejected even
    // if it is otherwise valid.
    if (this.customerId != expectedCustomerId || this.configId != expectedConfigId) {
        return false
    }
    if (!this.isConfigValid()) {
        return false
    }
    // lastTimeSync is read as epoch milliseconds.
    if (!this.lastTimeSync.isSameDay()) {
        return false
    }

    return palette.isPaletteUsable()
}

private fun Palette.isPaletteUsable(): Boolean {
    // A single blank color makes the whole palette unusable.
    return listOf(
        dialogBackgroundColor,
        dialogForegroundColor,
        buttonBackgroundColor,
        buttonForegroundColor,
        linkColor
    ).all { !it.isBlank() }
}

/** Default config carrying the given ids and consenting domain. */
fun createFallbackConfig(
    customerId: String,
    configId: String,
    consentingDomain: String
): Config {
    // Only the ids and the domain are replaced; every other field comes from DEFAULT_CONFIG.
    // consenting_domains holds exactly one entry.
    return DEFAULT_CONFIG.copy(
        customerId = customerId,
        configId = configId,
        consenting_domains = listOf(consentingDomain)
    )
}
