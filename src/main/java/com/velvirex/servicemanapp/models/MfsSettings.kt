/*
 * Resolves a role name to its limit configuration in the role-keyed map parsed from the "limits"
 * JSON object.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MfsSettings(
    @SerializedName("limits")
    val limits: Map<String, MfsLimitConfig>? = null
) : Serializable {
    
    fun getLimitsForRole(role: String?): MfsLimitConfig? {
        if (limits == null || role == null) return null
        
        // Try exact match
        if (limits.containsKey(role)) return limits[role]
        
        // Try case-insensitive match
        for (key in limits.keys) {
            // If several keys match when case is ignored, the first in map iteration order wins.
            if (key.equals(role, ignoreCase = true)) {
                return limits[key]
            }
        }
        
        return null
    }
}
