/*
 * Renders the service man's home screen with a header, order tabs, an order list, an add button
 * and a bottom navigation bar, all driven by ServiceManHomeViewModel. The ViewModel's flows are
 * collected as Compose state, so every emission recomposes the screen, and the selected tab picks
 * which order list is shown. User actions go back to the ViewModel as ServiceManHomeContract
 * events. One long-running effect collector turns the ViewModel's one-shot effects into
 * navigation, toasts, the dialer or a permission request. A broadcast receiver that lives as long
 * as the screen reloads the data on demand.
 */
package com.velvirex.servicemanapp.ui.home

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Divider
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velvirex.servicemanapp.R
import com.velvirex.servicemanapp.ui.home.components.HomeTopSection
import com.velvirex.servicemanapp.ui.home.components.OrderTabBar
import com.velvirex.servicemanapp.ui.theme.PrimaryOrange

/**
 * Used behind the scrolling list; the bottom bar's divider uses the same colour value.
 */
private val PageBackground = Color(0xFFF3F4F6)

/**
 * Only the navigation callbacks come from the caller. onCurrentLocationClick defaults to a no-op,
 * so a NavigateToOrderMap effect does nothing unless the caller supplies it. The default
 * viewModel() is scoped to the nearest ViewModelStoreOwner, so the same instance survives
 * recomposition.
 */
@Composable
fun ServiceManHomeScreen(
    onProfileClick: () -> Unit,
    onWalletClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onMessageClick: () -> Unit,
    onOrdersClick: () -> Unit,
    onChatArrowClick: (name: String, id: String, orderId: String?) -> Unit,
    onCurrentLocationClick: (orderId: String, pickup: String, drop: String, customer: String) -> Unit = { _, _, _, _ -> },
    viewModel: ServiceManHomeViewModel = viewModel()
) {
    // Collect state from ViewModel
    val upcoming by viewModel.upcomingRequests.collectAsState()
    val current by viewModel.currentOrders.collectAsState()
    val canceled by viewModel.canceledOrders.collectAsState()
    val totalUnread by viewModel.totalUnreadCount.collectAsState()
    // Passed to the header as chart values and recollected whenever the earning period changes the
    // flow's contents.
    val earningHistory by viewModel.earningHistory.collectAsState()

    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions instead of fetching it on
    // each pass.
    val prefs = remember { context.getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE) }

    // These are read on each recomposition but are not observed, so a changed name or phone shows
    // only when something else recomposes the screen. The elvis covers the nullable String? that
    // getString returns in Kotlin.
    val userName = prefs.getString("user_name", "Service Man") ?: "Service Man"
    val userPhone = prefs.getString("user_phone", "") ?: ""

    // Handle status bar color using view context for activity
    val view = LocalView.current
    // isInEditMode is true in the layout preview, where no activity window exists to recolour.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the orange status bar is
        // reapplied even if another screen changed it.
        SideEffect {
            // Unwrap the context until the hosting activity is found
            var currentContext = view.context
            // The loop stops at the first Activity or at a context that wraps nothing. For
            // example, a ContextThemeWrapper around the activity takes one step.
            while (currentContext is ContextWrapper && currentContext !is Activity) {
                currentContext = currentContext.baseContext
            }
            // as? yields null when no Activity was found, and then the window is left untouched.
            val window = (currentContext as? Activity)?.window
            if (window != null) {
                window.statusBarColor = PrimaryOrange.toArgb()
                // false asks for light status bar icons, which stay readable on the orange bar.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
            }
        }
    }

    // SMS Permission handling
    val smsPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { _ -> }
    )

    // Load data when screen is displayed
    LaunchedEffect(Unit) {
        // With the key Unit, this block runs once per entry into composition. It loads data first
        // and then collects effects, and collect suspends until the screen leaves composition.
        // Because the block never restarts, the callbacks it invokes are the ones captured in the
        // first composition. For chat, a null order.orderId falls back to the numeric id as a
        // string.
        viewModel.loadData()

        // Collect effects from ViewModel
        viewModel.effect.collect { effect ->
            when (effect) {
                is ServiceManHomeViewModel.HomeEffect.NavigateToOrderMap -> {
                    // Navigate to order map screen with all order details
                    onCurrentLocationClick(effect.orderId, effect.pickup, effect.drop, effect.customer)
                }
                is ServiceManHomeViewModel.HomeEffect.ShowMessage -> {
                    // The toast is shown with the composition's context, so it appears over the
                    // current screen.
                    Toast.makeText(context, effect.text, Toast.LENGTH_SHORT).show()
                }
                is ServiceManHomeViewModel.HomeEffect.OpenPhoneDialer -> {
                    // Open phone dialer with the phone number
                    val cleanedPhone = effect.phoneNumber.replace(Regex("[^0-9+]"), "")
                    // The number is first stripped of everything except digits and '+', so "+1
                    // (555) 123-4567" becomes "+15551234567". ACTION_DIAL only pre-fills the
                    // dialer, so no call permission is needed.
                    val intent = Intent(Intent.ACTION_DIAL).apply {
                        data = Uri.parse("tel:$cleanedPhone")
                    }
                    context.startActivity(intent)
                }
                is ServiceManHomeViewModel.HomeEffect.RequestSmsPermission -> {
                    // Request SMS permission from user
                    smsPermissionLauncher.launch(Manifest.permission.SEND_SMS)
                }
                is ServiceManHomeViewModel.HomeEffect.NavigateToChat -> {
                    // Navigate to chat with customer
                    onChatArrowClick(
                        effect.partnerName,
                        effect.partnerId,
                        effect.order.orderId ?: effect.order.id.toString()
                    )
                }
            }
        }
    }

    // Register broadcast receiver for order refresh
    DisposableEffect(Unit) {
        // Any matching broadcast triggers a full reload. The intent's contents are ignored.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Reload orders when broadcast is received
                viewModel.loadData()
            }
        }
        // Only this app-specific action string is matched.
        val filter = IntentFilter("com.velvirex.servicemanapp.REFRESH_ORDERS")

        // The receiver-export flag exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts from reaching this receiver, while older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }

        // Unregistering on the same context that registered the receiver pairs the two calls and
        // stops reloads after the screen is gone.
        onDispose {
            context.unregisterReceiver(receiver)
        }
    }

    var isRefreshing by remember { mutableStateOf(false) }

    // Get the appropriate list based on selected tab
    val displayList = when (viewModel.selectedTab) {
        "Upcoming" -> upcoming
        "Current" -> current
        else -> canceled
    }

    // This mirrors the list selection above. Any tab string other than "Upcoming" or "Current",
    // whether "Canceled" or an unknown value, falls to the canceled list and its message.
    val emptyMessage = when (viewModel.selectedTab) {
        "Upcoming" -> "No upcoming requests"
        "Current" -> "No current orders"
        else -> "No canceled orders"
    }

    // On the bottom bar, Home does nothing because this is already the home screen. The Orders
    // slot goes through the ViewModel as an event, the Upgrade item calls onOrdersClick, and
    // Rewards keeps its no-op default.
    Scaffold(
        bottomBar = {
            ServiceManBottomNav(
                selected = "Home",
                onHomeClick = {},
                onOrdersClick = {
                    viewModel.onEvent(ServiceManHomeContract.Event.OrdersTabClicked)
                },
                onWalletClick = onWalletClick,
                onSettingsClick = onSettingsClick,
                onUpgradeClick = onOrdersClick
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The Box lets the floating button overlay the bottom-right of the scrolling list
            // instead of taking space in it.
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(PageBackground)
            ) {
                // Header with the earnings card
                item {
                    // balance and earningPeriod are read straight from the ViewModel, and a period
                    // change goes back through updateEarningPeriod, which decides what
                    // earningHistory emits.
                    HomeTopSection(
                        userName = userName,
                        userPhone = userPhone,
                        balance = viewModel.balance,
                        onProfileClick = onProfileClick,
                        onChatListClick = onMessageClick,
                        unreadCount = totalUnread,
                        chartValues = earningHistory,
                        earningPeriod = viewModel.earningPeriod,
                        onPeriodChange = viewModel::updateEarningPeriod
                    )
                }

                // Orders Section with Tabs
                item {
                    // Selecting a tab only raises an event. The shown list and empty message
                    // change once viewModel.selectedTab changes and the screen recomposes.
                    OrderTabBar(
                        selectedTab = viewModel.selectedTab,
                        onTabSelected = { tab ->
                            viewModel.onEvent(ServiceManHomeContract.Event.TabSelected(tab))
                        }
                    )
                }

                // Orders List
                if (displayList.isEmpty()) {
                    // An empty list still renders one item, so the header and tabs stay above the
                    // message.
                    item {
                        EmptyOrdersState(message = emptyMessage)
                    }
                } else {
                    // No key is given, so item identity follows list position rather than order
                    // identity.
                    items(displayList) { order ->
                        // Check if this order has an active conversation
                        val conversationId = viewModel.getConversationIdForOrder(order.orderId)
                        // takeIf turns an empty last message into null, so the card gets no text
                        // rather than an empty string.
                        val lastMessage = viewModel.getLastMessageForOrder(order.orderId).takeIf { it.isNotEmpty() }
                        val lastMessageTime = viewModel.getLastMessageTimeForOrder(order.orderId)
                        // These per-order lookups run for each visible card on every recomposition
                        // of that item.
                        val unreadCount = viewModel.getUnreadCountForOrder(order.orderId)

                        // The same card is used for all three tabs. Accept and decline pass only
                        // the orderId, while completing calls completeOrder directly instead of
                        // raising a contract event.
                        UpcomingRequestCard(
                            order = order,
                            onAcceptClick = { acceptedOrder ->
                                viewModel.onEvent(ServiceManHomeContract.Event.AcceptRequest(acceptedOrder.orderId))
                            },
                            onDeclineClick = { declinedOrder ->
                                viewModel.onEvent(ServiceManHomeContract.Event.DeclineRequest(declinedOrder.orderId))
                            },
                            onCallClick = { phoneNumber ->
                                viewModel.onEvent(ServiceManHomeContract.Event.CallCustomer(phoneNumber))
                            },
                            onSendClick = {
                                viewModel.onEvent(ServiceManHomeContract.Event.SendMessageToCustomer(order))
                            },
                            onCompleteClick = { viewModel.completeOrder(it) },
                            onOrderClick = { clickedOrder ->
                                viewModel.onEvent(ServiceManHomeContract.Event.OrderTapped(clickedOrder))
                            },
                            conversationId = conversationId,
                            lastMessage = lastMessage,
                            lastMessageTime = lastMessageTime,
                            unreadCount = unreadCount
                        )
                    }
                }

                // Bottom spacer
                item {
                    // This adds empty space after the last card or the empty message.
                    Spacer(modifier = Modifier.height(32.dp))
                }
            }

            // FAB Add Button
            FloatingActionButton(
                onClick = {
                    viewModel.onEvent(ServiceManHomeContract.Event.AddButtonClicked)
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                shape = CircleShape,
                containerColor = PrimaryOrange,
                contentColor = Color.White,
            ) {
                // The button itself raises AddButtonClicked, and the ViewModel decides what adding
                // means.
                Icon(Icons.Default.Add, contentDescription = "Add", modifier = Modifier.size(24.dp))
            }
        }
    }
}

// ----- Bottom Navigation Bar -----

@Composable
fun ServiceManBottomNav(
    selected: String,
    onHomeClick: () -> Unit,
    onOrdersClick: () -> Unit = {},
    onWalletClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onRewardsClick: () -> Unit = {},
    onUpgradeClick: () -> Unit = {}
) {
    // The bar has a fixed 75dp height, with a shadow so it reads as separate from the list above.
    Surface(
        modifier = Modifier.fillMaxWidth().height(75.dp),
        color = Color.White,
        shadowElevation = 16.dp
    ) {
        Column {
            // This is a 1dp rule in the page background colour along the top edge of the bar.
            Divider(thickness = 1.dp, color = Color(0xFFF3F4F6))
            Row(
                modifier = Modifier.fillMaxSize().padding(bottom = 5.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ✅ Rewards (Leftmost)
                BottomNavItem("Rewards", R.drawable.ic_nav_reward, selected == "Rewards", onRewardsClick)

                // ✅ Orders / Upgrade Icon
                BottomNavItem("Upgrade", R.drawable.ic_document, selected == "Upgrade", onUpgradeClick)

                // Selection is plain string equality against each label, so a selected value
                // matching no label highlights nothing.
                BottomNavItem("Home", R.drawable.ic_home, selected == "Home", onHomeClick)
                BottomNavItem("Wallet", R.drawable.ic_nav_wallet, selected == "Wallet", onWalletClick)

                // ✅ Settings (Rightmost)
                BottomNavItem("Settings", R.drawable.ic_nav_settings_custom, selected == "Settings", onSettingsClick)
            }
        }
    }
}

/**
 * Each item takes the full bar height at a fixed 70dp width, and the whole column is the click
 * target. When selected, the icon and label turn orange and the label turns bold; otherwise both
 * are grey.
 */
@Composable
private fun BottomNavItem(
    label: String,
    icon: Int, // ✅ reading from custom drawable
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(70.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description for accessibility services.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = label,
            modifier = Modifier.size(26.dp),
            tint = if (isSelected) PrimaryOrange else Color(0xFF9CA3AF)
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = label,
            color = if (isSelected) PrimaryOrange else Color(0xFF9CA3AF),
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
