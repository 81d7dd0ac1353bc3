/*
 * Closes the image gallery by setting its shared state back to null.
 */
package com.velvirex.servicemanapp.ui.chat

import androidx.compose.runtime.MutableState

internal class CloseImageGallery(
    private val imageGallery: MutableState<ImageGalleryState?>
) : () -> Unit {
    override fun invoke() {
        imageGallery.value = null
    }
}
