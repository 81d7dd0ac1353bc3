/*
 * Immutable usage-limit row for one subject: counts and amounts as strings, plus an icon resource
 * and a progress value.
 */
package com.velvirex.servicemanapp.models

data class LimitItem(
    val subject: String,
    val usedCount: String,
    val totalCount: String,
    val usedAmount: String,
    val totalAmount: String,
    val iconRes: Int,
    val progress: Int
)
