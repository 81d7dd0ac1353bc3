/*
 * Holds display data for one crypto asset, with preformatted balance strings.
 */
package com.velvirex.servicemanapp.models

data class CryptoItem(
    val name: String,
    val symbol: String,
    val network: String,
    val iconRes: Int,
    val networkIconRes: Int,
    val balanceUsd: String,
    val balanceCrypto: String
)
