package com.welredor.android.context

import com.welredor.android.event.api.model.ClientInfo

/** Gives the page the user is on, as Welredor.trackPage last set it. */
class ClientContextProvider {
    @Volatile
    var currentPage: ClientInfo = ClientInfo(null, null, null)

    fun clientInfo(): ClientInfo = currentPage
}
