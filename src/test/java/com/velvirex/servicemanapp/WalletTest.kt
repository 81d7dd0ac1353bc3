package com.velvirex.servicemanapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun walletOpensFromHomeWithItsCards() {
        loggedInRider(pointAppAtBackend())
        launchApp()
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Wallet").performClick()
        compose.waitForText("My Wallet")
        compose.waitForText("MERCHANT PLATINUM")
        compose.onNodeWithText("Send").assertExists()
        compose.onNodeWithText("Home").performClick()
        compose.waitForText("Hello, Test Rider")
    }
}
