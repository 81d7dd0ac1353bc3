/*
 * Holds one chat-list entry that Gson fills from JSON. Alternate serialized names let each
 * annotated field accept both snake_case and camelCase keys, and five avatar key spellings all map
 * onto userAvatar.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and missing JSON keys keep
 * these defaults: an absent lastMsgTimestamp becomes the moment of parsing, and an absent
 * user_type becomes "user". Fields without annotations are matched by their own Kotlin names.
 */
data class Conversation(
    @SerializedName(value = "user_id", alternate = ["userId"])
    var userId: String = "",
    
    @SerializedName("userName")
    var userName: String = "",
    
    @SerializedName("lastMessage")
    var lastMessage: String? = null,
    
    @SerializedName("time")
    var time: String? = null,
    
    @SerializedName(value = "unreadCount", alternate = ["unread_count"])
    var unreadCount: Int = 0,
    
    @SerializedName(value = "profile_image", alternate = ["profileImage", "userAvatar", "avatar", "user_avatar"])
    var userAvatar: String? = null,
    
    @SerializedName(value = "isOnline", alternate = ["is_online"])
    var isOnline: Boolean = false,
    
    @SerializedName("lastSeen")
    var lastSeen: String? = null,
    
    var isTyping: Boolean = false,
    
    var isArchived: Boolean = false,
    var isPinned: Boolean = false,
    var isBlocked: Boolean = false,
    
    // Status of the last message
    @SerializedName(value = "lastMsgStatus", alternate = ["last_msg_status"])
    var lastMsgStatus: String = "none",
 
    // Timestamp of the last message in milliseconds
    var lastMsgTimestamp: Long = System.currentTimeMillis(),
    
    // Order ID
    var orderId: String? = null,

    @SerializedName(value = "user_type", alternate = ["userType"])
    var userType: String? = "user",
    
    @SerializedName("phone")
    var phone: String? = null,
    
    @SerializedName("email")
    var email: String? = null
)
