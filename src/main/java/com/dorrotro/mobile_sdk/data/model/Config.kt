package com.dorrotro.mobile_sdk.data.model

/** Colours of the consent prompt, as colour strings such as "#FFFFFF". */
data class Palette(
    val dialogBackgroundColor: String = "",
    val dialogForegroundColor: String = "",
    val buttonBackgroundColor: String = "",
    val buttonForegroundColor: String = "",
    val linkColor: String = ""
)

/**
 * A customer's consent config, as config.json carries it. lastTimeSync is the epoch milliseconds
 * of the fetch. iframes and scripts map names to their classification. Every field has a default,
 * so a field missing from the JSON keeps it.
 */
data class Config(
    val customerId: String? = null,
    val configId: String? = null,
    val variant: String? = null,
    val lastTimeSync: Long = 0,
    val palette: Palette = Palette(),
    val consenting_domains: List<String> = emptyList(),
    val iframes: Map<String, String> = emptyMap(),
    val scripts: Map<String, String> = emptyMap()
)

val DEFAULT_CONFIG: Config = Config(
    variant = "default",
    palette = Palette(
        dialogBackgroundColor = "#FFFFFF",
        dialogForegroundColor = "#212121",
        buttonBackgroundColor = "#1565C0",
        buttonForegroundColor = "#FFFFFF",
        linkColor = "#1565C0"
    )
)
