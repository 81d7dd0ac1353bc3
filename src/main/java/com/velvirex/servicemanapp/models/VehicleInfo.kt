/*
 * Describes the vehicle attached to a user, mapped by Gson and Serializable. Year is kept as text,
 * and a status missing from the JSON stays PENDING.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VehicleInfo(
    @SerializedName("model") var model: String? = null,
    @SerializedName("plateNumber") var plateNumber: String? = null,
    @SerializedName("year") var year: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("status") var status: String? = "PENDING"
): Serializable
