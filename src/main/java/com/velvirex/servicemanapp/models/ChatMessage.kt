/*
 * Holds one chat message as Gson decodes it, accepting snake_case and short alternate keys for
 * media fields, plus local-only fields for order-detail cards, date headers and delivery status.
 * Each of the four media kinds is worked out from a private flag, a non-empty path or URL, or the
 * type string. Setting a kind to true also writes type, which the getters then read back.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName

data class ChatMessage(
    @SerializedName("id") var id: Long? = null,
    @SerializedName("message") var content: String? = null,
    @SerializedName("timestamp") var timestamp: String? = null,
    @SerializedName("senderId") var senderId: String? = null,
    @SerializedName("receiverId") var receiverId: String? = null,
    var isMine: Boolean = false,
    @SerializedName(value = "imageUrl", alternate = ["image_url", "image"])
    var imageUrl: String? = null,
    @SerializedName(value = "isImage", alternate = ["is_image"])
    private var _isImage: Boolean = false,
    @SerializedName(value = "voicePath", alternate = ["voice_path", "voice"])
    var voicePath: String? = null,
    @SerializedName(value = "isVoice", alternate = ["is_voice"])
    private var _isVoice: Boolean = false,
    @SerializedName("type") var type: String? = null,
    @SerializedName(value = "videoPath", alternate = ["video_path", "video"])
    var videoPath: String? = null,
    @SerializedName(value = "isVideo", alternate = ["is_video"])
    private var _isVideo: Boolean = false,
    @SerializedName(value = "documentUrl", alternate = ["document_url", "document"])
    var documentUrl: String? = null,
    @SerializedName(value = "documentName", alternate = ["document_name"])
    var documentName: String? = null,
    @SerializedName(value = "documentSize", alternate = ["document_size"])
    var documentSize: String? = null,
    @SerializedName(value = "isDocument", alternate = ["is_document"])
    private var _isDocument: Boolean = false,
    @SerializedName("duration") var duration: String? = null,
    @SerializedName("replyToId") var replyToId: Long? = null,
    @SerializedName("replyToMessage") var replyToMessage: String? = null,
    @SerializedName("replyToName") var replyToName: String? = null,
    @SerializedName("replyToType") var replyToType: String? = null,
    @SerializedName("reactions") var reactions: List<MessageReaction> = mutableListOf(),
    var localPath: String? = null,
    var isOrderDetails: Boolean = false,
    var orderId: String? = null,
    var serviceName: String? = null,
    var orderPrice: String? = null,
    var orderAddress: String? = null,
    var isDateHeader: Boolean = false,
    var dateHeaderText: String? = null,
    var status: String = "sent"
) {
    // Unlike the other three kinds, an image counts only by its flag or type; a non-empty imageUrl
    // alone gives false.
    var isImage: Boolean
        get() = _isImage || type == "image"
        set(value) {
            _isImage = value
            // Setting false leaves type alone, so a message with type "image" still reads isImage
            // as true afterwards.
            if (value) type = "image"
        }

    var isVoice: Boolean
        get() = _isVoice || !voicePath.isNullOrEmpty() || type == "voice"
        set(value) {
            _isVoice = value
            if (value) type = "voice"
        }

    var isVideo: Boolean
        get() = _isVideo || !videoPath.isNullOrEmpty() || type == "video"
        set(value) {
            _isVideo = value
            if (value) type = "video"
        }

    var isDocument: Boolean
        get() = _isDocument || !documentUrl.isNullOrEmpty() || type == "document"
        set(value) {
            _isDocument = value
            if (value) type = "document"
        }

    // Returns content, the field that Gson fills from the "message" key.
    fun getMessage(): String? = content

    companion object {
        fun createVoiceMessage(voicePath: String, timestamp: String, isMine: Boolean): ChatMessage {
            return ChatMessage(
                content = "🎤 Voice Message",
                timestamp = timestamp,
                isMine = isMine
            ).apply {
                this.voicePath = voicePath
                // The getter already reads true from the path; the setter also stores the flag and
                // sets type to "voice".
                isVoice = true
            }
        }
    }
}
