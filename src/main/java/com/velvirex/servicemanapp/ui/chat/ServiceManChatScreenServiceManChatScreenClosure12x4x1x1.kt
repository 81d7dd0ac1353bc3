package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class ServiceManChatScreenServiceManChatScreenClosure12x4x1x1(
    private val imageGallery: MutableState<ImageGalleryState?>
) : () -> Unit {
    override fun invoke() {
        imageGallery.value = null
    }
}
