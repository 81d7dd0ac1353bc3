package com.velvirex.servicemanapp.ui.chat

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class SendImageFile(
    private val viewModel: ServiceManChatViewModel,
    private val file: File
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.sendMediaMessage(file, "image")
    }
}
