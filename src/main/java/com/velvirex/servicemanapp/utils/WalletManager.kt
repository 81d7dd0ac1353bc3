/*
 * Keeps the wallet balance and its transaction list in ServiceManPrefs. debit and credit both go
 * through record, which writes the new balance and the list, with the new entry first, in one
 * edit. Nothing is cached in memory: every read goes back to the preferences file, so separate
 * instances agree.
 */
package com.velvirex.servicemanapp.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velvirex.servicemanapp.models.Transaction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The rider's wallet balance: the one Home keeps in ServiceManPrefs "balance". */
class WalletManager private constructor(context: Context) {
    /**
     * applicationContext keeps the instance from holding on to an activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)

    /**
     * The balance is stored as a Float, so it keeps only about 7 significant digits, and cents on
     * large balances can drift.
     */
    fun getBalance(): Double = prefs.getFloat("balance", 0f).toDouble()

    fun getFormattedBalance(): String = String.format(Locale.US, "৳ %,.2f", getBalance())

    /** Takes the amount out of the balance and records it; false, and nothing changes, when it is over the balance. */
    fun debit(amount: Double, type: String, title: String, number: String): Boolean {
        // An amount equal to the balance is accepted and leaves 0. Zero and negative amounts are
        // refused.
        if (amount <= 0 || amount > getBalance()) return false
        record(-amount, type, title, number)
        return true
    }

    /** Adds a top-up to the balance and records it. */
    fun credit(amount: Double, type: String, title: String, number: String): Boolean {
        if (amount <= 0) return false
        record(amount, type, title, number)
        return true
    }

    private fun record(change: Double, type: String, title: String, number: String) {
        // The id is the current time in milliseconds. A change of -200 is written as "-৳ 200.00",
        // and the type is reused as the description.
        val record = Transaction(
            id = System.currentTimeMillis().toString(), type = type, title = title, description = type,
            amount = String.format(Locale.US, "%s৳ %,.2f", if (change < 0) "-" else "+", Math.abs(change)),
            timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()), number = number
        )
        // The balance and the list go into one editor, so they are saved together. apply writes to
        // disk in the background, but later reads in this process already see the new values.
        prefs.edit()
            .putFloat("balance", (getBalance() + change).toFloat())
            .putString("wallet_transactions", Gson().toJson(listOf(record) + getTransactions()))
            .apply()
    }

    /**
     * With no list saved, the "[]" default parses to an empty list.
     */
    fun getTransactions(): List<Transaction> =
        Gson().fromJson(prefs.getString("wallet_transactions", "[]"), object : TypeToken<List<Transaction>>() {}.type)

    companion object {
        // Builds a new instance on every call. Shared state lives only in the preferences file.
        @JvmStatic
        fun getInstance(context: Context): WalletManager = WalletManager(context)
    }
}
