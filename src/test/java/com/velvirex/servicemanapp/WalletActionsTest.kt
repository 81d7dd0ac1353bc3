/*
 * Drives the action screens reached from the Wallet tab: Pay, Add money, Statement, Limit and
 * Loan, and Scan. openWalletAction logs a rider in, launches, and opens one action by its label.
 * Results are checked on screen and through the WalletManager singleton's balance and
 * transactions. The statement test seeds transactions and the balance in "ServiceManPrefs" before
 * launch. The scan test answers the camera request with a bitmap through Robolectric's activity
 * shadow.
 */
package com.velvirex.servicemanapp

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velvirex.servicemanapp.models.Transaction
import com.velvirex.servicemanapp.utils.WalletManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletActionsTest {
    @get:Rule
    val compose = AppRule()

    /**
     * Returns the scenario so that takePicture can answer the camera request on its activity.
     */
    private fun openWalletAction(label: String): ActivityScenario<MainActivity> {
        loggedInRider(pointAppAtBackend())
        val app = launchApp()
        compose.onNodeWithText("Wallet").performClick()
        compose.waitForText(label)
        compose.onNodeWithText(label).performScrollTo().performClick()
        return app
    }

    private fun balance() = WalletManager.getInstance(appContext).getBalance()

    @Test
    fun payWithEachKindOfMethodShowsItsStatus() {
        openWalletAction("Pay")
        // Each pair maps the button label to the method named on the receipt. After every success
        // the flow returns to My Wallet and reopens Pay. The exception is after Cash, the last
        // method, so the loop ends on the wallet.
        for (method in listOf("Merchant Wallet Balance" to "Wallet", "bKash" to "bKash", "Nagad" to "Nagad", "Cash" to "Cash")) {
            compose.waitForText("Payment Method")
            compose.onNode(hasText(method.first) and hasClickAction()).performClick()
            // No amount is entered, so the button reads zero.
            compose.onNodeWithText("Pay ৳ 0.00").performClick()
            compose.waitForText("Payment Successful")
            compose.onNodeWithText("Method: ${method.second}").assertExists()
            compose.onNodeWithText("Order ID: M-TRX-", substring = true).assertExists()
            compose.onNodeWithText("Back to Wallet").performClick()
            compose.waitForText("My Wallet")
            if (method.second != "Cash") compose.onNodeWithText("Pay").performScrollTo().performClick()
        }
    }

    @Test
    fun topUpByMobileWalletBlockchainAndANewCard() {
        openWalletAction("Add money")
        compose.waitForText("Top Up Wallet")
        // Continue stays disabled until a payment method is chosen.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Select Currency & Network").performScrollTo().performClick()
        compose.waitForText("Search", 5_000)
        compose.onAllNodesWithText("USD (USDT)")[0].performClick()
        compose.waitForText("USDT (")
        compose.onNodeWithText("Add New Card").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Card Holder Name")).performTextInput("Test Rider")
        compose.onNodeWithText("Add new card").performClick()
        compose.waitForText("Top Up Wallet")

        compose.onNodeWithText("bKash").performScrollTo().performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("Add money by bKash")
        compose.keypad("500")
        compose.keypadKey("Submit").performClick()
        compose.waitForText("My Wallet")
        // The starting 5323 plus the 500 top-up gives 5823. The top-up is the newest transaction,
        // at index 0.
        assertEquals(5823.0, balance(), 0.001)
        assertEquals("Top Up", WalletManager.getInstance(appContext).getTransactions()[0].type)
    }

    @Test
    fun statementListsTheMonthsTransactionsByTab() {
        val wallet = WalletManager.getInstance(appContext)
        // Writes one old transaction and a balance of 5323 to the preferences. commit writes
        // synchronously, so the values are in place before the debit and credit calls below.
        appContext.getSharedPreferences("ServiceManPrefs", 0).edit().putString("wallet_transactions", Gson().toJson(listOf(
            Transaction(id = "1", type = "Send Money", title = "Old Shop", amount = "-৳ 50.00", timestamp = "2020-01-05T10:00:00")
        ))).putFloat("balance", 5323f).commit()
        // Adds three entries in the current month: two debits and one credit. The month's view
        // must list them and must not list the seeded old entry.
        wallet.debit(500.0, "Send Money", "Karim Ahmed", "01811223344")
        wallet.debit(300.0, "Withdraw", "Nagad", "01911000111")
        wallet.credit(1000.0, "Top Up", "bKash", "bKash")
        openWalletAction("Statement")
        compose.waitForText("Karim Ahmed")
        compose.onNodeWithText("Nagad", substring = true).assertExists()
        compose.onNodeWithText("+৳ 1,000.00").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Old Shop").fetchSemanticsNodes().size)

        compose.onNodeWithText("Earning Summary").performClick()
        compose.waitForText("Top Up")
        // Send Money, Withdraw and Top Up each have one transaction, so the summary shows three "1
        // transactions" rows.
        compose.onAllNodesWithText("1 transactions", substring = true).assertCountEquals(3)
        compose.onNodeWithText("-৳ 300.00").assertExists() // a debit stays one

        compose.onNodeWithText("Earning History").performClick()
        // The month arrows are the only clickable nodes with neither text nor a content
        // description. arrows[0] steps back one month per click.
        val arrows = compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
                and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
        // toTotalMonths counts the whole months from the seeded month to the first of the current
        // month. That many clicks lands the view on the month of the old entry.
        repeat(java.time.Period.between(java.time.LocalDate.of(2020, 1, 1), java.time.LocalDate.now().withDayOfMonth(1)).toTotalMonths().toInt()) {
            arrows[0].performClick()
        }
        compose.waitForText("January 2020")
        compose.onNodeWithText("Old Shop").assertExists()
        assertEquals(0, compose.onAllNodesWithText("Karim Ahmed").fetchSemanticsNodes().size)
    }

    @Test
    fun limitsByPeriodAndLoanFollowsTheSliders() {
        openWalletAction("Limit")
        compose.waitForText("MERCHANT LIMIT")
        compose.onAllNodesWithText("2/20")[0].assertExists()
        compose.onNodeWithText("Monthly").performClick()
        compose.waitForText("45/500")
        compose.onAllNodesWithText("৳1,000,000")[0].assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        compose.waitForText("Loan")
        compose.onNodeWithText("Loan").performScrollTo().performClick()
        compose.waitForText("Merchant Business Loan")
        compose.onNodeWithText("Quick Cash").assertExists()
        // The first slider sets the loan amount to 20000 and the second sets the term to 6. Both
        // values must appear on screen.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(20000f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        compose.waitForText("৳20000")
        compose.onNodeWithText("6 Months").assertExists()
    }

    /**
     * Takes the camera request Robolectric recorded and checks that it is ACTION_IMAGE_CAPTURE. It
     * then returns RESULT_OK with the bitmap in the "data" extra, where a capture Intent delivers
     * its thumbnail.
     */
    private fun takePicture(app: ActivityScenario<MainActivity>, picture: Bitmap) = app.onActivity { activity ->
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().putExtra("data", picture))
    }

    @Test
    fun qrScanOpensSendMoneyWithTheNumber() {
        val app = openWalletAction("Scan")
        compose.waitForText("Scan QR")
        // A plain white bitmap holds no code, so the scan must report that none was found.
        takePicture(app, Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) })
        compose.waitForText("No QR code found in the picture")

        compose.onNodeWithText("Scan again").performClick()
        // Encodes the number into a 240×240 matrix and draws it pixel by pixel, with set bits
        // black and the rest white. Decoding it must open Send Money with the number already
        // filled in.
        val matrix = QRCodeWriter().encode("01711223344", BarcodeFormat.QR_CODE, 240, 240)
        val code = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (x in 0 until 240) for (y in 0 until 240) code.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        takePicture(app, code)
        compose.waitForText("Recipient number")
        compose.onNode(hasSetTextAction() and hasText("01711223344")).assertExists()
    }
}
