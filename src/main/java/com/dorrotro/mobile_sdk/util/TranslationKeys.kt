/*
 * Defines the string keys used to look up localized text for buttons, cookie disclosure, consent
 * categories, partner and vendor details, messaging, and the drawer. Each key is a dot-separated
 * path whose first segment groups related text. Some keys carry an uppercase category name or a
 * numeric index as a middle segment. Because every key is an internal compile-time constant, its
 * value is copied into each use inside the module. A key's Kotlin name can change freely, but
 * changing its string value changes what gets looked up.
 */
package com.dorrotro.mobile_sdk.util

/**
 * The value ends with a dot, so "mobile." + ButtonsAccept gives "mobile.buttons.accept" with no
 * extra separator.
 */
internal const val MobilePrefix = "mobile."

/**
 * Button label keys all share the "buttons." segment; ButtonsDenyNonEssential and ButtonsDenyAll
 * further down belong to the same group.
 */
internal const val ButtonsAccept = "buttons.accept"
internal const val ButtonsAcceptAll = "buttons.acceptAll"
internal const val ButtonsSave = "buttons.save"
internal const val ButtonsRejectNonEssential = "buttons.rejectNonEssential"
internal const val ButtonsManagePreferences = "buttons.managePreferences"

/**
 * Disclosure keys: DisclosureCookieName, DisclosureCookieProvider, DisclosureCookiePurpose and
 * DisclosureCookieExpiry share the "disclosure.cookie." path, one key per field.
 */
internal const val DisclosureLabel = "disclosure.label"
internal const val DisclosureNone = "disclosure.none"
internal const val DisclosureCookieName = "disclosure.cookie.name"
internal const val DisclosureCookieProvider = "disclosure.cookie.provider"
internal const val DisclosureCookiePurpose = "disclosure.cookie.purpose"
internal const val DisclosureCookieExpiry = "disclosure.cookie.expiry"

/**
 * Each category has a label and a description key, and the category name appears in uppercase as
 * the middle segment, for example "categories.OPT_OUT.label". The case has to match exactly for a
 * lookup to hit.
 */
internal const val CategoriesEssentialLabel = "categories.ESSENTIAL.label"
internal const val CategoriesEssentialDescription = "categories.ESSENTIAL.description"
internal const val CategoriesAnalyticsLabel = "categories.ANALYTICS.label"
internal const val CategoriesAnalyticsDescription = "categories.ANALYTICS.description"
internal const val CategoriesMarketingLabel = "categories.MARKETING.label"
internal const val CategoriesMarketingDescription = "categories.MARKETING.description"
internal const val CategoriesPersonalizationLabel = "categories.PERSONALIZATION.label"
internal const val CategoriesPersonalizationDescription = "categories.PERSONALIZATION.description"
internal const val CategoriesStorageLabel = "categories.STORAGE.label"
internal const val CategoriesStorageDescription = "categories.STORAGE.description"
internal const val CategoriesOptOutLabel = "categories.OPT_OUT.label"
internal const val CategoriesOptOutDescription = "categories.OPT_OUT.description"

internal const val ButtonsDenyNonEssential = "buttons.denyNonEssential"

internal const val ButtonsDenyAll = "buttons.denyAll"

/**
 * The singular and plural partner-count texts use separate keys rather than one key with a count.
 */
internal const val IabPartnerCount = "iab.partnerCount"
internal const val IabPartnerCountPlural = "iab.partnerCountPlural"
internal const val IabLayer1 = "iab.layer1"
internal const val IabDrawerDescription = "iab.drawer.description"
internal const val IabVendorTitle = "iab.vendor.title"
internal const val IabVendorDataRetention = "iab.vendor.dataRetention"
internal const val IabVendorUsesNonCookieAccess = "iab.vendor.usesNonCookieAccess"
internal const val IabVendorMaxCookieStorage = "iab.vendor.maxCookieStorage"
internal const val IabBasisConsent = "iab.basis.consent"
internal const val IabBasisLegit = "iab.basis.legit"
internal const val IabBasisCombined = "iab.basis.combined"
internal const val IabLegalTitle = "iab.legal.title"
internal const val IabLegalPreamble = "iab.legal.preamble"
internal const val IabTermsConsent = "iab.terms.consent"
internal const val IabTermsLegInt = "iab.terms.legInt"
internal const val IabTermsLegIntClaim = "iab.terms.legIntClaim"
internal const val IabTermsSpecialPurposes = "iab.terms.specialPurposes"
internal const val IabTermsFeatures = "iab.terms.features"
internal const val IabTermsDataCategories = "iab.terms.dataCategories"
internal const val IabTermsIllustrations = "iab.terms.illustrations"

internal const val MessagingCookieNotice = "messaging.cookieNotice"
internal const val MessagingPrivacyNotice = "messaging.privacyNotice"
internal const val MessagingSecurityPolicy = "messaging.securityPolicy"
internal const val MessagingCookiePolicy = "messaging.cookiePolicy"
internal const val MessagingPrivacyPolicy = "messaging.privacyPolicy"
internal const val MessagingSubjectRightsRequest = "messaging.subjectRightsRequest"
internal const val MessagingTimer = "messaging.timer"
internal const val MessagingUsageHow = "messaging.usageHow"
internal const val MessagingUsageWhat = "messaging.usageWhat"
internal const val MessagingUsageList = "messaging.usageList"
internal const val MessagingCategories = "messaging.categories"
internal const val MessagingMoreDetails = "messaging.moreDetails"
internal const val MessagingDefault = "messaging.default"
internal const val MessagingPoweredBy = "messaging.poweredBy"
internal const val MessagingCloseButton = "messaging.closeButton"
internal const val MessagingDoNotSellOrShare = "messaging.doNotSellOrShare"

/**
 * A numeric id sits between "iab.specialFeatures." or "iab.purposes." and the field name, so each
 * numbered item needs its own constant.
 */
internal const val IabSpecialFeatures1Name = "iab.specialFeatures.1.name"
internal const val IabSpecialFeatures1Description = "iab.specialFeatures.1.description"
internal const val IabSpecialFeatures2Name = "iab.specialFeatures.2.name"
internal const val IabSpecialFeatures2Description = "iab.specialFeatures.2.description"
internal const val IabPurposes1Name = "iab.purposes.1.name"

internal const val DrawerHeader = "drawer.header"
internal const val DrawerDescription = "drawer.description"
/**
 * Both of these keys end in an extra ".fr" segment after the action name.
 */
internal const val ButtonsDialogOpenDrawerFr = "buttons.dialog.openDrawer.fr"
internal const val ButtonsDialogDenyAllFr = "buttons.dialog.denyAll.fr"
