package com.velvirex.servicemanapp.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

// Pops the emoji in: starts small, overshoots, then settles at full size.
internal class PopInEmoji(
    private val scale: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scale.snapTo(0.22f)
        scale.animateTo(
            1.22f,
            spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 1500f)
        )
        scale.animateTo(
            1f,
            spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 1500f)
        )
    }
}
