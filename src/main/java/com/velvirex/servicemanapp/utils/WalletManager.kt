package com.velvirex.servicemanapp.utils

import android.content.Context
import java.util.Locale

/** The rider's wallet balance: the one Home keeps in ServiceManPrefs "balance". */
class WalletManager private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)

    fun getBalance(): Double = prefs.getFloat("balance", 5323f).toDouble()

    fun getFormattedBalance(): String = String.format(Locale.US, "৳ %,.2f", getBalance())

    companion object {
        @JvmStatic
        fun getInstance(context: Context): WalletManager = WalletManager(context)
    }
}
