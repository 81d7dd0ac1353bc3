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
internal class ServiceManChatScreenServiceManChatScreenClosure12x16(
    private val imagePicker: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
    private val videoPicker: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, Uri?>,
    private val filePicker: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp).navigationBarsPadding()) {
            ListItem(
                headlineContent = { Text("Photo or image") },
                modifier = Modifier.clickable(
                    onClick = ServiceManChatScreenServiceManChatScreenClosure12x16x1x1(imagePicker, showAttachMenu)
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
                    onClick = ServiceManChatScreenServiceManChatScreenClosure12x16x1x2(videoPicker, showAttachMenu)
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
                    onClick = ServiceManChatScreenServiceManChatScreenClosure12x16x1x3(filePicker, showAttachMenu)
                ),
                leadingContent = {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = null
                    )
                })
            Spacer(Modifier.height(16.dp))
        }
    }
}
