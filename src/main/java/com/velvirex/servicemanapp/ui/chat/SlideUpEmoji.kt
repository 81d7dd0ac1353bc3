package com.velvirex.servicemanapp.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

// Slides the emoji up from slightly below its resting position.
internal class SlideUpEmoji(
    private val translateY: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Snapping to 16 first cancels any slide still running and makes every run start from the
        // same offset.
        translateY.snapTo(16f)
        translateY.animateTo(
            0f,
            spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 400f)
        )
    }
}
