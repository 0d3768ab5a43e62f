package com.welredor.android.config

import io.reactivex.Observable

/**
 * The SDK's configuration. The service would send it; here it is the local configuration the
 * caller gives.
 */
class ConfigProvider(configuration: SdkConfiguration) {
    val configuration: Observable<SdkConfiguration> = Observable.just(configuration)
}

/** isEntryExitAggregationEnabled: a view's engagement goes out once, at its close. */
data class SdkConfiguration(val isEntryExitAggregationEnabled: Boolean)
