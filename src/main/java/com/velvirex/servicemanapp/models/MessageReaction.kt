/*
 * Gson-mapped reaction that pairs a user id with one emoji.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName

/**
 * Defaults give an empty userId and a heart emoji.
 */
data class MessageReaction(
    @SerializedName("userId")
    var userId: String = "",
    @SerializedName("emoji")
    var emoji: String = "❤️"
)
