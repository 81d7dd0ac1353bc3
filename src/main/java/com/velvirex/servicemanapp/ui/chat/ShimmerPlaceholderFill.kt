package com.velvirex.servicemanapp.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draw-behind block for the shimmer placeholder: fills the area with translucent light gray.
 */
internal object ShimmerPlaceholderFill : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Alpha 0.3 lets whatever lies beneath show through the light gray fill.
        val baseColor = Color.LightGray.copy(alpha = 0.3f)
        drawScope.drawRect(
            color = baseColor
        )
    }
}
