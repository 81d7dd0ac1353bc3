/*
 * Tests the rider's Home dashboard: its order tabs, accepting and declining, completing an order
 * and the earnings it adds, live new-order notifications, calling the customer, the earnings
 * period, and the button that opens the current order's map. Each test starts from an empty orders
 * map and a logged-in rider, then adds orders with `customerOrder`. Some orders are set straight
 * to `rider_assigned` with the rider's id so Home treats them as current. Assertions check both
 * the screen and the backend's orders map, and started activities are read from the Robolectric
 * application shadow.
 */
package com.velvirex.servicemanapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.velvirex.stub.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = AppRule()
    private lateinit var backend: StubBackend
    private lateinit var riderId: String

    @Before
    fun rider() {
        backend = pointAppAtBackend()
        // Clearing leaves only the orders the test creates, which the empty-tab texts depend on.
        backend.orders.clear()
        riderId = loggedInRider(backend).userId!!
    }

    /**
     * `nextStartedActivity` removes the intent it returns from the queue, so each call yields the
     * next started activity, or null when none are left.
     */
    private fun startedIntent(): Intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    @Test
    fun dashboardListsUpcomingOrdersByTab() {
        customerOrder(backend)
        launchApp()
        // A new, unassigned order is not a current order; it appears only under Upcoming.
        compose.waitForText("No current orders")
        compose.onNodeWithText("Upcoming").performClick()
        compose.waitForText("Karim Ahmed")
        compose.onNodeWithText("Past Booking").performClick()
        compose.waitForText("No canceled orders")
    }

    @Test
    fun acceptOpensTheOrderMapWithPositionAndDirections() {
        val order = customerOrder(backend).get("order_id").asString
        // The permission and a GPS fix are set before launch, so the map can show the rider's
        // position; 23.8103 is shown with five decimals as "23.81030".
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.8103; longitude = 90.4125 })
        launchApp()
        compose.onNodeWithText("Upcoming").performClick()
        compose.waitForText("Accept")
        compose.onNodeWithText("Accept").performScrollTo().performClick()
        compose.waitForText("Customer: Karim Ahmed")
        assertEquals("rider_assigned", backend.orders[order]!!.get("status").asString)
        assertEquals(riderId, backend.orders[order]!!.get("rider_id").asString)
        compose.onNodeWithText("Order #$order").assertExists()
        compose.onNodeWithText("Pickup: House 12, Mirpur 2, Dhaka").assertExists()
        compose.onNodeWithText("Drop-off: Road 32, Dhanmondi, Dhaka").assertExists()
        compose.waitForText("Your position: 23.81030, 90.41250")
        compose.onNodeWithText("Navigate").performClick()
        // The sequence ends at the first null, and `first` skips other started activities until
        // the view intent; it throws if there is none.
        val intent = generateSequence { startedIntent() }.first { it.action == Intent.ACTION_VIEW }
        // The directions link uses the pickup address as the origin and the drop-off address as
        // the destination.
        assertEquals("House 12, Mirpur 2, Dhaka", intent.data!!.getQueryParameter("origin"))
        assertEquals("Road 32, Dhanmondi, Dhaka", intent.data!!.getQueryParameter("destination"))
    }

    @Test
    fun declineMovesTheOrderToPastBookings() {
        val order = customerOrder(backend).get("order_id").asString
        launchApp()
        compose.onNodeWithText("Upcoming").performClick()
        compose.waitForText("Decline")
        compose.onNodeWithText("Decline").performScrollTo().performClick()
        compose.waitForText("rider_declined")
        // The rider's id must appear in the order's `declined_by` array, checked as text.
        assertTrue(backend.orders[order]!!.getAsJsonArray("declined_by").toString().contains(riderId))
    }

    @Test
    fun completingTheCurrentOrderRaisesEarnings() {
        // A price of 150.0 is expected to show as "৳ 150.00" once delivered.
        val order = customerOrder(backend, price = 150.0).apply {
            addProperty("status", "rider_assigned"); addProperty("rider_id", riderId)
        }.get("order_id").asString
        // the rider's first order: nothing was earned before it
        appContext.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE).edit().remove("balance").commit()
        launchApp()
        compose.waitForText("Mark as Delivered")
        // With the stored balance removed, the card starts at zero before delivery.
        compose.onNodeWithText("৳ 0.00").assertExists()
        compose.onNodeWithText("Mark as Delivered").performScrollTo().performClick()
        compose.waitForText("৳ 150.00")
        assertEquals("completed", backend.orders[order]!!.get("status").asString)
    }

    @Test
    fun newOrderAppearsLiveWithANotification() {
        launchApp()
        // Settings and back through the bottom bar's Home, twice: still one notification an order
        repeat(2) {
            compose.waitForText("Hello, Test Rider")
            compose.onNodeWithText("Settings").performClick()
            compose.waitForText("Support & Help")
            compose.onNodeWithText("Home").performClick()
        }
        compose.waitForText("Hello, Test Rider")
        compose.onNodeWithText("Upcoming").performClick()
        compose.waitForText("No upcoming requests")
        // The new order is created only after the rider's socket is online, so it is pushed live
        // instead of loaded at launch.
        compose.waitFor { backend.online.containsKey(riderId) }
        customerOrder(backend, customer = "Nadia Islam")
        compose.waitForText("Nadia Islam")
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        compose.waitFor { shadowOf(nm).allNotifications.isNotEmpty() }
        assertEquals("New Courier request", shadowOf(nm).allNotifications[0].extras.getString("android.title"))
        customerOrder(backend, customer = "Omar Faruk")
        compose.waitForText("Omar Faruk")
        compose.waitFor { shadowOf(nm).allNotifications.size >= 2 }
        // The test first waits for at least two notifications, then requires exactly two, so a
        // duplicate from the repeated Home visits would fail it.
        assertEquals(2, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun callCustomerOpensTheDialer() {
        customerOrder(backend)
        launchApp()
        compose.onNodeWithText("Upcoming").performClick()
        compose.waitForText("Call")
        compose.onNodeWithText("Call").performClick()
        compose.waitForIdle()
        val intent = startedIntent()
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The dialer intent carries the customer's number as a `tel:` URI; it is only opened, not
        // called.
        assertEquals("tel:+8801711000222", intent.data.toString())
    }

    @Test
    fun earningsPeriodChangesTheChartSeries() {
        launchApp()
        compose.waitForText("Weekly")
        compose.onNodeWithText("Weekly").performClick()
        compose.onNodeWithText("Daily").performClick()
        compose.waitForText("compared to last day")
        val history = appContext.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE).getString("earning_history", "")!!
        // Choosing Daily stores twelve comma-separated values as the earnings history.
        assertEquals(12, history.split(",").size)
    }

    @Test
    fun ordersButtonOpensTheCurrentOrderMap() {
        launchApp()
        // The button labelled "Upgrade" opens the current order's map, which is empty at first.
        compose.waitForText("Upgrade")
        compose.onNodeWithText("Upgrade").performClick()
        compose.waitForText("You have no current order")
        // The order becomes current only after the map was shown empty, so reopening it must
        // reload the orders.
        val order = customerOrder(backend).apply {
            addProperty("status", "rider_assigned"); addProperty("rider_id", riderId)
        }.get("order_id").asString
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Upgrade").performClick()
        compose.waitForText("Order #$order")
        compose.onNodeWithText("Customer: Karim Ahmed").assertExists()
    }
}
