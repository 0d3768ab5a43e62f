package com.dorrotro.mobile_sdk.data.model

/** Consent categories; OptOut stands for a refusal of everything non-essential. */
enum class Category {
    Analytics,
    Marketing,
    Personalization,
    Storage,
    OptOut
}
