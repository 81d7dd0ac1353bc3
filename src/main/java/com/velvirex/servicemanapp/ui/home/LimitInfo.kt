/*
 * Carries one limit's display values, with the counts and amounts as text.
 */
package com.velvirex.servicemanapp.ui.home

data class LimitInfo(
    val title: String,
    val usageCount: String,
    val remainingAmount: String,
    val totalLimit: String,
    val progress: Float
)
