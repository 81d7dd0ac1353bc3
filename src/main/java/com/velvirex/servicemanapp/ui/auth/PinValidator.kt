package com.velvirex.servicemanapp.ui.auth

/**
 * Validates 5-digit PINs for strength.
 * Weak PINs: all same digits, common listed PINs, or sequential (12345, 54321).
 */
object PinValidator {
    private const val PIN_LENGTH = 5

    private val WEAK = setOf(
        "00000",
        "11111",
        "22222",
        "33333",
        "44444",
        "55555",
        "66666",
        "77777",
        "88888",
        "99999",
        "12345",
        "54321",
        "01234",
        "43210",
    )

    fun isValidFormat(pin: String): Boolean =
        pin.length == PIN_LENGTH && pin.all { it.isDigit() }

    fun isWeak(pin: String): Boolean {
        // Bad format counts as weak, and this guard keeps digitToInt below from seeing non-digits.
        if (!isValidFormat(pin)) return true
        if (pin in WEAK) return true
        if (pin.all { it == pin[0] }) return true
        var asc = true
        var desc = true
        // Steps must be exactly +1 or -1 with no wraparound, so 23456 and 65432 are weak but 89012
        // is not.
        for (i in 1 until pin.length) {
            if (pin[i].digitToInt() != pin[i - 1].digitToInt() + 1) asc = false
            if (pin[i].digitToInt() != pin[i - 1].digitToInt() - 1) desc = false
        }
        return asc || desc
    }

    /** Returns an error message if the PIN is not acceptable, or null if valid. */
    fun validateOrError(pin: String): String? = when {
        // Format is checked first so malformed input gets the length message, not the weak-PIN
        // one.
        !isValidFormat(pin) -> "PIN must be exactly $PIN_LENGTH digits"
        isWeak(pin) -> "Choose a stronger PIN (avoid 12345, 11111, sequences)"
        else -> null
    }
}
