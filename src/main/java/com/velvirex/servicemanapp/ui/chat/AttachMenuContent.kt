package com.velvirex.servicemanapp.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the attachment bottom sheet: one entry each for images, videos and documents.
internal class AttachMenuContent(
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
    private val videoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>
) : @Composable (ColumnScope) -> Unit {
    /**
     * scope is not used. The entries get their own padded Column.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // navigationBarsPadding keeps the last entry above the system navigation bar.
        Column(modifier = Modifier.padding(16.dp).navigationBarsPadding()) {
            // The image launcher returns a List<Uri>, so several images can be picked at once. The
            // video and document launchers return a single nullable Uri.
            ListItem(
                headlineContent = { Text("Photo or image") },
                modifier = Modifier.clickable(
                    onClick = PickImages(imagePicker, showAttachMenu)
                ),
                leadingContent = {
                    Icon(
                        Icons.Filled.Image,
                        contentDescription = null
                    )
                })
            ListItem(
                headlineContent = { Text("Video") },
                modifier = Modifier.clickable(
                    onClick = PickVideo(videoPicker, showAttachMenu)
                ),
                leadingContent = {
                    Icon(
                        Icons.Filled.VideoLibrary,
                        contentDescription = null
                    )
                })
            ListItem(
                headlineContent = { Text("Document") },
                modifier = Modifier.clickable(
                    onClick = PickDocument(filePicker, showAttachMenu)
                ),
                leadingContent = {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = null
                    )
                })
            // Bottom space so the last entry does not sit flush against the sheet's edge.
            Spacer(Modifier.height(16.dp))
        }
    }
}
