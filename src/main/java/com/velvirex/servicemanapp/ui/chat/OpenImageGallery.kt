/*
 * Opens the image gallery on an album at a start index by storing both in a new ImageGalleryState;
 * e.g. index 5 starts at the sixth image.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

import com.velvirex.servicemanapp.models.ChatMessage

internal class OpenImageGallery(
    private val imageGalleryState: MutableState<ImageGalleryState?>,
) : (List<ChatMessage>, Int) -> Unit {
    override fun invoke(album: List<ChatMessage>, index: Int) {
        imageGalleryState.value = ImageGalleryState(album, index)
    }
}
