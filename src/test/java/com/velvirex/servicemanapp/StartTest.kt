package com.velvirex.servicemanapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = AppRule()

    @Test
    fun newInstallShowsWelcome() {
        pointAppAtBackend()
        launchApp()
        compose.onNodeWithText("Velvirex ServiceMan").assertIsDisplayed()
        compose.onNodeWithText("Create Account").assertIsDisplayed()
        compose.onNodeWithText("Log In").assertIsDisplayed()
    }

    @Test
    fun inactiveSessionStartsAtVerificationPendingWithSocketConnected() {
        val backend = pointAppAtBackend()
        val rider = loggedInRider(backend, status = "pending")
        launchApp()
        compose.onNodeWithText("Verification Pending").assertIsDisplayed()
        compose.waitFor { backend.online.containsKey(rider.userId) }
        assertTrue(backend.online.containsKey(rider.userId))
    }
}
