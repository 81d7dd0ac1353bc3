/*
 * Holds transaction limits that Gson reads from JSON: general daily, monthly, per-transaction
 * maximum and charge values, plus amount and count limits for each operation (send, withdraw,
 * top-up, recharge, payment and loan). Each per-operation amount limit is kept in a private raw
 * field and exposed only through a computed getter, which uses the general daily or monthly value
 * when the raw one is not positive, so callers should read those getters. Count limits have no
 * fallback and are read as stored. Every field defaults to zero, so any key missing from the JSON
 * reads as 0.
 */
package com.velvirex.servicemanapp.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * which Gson can use so that omitted keys keep their zero defaults.
 */
data class MfsLimitConfig(
    @SerializedName("daily") val daily: Float = 0f,
    @SerializedName("monthly") val monthly: Float = 0f,
    @SerializedName("max_txn") val maxTxn: Float = 0f,
    @SerializedName("charge") val charge: Float = 0f,

    // Per-operation limits
    @SerializedName("send_daily") private val _sendDaily: Float = 0f,
    @SerializedName("send_monthly") private val _sendMonthly: Float = 0f,
    @SerializedName("send_count_daily") val sendCountDaily: Int = 0,
    @SerializedName("send_count_monthly") val sendCountMonthly: Int = 0,

    @SerializedName("withdraw_daily") private val _withdrawDaily: Float = 0f,
    @SerializedName("withdraw_monthly") private val _withdrawMonthly: Float = 0f,
    @SerializedName("withdraw_count_daily") val withdrawCountDaily: Int = 0,
    @SerializedName("withdraw_count_monthly") val withdrawCountMonthly: Int = 0,
    @SerializedName("min_withdraw") private val _minWithdraw: Float = 0f,

    @SerializedName("topup_daily") private val _topupDaily: Float = 0f,
    @SerializedName("topup_monthly") private val _topupMonthly: Float = 0f,
    @SerializedName("topup_count_daily") val topupCountDaily: Int = 0,
    @SerializedName("topup_count_monthly") val topupCountMonthly: Int = 0,

    @SerializedName("recharge_daily") private val _rechargeDaily: Float = 0f,
    @SerializedName("recharge_monthly") private val _rechargeMonthly: Float = 0f,
    @SerializedName("recharge_count_daily") val rechargeCountDaily: Int = 0,
    @SerializedName("recharge_count_monthly") val rechargeCountMonthly: Int = 0,

    @SerializedName("payment_daily") private val _paymentDaily: Float = 0f,
    @SerializedName("payment_monthly") private val _paymentMonthly: Float = 0f,
    @SerializedName("payment_count_daily") val paymentCountDaily: Int = 0,
    @SerializedName("payment_count_monthly") val paymentCountMonthly: Int = 0,

    @SerializedName("loan_daily") private val _loanDaily: Float = 0f,
    @SerializedName("loan_monthly") private val _loanMonthly: Float = 0f,
    @SerializedName("loan_count_daily") val loanCountDaily: Int = 0,
    @SerializedName("loan_count_monthly") val loanCountMonthly: Int = 0

) : Serializable {
    // Per-operation limits (fall back to the general daily/monthly limit if 0)
    val sendDaily: Float get() = if (_sendDaily > 0f) _sendDaily else daily
    // The test is strictly greater than zero, so negative raw values fall back too; for example, a
    // raw 0 with monthly 50000 yields 50000, and if monthly is also 0 the result stays 0.
    val sendMonthly: Float get() = if (_sendMonthly > 0f) _sendMonthly else monthly
    // Withdrawal limits fall back the same way; for example, a raw 2000 with daily 10000 keeps
    // 2000 because the raw value is positive.
    val withdrawDaily: Float get() = if (_withdrawDaily > 0f) _withdrawDaily else daily
    val withdrawMonthly: Float get() = if (_withdrawMonthly > 0f) _withdrawMonthly else monthly
    // Default withdrawal minimum of 500 if backend didn't provide a value
    val minWithdraw: Float get() = if (_minWithdraw > 0f) _minWithdraw else 500f
    val topupDaily: Float get() = if (_topupDaily > 0f) _topupDaily else daily
    val topupMonthly: Float get() = if (_topupMonthly > 0f) _topupMonthly else monthly
    val rechargeDaily: Float get() = if (_rechargeDaily > 0f) _rechargeDaily else daily
    val rechargeMonthly: Float get() = if (_rechargeMonthly > 0f) _rechargeMonthly else monthly
    val paymentDaily: Float get() = if (_paymentDaily > 0f) _paymentDaily else daily
    val paymentMonthly: Float get() = if (_paymentMonthly > 0f) _paymentMonthly else monthly
    val loanDaily: Float get() = if (_loanDaily > 0f) _loanDaily else daily
    val loanMonthly: Float get() = if (_loanMonthly > 0f) _loanMonthly else monthly
}
