/*
 * Fixed lookup tables tie the SDK's consent categories to numeric purpose and stack ids, beside
 * the full id lists they draw from.
 */
package com.dorrotro.mobile_sdk.iab

import com.dorrotro.mobile_sdk.data.model.Category

val purposeIds: List<Int> =
  listOf(1,2,3,4,5,6,7,8,9,10,11)

val legitimateInterestPurposeIds: List<Int> =
  listOf(2,7,8,9,10,11)

/**
 * Each purpose id from 1 to 11 falls under exactly one category.
 */
val purposeMap: Map<Category, List<Int>> =
  mapOf(
    Pair(Category.Analytics, listOf(7,8,9,10)),
    Pair(Category.Storage, listOf(1)),
    Pair(Category.Marketing, listOf(2,3,4)),
    Pair(Category.Personalization, listOf(5,6,11))
  )

val stackIds: List<Int> =
  listOf(20, 3, 44)

val specialFeatureIds: List<Int> =
  listOf(1,2)

/**
 * Storage has no stack here; the values equal stackIds.
 */
val iabStackMap: Map<Category, Int> =
  mapOf(
    Pair(Category.Analytics, 20),
    Pair(Category.Marketing, 3),
    Pair(Category.Personalization, 44)
  )
