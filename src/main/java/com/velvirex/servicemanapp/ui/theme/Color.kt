/*
 * Declares the fixed ARGB brand colors as top-level constants that Theme.kt uses to build both
 * color schemes.
 */
package com.velvirex.servicemanapp.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryOrange = Color(0xFFF95C00)
val PrimaryOrangeDark = Color(0xFFE05300)
val SoftPeach = Color(0xFFFFF3EB)
val VerifiedGreen = Color(0xFF22C55E)
val TextPrimary = Color(0xFF111827)
val TextSecondary = Color(0xFF6B7280)
val WhiteSmoke = Color(0xFFF5F5F5)
val OffWhite = Color(0xFFF8F8F8)
