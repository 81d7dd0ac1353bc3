/*
 * Asserts PinValidator's rules: a PIN must be exactly five digits, repeated digits and ascending
 * or descending runs count as weak, and validateOrError returns a message on failure or null on
 * success.
 */
package com.velvirex.servicemanapp.ui.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PinValidatorTest {

    @Test
    fun formatNeedsExactlyFiveDigits() {
        assertTrue(PinValidator.isValidFormat("73915"))
        assertFalse(PinValidator.isValidFormat("7391"))
        assertFalse(PinValidator.isValidFormat("739150"))
        assertFalse(PinValidator.isValidFormat("73a15"))
        assertEquals("PIN must be exactly 5 digits", PinValidator.validateOrError("123"))
    }

    @Test
    fun weakPinsAreRefused() {
        assertTrue(PinValidator.isWeak("44444"))
        assertTrue(PinValidator.isWeak("01234"))
        assertTrue(PinValidator.isWeak("34567"))
        assertTrue(PinValidator.isWeak("98765"))
        // 56789 has a valid format, so the strength message is the one expected.
        assertEquals("Choose a stronger PIN (avoid 12345, 11111, sequences)", PinValidator.validateOrError("56789"))
    }

    @Test
    fun strongPinPasses() {
        assertFalse(PinValidator.isWeak("73915"))
        // 12346 differs from the run 12345 only in its last digit, yet must not count as weak.
        assertFalse(PinValidator.isWeak("12346"))
        assertNull(PinValidator.validateOrError("73915"))
    }
}
