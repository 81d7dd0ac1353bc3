/*
 * Gson-mapped, Serializable record of a document's url, status and update time.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Constructor defaults are a PENDING status with null url and updatedAt.
 */
data class DocumentInfo(
    @SerializedName("url")
    var url: String? = null,
    @SerializedName("status")
    var status: String? = "PENDING",
    @SerializedName("updatedAt")
    var updatedAt: String? = null
) : Serializable
