/*
 * Covers the wallet home and the screens that move money: the card, Send Money, Withdraw to a
 * mobile wallet, a bank or crypto. Every test starts from a balance of 5323, as the refused send
 * shows. Each action is checked through the WalletManager balance and the newest transaction.
 * openSendMoney also gives the rider a current order, so delivering it later shows that a delivery
 * credits the wallet.
 */
package com.velvirex.servicemanapp

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.velvirex.servicemanapp.utils.WalletManager
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule
    val compose = AppRule()

    @Test
    fun walletOpensFromHomeWithItsCards() {
        loggedInRider(pointAppAtBackend())
        launchApp()
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Wallet").performClick()
        compose.waitForText("My Wallet")
        compose.waitForText("MERCHANT PLATINUM")
        // The balance text can match more than one node, so only the first is checked.
        compose.onAllNodesWithText("৳ 5,323.00")[0].assertExists()
        // the start of a swipe keeps the card's details hidden; a tap shows them
        compose.onNodeWithText("MERCHANT PLATINUM").performTouchInput { down(center); moveBy(Offset(-60f, 0f)); up() }
        compose.waitForIdle()
        compose.onNodeWithText("CVV: 123").assertDoesNotExist()
        compose.onNodeWithText("MERCHANT PLATINUM").performTouchInput { click() }
        compose.waitForText("CVV: 123")
        compose.onNodeWithText("Send").assertExists()
        compose.onNodeWithText("Home").performClick()
        compose.waitForText("Hello, Test Rider")
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun openSendMoney() {
        val backend = pointAppAtBackend()
        val riderId = loggedInRider(backend).userId!!
        // a current order, to deliver once the wallet has changed the balance
        customerOrder(backend, price = 150.0).apply { addProperty("status", "rider_assigned"); addProperty("rider_id", riderId) }
        launchApp()
        compose.onNodeWithText("Wallet").performClick()
        compose.waitForText("Send")
        compose.onNodeWithText("Send").performScrollTo().performClick()
        compose.waitForText("Recipient number")
    }

    @Test
    fun sendMoneyTakesTheAmountFromTheBalance() {
        openSendMoney()
        field("Recipient number").performTextInput("01811223344")
        field("Recipient name").performTextInput("Karim Ahmed")
        // Continue stays disabled while no amount is entered.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        field("Amount").performTextInput("500")
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("To: Karim Ahmed")
        compose.waitForText("Review")
        // a quick second tap before the screen leaves takes nothing more
        val confirm = compose.onNodeWithText("Confirm").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread { confirm(); confirm() }
        compose.waitForText("৳ 4,823.00")
        val wallet = WalletManager.getInstance(appContext)
        assertEquals(4823.0, wallet.getBalance(), 0.001)
        // The newest transaction keeps the recipient number.
        assertEquals("01811223344", wallet.getTransactions()[0].number)

        // back on Home, the wallet's balance shows, and delivering an order credits that balance
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("৳ 4,823.00")
        // Delivering the 150 order credits the wallet: 4823 + 150 = 4973.
        compose.onNodeWithText("Mark as Delivered").performScrollTo().performClick()
        compose.waitForText("৳ 4,973.00")
        assertEquals(4973.0, wallet.getBalance(), 0.001)
    }

    @Test
    fun sendingMoreThanTheBalanceIsRefused() {
        openSendMoney()
        field("Recipient number").performTextInput("01811223344")
        // 999999 is more than the 5323 balance, so Confirm must show "Insufficient balance" and
        // leave the balance unchanged.
        field("Amount").performTextInput("999999")
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Review")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("Insufficient balance")
        assertEquals(5323.0, WalletManager.getInstance(appContext).getBalance(), 0.001)
    }

    /**
     * Fills in the account and amount, confirms on Review, and waits until the flow is back on My
     * Wallet.
     */
    private fun withdraw(amount: String, account: String = "01911000111") {
        field("Account number").performTextInput(account)
        field("Amount").performTextInput(amount)
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Review")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("My Wallet")
    }

    @Test
    fun withdrawToAMobileWalletAndToABank() {
        loggedInRider(pointAppAtBackend())
        launchApp()
        compose.onNodeWithText("Wallet").performClick()
        compose.waitForText("Withdraw")
        compose.onNodeWithText("Withdraw").performScrollTo().performClick()
        compose.onNodeWithText("To: Bkash").performClick()
        compose.waitForText("Nagad")
        compose.onNodeWithText("Nagad").performClick()
        compose.waitForText("To: Nagad")
        withdraw("300")
        // 5323 − 300 = 5023, recorded as a Withdraw.
        assertEquals(5023.0, WalletManager.getInstance(appContext).getBalance(), 0.001)
        assertEquals("Withdraw", WalletManager.getInstance(appContext).getTransactions()[0].type)

        compose.onNodeWithText("Withdraw").performScrollTo().performClick()
        compose.onNodeWithText("Bank").performClick()
        compose.waitForText("To: Select Bank")
        // The bank account number contains '/', '-' and '%' and must be stored exactly as typed.
        // The balance becomes 5023 − 200 = 4823.
        withdraw("200", account = "1021/0045-678%")
        assertEquals(4823.0, WalletManager.getInstance(appContext).getBalance(), 0.001)
        assertEquals("1021/0045-678%", WalletManager.getInstance(appContext).getTransactions()[0].number)
    }

    @Test
    fun withdrawInCryptoThroughBlockchainVerify() {
        loggedInRider(pointAppAtBackend())
        launchApp()
        compose.onNodeWithText("Wallet").performClick()
        compose.waitForText("Withdraw")
        compose.onNodeWithText("Withdraw").performScrollTo().performClick()
        compose.onNodeWithText("Crypto").performClick()
        compose.onNodeWithText("To: USDT (TRC20)").performClick()
        compose.waitForText("ERC20")
        compose.onAllNodesWithText("ERC20", substring = true)[0].performClick()
        compose.waitForText("To: USDT (ERC20)")
        field("Wallet address").performTextInput("0xabc123")
        field("Amount").performTextInput("1000")
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Admin Wallet Address")
        // The copied admin wallet address must be the exact text the clipboard receives.
        compose.onNodeWithContentDescription("Copy Address").performClick()
        val clip = (appContext.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip!!
        assertEquals("TVelvirexServiceManAdminWallet01", clip.getItemAt(0).text.toString())
        field("Transaction hash").performTextInput("0xfeed42")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForText("My Wallet")
        // The crypto withdrawal takes 1000: 5323 − 1000 = 4323.
        assertEquals(4323.0, WalletManager.getInstance(appContext).getBalance(), 0.001)
    }
}
