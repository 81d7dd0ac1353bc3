package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName

/** An order (parcel, ride or service job) as the backend lists it for riders. */
data class ParcelItem(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("order_id") val orderId: String? = null,
    @SerializedName("status") var status: String? = null,
    @SerializedName("payment_status") var paymentStatus: String? = null,
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("user_phone") val userPhone: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("delivery_address") val deliveryAddress: String? = null,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("service_type") val serviceType: String? = null,
    @SerializedName("pickup_time") val pickupTime: String? = null,
    @SerializedName("delivery_time") val deliveryTime: String? = null,
    @SerializedName("duration") val duration: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
