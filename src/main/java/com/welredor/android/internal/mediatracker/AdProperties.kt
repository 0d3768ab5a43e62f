package com.welredor.android.internal.mediatracker

import com.welredor.android.AdTracker
import com.welredor.android.EventProperties

/** The ad's fields as event properties; null fields are left out. */
internal fun AdTracker.AdProperties.toEventProperties(): EventProperties =
    EventProperties.Builder()
        .with("adId", adId)
        .with("creativeId", creativeId)
        .with("campaignId", campaignId)
        .with("advertiser", advertiser)
        .build()
