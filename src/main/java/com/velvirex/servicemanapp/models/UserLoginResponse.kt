/*
 * Carries a login reply: a token, the user, and whether a device OTP step must follow before login
 * completes.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName

data class UserLoginResponse(
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: User? = null,
    @SerializedName("requires_device_otp") val requiresDeviceOtp: Boolean? = false,

)
