/*
 * Uploads a chat attachment, then announces it over the socket. The file goes to the upload API as
 * a multipart request with the sender id and a folder name, and the JSON reply gives the stored
 * URL. A send_message event then carries that URL to viewModel.partnerId. After that, the local
 * message with id msgId is marked sent and pointed at the URL; any exception along the way marks
 * it failed instead.
 */
package com.velvirex.servicemanapp.ui.chat

import android.util.Log
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.models.ChatMessage
import com.velvirex.servicemanapp.utils.VelvirexMediaStore
import com.velvirex.servicemanapp.utils.SocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File

// ── Send Media ───────────────────────────────────────────────────────────────

internal class UploadAndSendMedia(
    private val type: String,
    private val file: File,
    private val viewModel: ServiceManChatViewModel,
    private val msg: ChatMessage,
    private val msgId: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Image uploads go to "chat"; every type outside the three listed, "document"
            // included, goes to "documents".
            val uploadType = when (type) {
                "image" -> "chat"
                "video" -> "video"
                "voice" -> "voice"
                else    -> "documents"
            }

            val mediaTypeObj = when (type) {
                "image" -> "image/jpeg".toMediaTypeOrNull()
                "video" -> "video/mp4".toMediaTypeOrNull()
                "voice" -> "audio/mp4".toMediaTypeOrNull()
                else    -> "application/octet-stream".toMediaTypeOrNull()
            }

            // The file on disk becomes the request body, and its own name becomes the part's file
            // name.
            val reqBody       = file.asRequestBody(mediaTypeObj)
            val bodyPart      = MultipartBody.Part.createFormData("file", file.name, reqBody)
            val myUserIdPart  = viewModel.myId.toRequestBody("text/plain".toMediaTypeOrNull())
            val myUserTypePart = uploadType.toRequestBody("text/plain".toMediaTypeOrNull())

            val responseJson = ApiClient.getApiService()
                .uploadImage(uploadType, myUserIdPart, myUserTypePart, bodyPart).await()
                .string()

            // A missing url key falls back to a built path, e.g. video clip.mp4 gives
            // uploads/video/clip.mp4; a reply that is not a JSON object throws into the catch.
            val urlStr = JSONObject(responseJson).optString("url", "uploads/$uploadType/${file.name}")

            val json = JSONObject().apply {
                put("id",         msgId)
                put("to",         viewModel.partnerId)
                put("fromId",     viewModel.myId)
                put("message",    "Media")
                put("type",       type)
                put("senderName", viewModel.myName)
                // Voice also sends msg.duration; only "document" adds name and size, and any other
                // unlisted type gets no URL key.
                when (type) {
                    "image"    -> put("imageUrl",     urlStr)
                    "video"    -> put("videoPath",    urlStr)
                    "voice"    -> { put("voicePath",  urlStr); put("duration", msg.duration) }
                    "document" -> {
                        put("documentUrl",  urlStr)
                        put("documentName", file.name)
                        put("documentSize", VelvirexMediaStore.humanSize(file.length()))
                    }
                }
            }

            SocketManager.getInstance().emit("send_message", json)
            // Status and URL are set on a copy, so the earlier list and its message object stay as
            // they were.
            viewModel._messages.update { current ->
                current.map { if (it.id == msgId) it.copy(status = "sent").apply {
                    // the rider's own message now points at the server's copy
                    when (type) { "image" -> imageUrl = urlStr; "video" -> videoPath = urlStr; "voice" -> voicePath = urlStr; else -> documentUrl = urlStr }
                } else it }
            }

        } catch (tr: Exception) {
            // Upload, parse and emit errors all end here, leaving the message in the list with
            // status failed.
            Log.e("ServiceManChatVM", "Media send failed", tr)
            viewModel._messages.update { current ->
                current.map { if (it.id == msgId) it.copy(status = "failed") else it }
            }
        }
    }
}
