package com.velvirex.servicemanapp.utils

/** The party types the call and chat events carry: "rider" for a service man, "user" for a customer. */
object CallTypes {
    @JvmStatic
    fun canonical(type: String?): String = when (type?.trim()?.lowercase()) {
        "rider", "serviceman", "service_man", "driver" -> "rider"
        "admin", "support" -> "admin"
        else -> "user"
    }
}
