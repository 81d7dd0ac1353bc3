/*
 * Holds one transaction record as nullable, mutable strings, amount and timestamp included, so any
 * field may be absent.
 */
package com.velvirex.servicemanapp.models

data class Transaction(
    var id: String? = null,
    var type: String? = null,
    var title: String? = null,
    var description: String? = null,
    var amount: String? = null,
    var timestamp: String? = null,
    var number: String? = null,
    var profileImage: String? = null
)
