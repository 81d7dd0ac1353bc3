/*
 * Models a user account that Gson fills from JSON and that can be passed around as Serializable.
 * Several fields accept more than one JSON key spelling. Status decides whether the account counts
 * as active.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Fields with alternates take any listed key, so user_id, id or userId all fill userId, and
 * pin_set or pinSet fills pinSet.
 */
data class User(
    @SerializedName(value = "user_id", alternate = ["id", "userId"])
    var userId: String? = null,
    @SerializedName(value = "full_name", alternate = ["fullName", "name"])
    var fullName: String? = null,
    @SerializedName("phone")
    var phone: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("profile_image")
    var profileImage: String? = null,
    @SerializedName(value = "user_type", alternate = ["userType"])
    var userType: String? = null,
    @SerializedName("isOnline")
    var isOnline: Boolean = false,
    @SerializedName("roles") var roles: List<String>? = null,
    @SerializedName("vehicle_info") var vehicleInfo: VehicleInfo? = null,
    @SerializedName("documents") var documents: Map<String, DocumentInfo>? = null,
    @SerializedName("status") var status: String? = null,
    @SerializedName(value = "pin_set", alternate = ["pinSet"]) var pinSet: Boolean? = null,
    @SerializedName("date_of_birth") var dateOfBirth: String? = null
): Serializable {
    fun isAccountActive(): Boolean {
        // A missing or blank status counts as active, so null, "ACTIVE" and "Active" all return
        // true, while "suspended" returns false.
        return status.isNullOrBlank() || status.equals("active", ignoreCase = true)
    }
}
