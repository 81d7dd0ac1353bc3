package com.velvirex.servicemanapp.ui.home

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvirex.servicemanapp.api.ApiClient
import com.velvirex.servicemanapp.api.ApiService
import com.velvirex.servicemanapp.api.await
import com.velvirex.servicemanapp.data.RiderAuthRepository
import com.velvirex.servicemanapp.models.ParcelItem
import com.velvirex.servicemanapp.security.DeviceSecurityReporter
import com.velvirex.servicemanapp.utils.NotificationHelper
import com.velvirex.servicemanapp.utils.SocketManager
import io.socket.emitter.Emitter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.sin
import com.velvirex.servicemanapp.ui.home.completeOrder as completeOrderOnServer

class ServiceManHomeViewModel(application: Application) : AndroidViewModel(application) {

    internal val _effect = MutableSharedFlow<HomeEffect>()
    val effect: SharedFlow<HomeEffect> = _effect.asSharedFlow()

    private val _upcomingRequests = MutableStateFlow<List<ParcelItem>>(emptyList())
    val upcomingRequests: StateFlow<List<ParcelItem>> = _upcomingRequests

    internal val _currentOrders = MutableStateFlow<List<ParcelItem>>(emptyList())
    val currentOrders: StateFlow<List<ParcelItem>> = _currentOrders

    private val _canceledOrders = MutableStateFlow<List<ParcelItem>>(emptyList())
    val canceledOrders: StateFlow<List<ParcelItem>> = _canceledOrders

    internal val _earningHistory = MutableStateFlow<List<Float>>(emptyList())
    val earningHistory: StateFlow<List<Float>> = _earningHistory

    // Periods: "Weekly", "Daily", "Monthly"
    var earningPeriod by mutableStateOf("Weekly")
    var selectedTab by mutableStateOf("Current")

    private var pollingJob: Job? = null

    // Persistent Metrics
    var balance by mutableStateOf(0.0)
    var todayEarnings by mutableStateOf(0.0)
    var completedJobs by mutableStateOf(0)
    var pendingAmount by mutableStateOf(0.0)

    // Unread messages count
    private val _totalUnreadCount = MutableStateFlow(0)
    val totalUnreadCount: StateFlow<Int> = _totalUnreadCount

    internal val apiService = ApiClient.getApiService()
    private val socketManager = SocketManager.getInstance()

    // Listeners this view model adds to the shared socket; they go when it is cleared
    private val socketListeners = mutableListOf<Pair<String, Emitter.Listener>>()

    private fun listen(event: String, listener: Emitter.Listener) {
        socketListeners += event to listener
        socketManager.on(event, listener)
    }

    override fun onCleared() {
        socketListeners.forEach { (event, listener) -> socketManager.off(event, listener) }
    }

    init {
        loadData()
        listenForUpcomingOrders()
        listenForMessages()
        updateTotalUnread()
        // Device-security heartbeat: report every 15 min while a rider id is known.
        startDeviceSecurityHeartbeat()
    }

    private fun startDeviceSecurityHeartbeat() {
        viewModelScope.launch {
            while (true) {
                val riderId = riderCredentials().first.toIntOrNull() ?: 0
                if (riderId > 0) DeviceSecurityReporter.report(getApplication(), riderId)
                delay(15L * 60L * 1000L)
            }
        }
    }

    private fun activeRolesCsv(): String? {
        val prefs = getApplication<Application>().getSharedPreferences("service_man_roles", Context.MODE_PRIVATE)
        val all = listOf(
            "Shop", "Courier", "Ride", "Medicine", "Water", "Laundry",
            "Technician", "Cleaning", "Cleaner", "Signboard", "Old Book", "Branding", "Booking"
        )
        val active = all.filter { prefs.getBoolean(it, it in listOf("Shop", "Courier", "Ride", "Medicine", "Water", "Laundry")) }.toMutableList()
        // Cleaning also enables the "Cleaner" group
        if (prefs.getBoolean("Cleaning", false) && "Cleaner" !in active) active += "Cleaner"
        return if (active.isEmpty()) null else active.joinToString(",")
    }

    private fun listenForMessages() {
        listen("receive_message") { _ ->
            viewModelScope.launch {
                updateTotalUnread()
            }
        }
    }

    internal fun updateTotalUnread() {
        val chatPrefs = getApplication<Application>().getSharedPreferences("chat_list_prefs", Context.MODE_PRIVATE)
        val ids = chatPrefs.getStringSet("recent_ids", emptySet()) ?: emptySet()
        val total = ids.sumOf { id ->
            val archived = chatPrefs.getBoolean("archived_$id", false)
            val blocked = chatPrefs.getBoolean("blocked_$id", false)
            if (archived || blocked) 0 else chatPrefs.getInt("unread_$id", 0)
        }
        _totalUnreadCount.value = total
    }

    fun refreshData() {
        loadData()
        updateTotalUnread()
    }

    private fun syncBalanceFromPrefs() {
        val prefs = getApplication<Application>().getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)
        balance = prefs.getFloat("balance", 0f).toDouble()
        todayEarnings = prefs.getFloat("today_earnings", 0f).toDouble()
        completedJobs = prefs.getInt("completed_jobs", 0)
        pendingAmount = prefs.getFloat("pending_amount", 0f).toDouble()

        val historyStr = prefs.getString("earning_history", "") ?: ""
        if (historyStr.isNotEmpty()) {
            try {
                _earningHistory.value = historyStr.split(",").map { it.toFloat() }
            } catch (e: Exception) {
                seedHistory()
            }
        } else {
            seedHistory()
        }
    }

    private fun seedHistory() {
        val base = balance.toFloat().coerceAtLeast(100f)
        _earningHistory.value = listOf(0.6f * base, 0.75f * base, 0.7f * base, 0.9f * base, 1.0f * base, 1.05f * base)
    }

    internal fun persistBalance() {
        val histStr = _earningHistory.value.joinToString(",")
        getApplication<Application>().getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)
            .edit()
            .putFloat("balance", balance.toFloat())
            .putFloat("today_earnings", todayEarnings.toFloat())
            .putInt("completed_jobs", completedJobs)
            .putFloat("pending_amount", pendingAmount.toFloat())
            .putString("earning_history", histStr)
            .apply()
    }

    private fun listenForUpcomingOrders() {
        listen("new_upcoming_order") { args ->
            viewModelScope.launch {
                loadData()
            }
            if (args.isNotEmpty()) {
                val data = args[0] as? JSONObject
                val serviceType = data?.optString("serviceType") ?: "Service"
                NotificationHelper.showServiceRequestNotification(
                    getApplication(),
                    "New $serviceType request",
                    "Tap to view and accept the job"
                )
            }
        }
    }

    fun loadData() {
        syncBalanceFromPrefs() // the wallet's screens may have changed the stored balance
        viewModelScope.launch {
            val (riderId, _, _) = riderCredentials()
            val roles = activeRolesCsv()
            
            // 1. Load Upcoming (Pending)
            try {
                val response = apiService.getUpcomingOrders(serviceTypes = roles).await()
                if (response.success && response.data != null) {
                    _upcomingRequests.update { response.data }
                }
            } catch (e: Exception) {
                _effect.emit(HomeEffect.ShowMessage(e.message ?: "Failed to load upcoming orders"))
            }

            // 2. Load Current (Active)
            try {
                val response = apiService.getCurrentOrders(riderId = riderId).await()
                if (response.success && response.data != null) {
                    _currentOrders.update { response.data }
                }
            } catch (e: Exception) {
                _effect.emit(HomeEffect.ShowMessage(e.message ?: "Failed to load current orders"))
            }

            // 3. Load Canceled
            try {
                val response = apiService.getCanceledOrders(riderId = riderId).await()
                if (response.success && response.data != null) {
                    _canceledOrders.update { response.data }
                }
            } catch (e: Exception) {
                _effect.emit(HomeEffect.ShowMessage(e.message ?: "Failed to load past bookings"))
            }
        }
    }

    internal fun riderCredentials(): Triple<String, String, String> {
        val riderPrefs = getApplication<Application>().getSharedPreferences("ServiceManPrefs", Context.MODE_PRIVATE)
        // no stored rider yet: no id, rather than another rider's
        val riderId = riderPrefs.getString("user_id", null)
            ?: getApplication<Application>().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("rider_id", null)
            ?: ""
        val riderName = riderPrefs.getString("user_name", "Service Man") ?: "Service Man"
        val riderPhone = riderPrefs.getString("user_phone", "01700000000") ?: "01700000000"
        return Triple(riderId, riderName, riderPhone)
    }

    fun approveOrder(item: ParcelItem) {
        viewModelScope.launch {
            try {
                val (riderId, riderName, riderPhone) = riderCredentials()

                // Include this device's id with the accept request
                val deviceId = RiderAuthRepository(getApplication()).getOrCreateDeviceId()
                val request = mapOf(
                    "riderId" to riderId,
                    "riderName" to riderName,
                    "riderPhone" to riderPhone,
                    "device_id" to deviceId
                )

                val realOrderId = item.orderId ?: item.id.toString()
                val response = apiService.acceptOrder(realOrderId, request).await()
                if (response.success) {
                    // Remove from upcoming
                    _upcomingRequests.update { list -> list.filter { (it.orderId ?: it.id.toString()) != realOrderId } }
                    // Add to current
                    item.status = "rider_assigned"
                    item.paymentStatus = item.paymentStatus ?: "paid"
                    _currentOrders.update { list -> listOf(item) + list }
                    selectedTab = "Current"

                    // Ask for SMS permission, then navigate to the order map.
                    val customerName = if ((item.userName ?: "").isNotBlank()) item.userName!! else "Customer"
                    val customerId = if (item.userId > 0) item.userId.toString() else ""
                    _effect.emit(HomeEffect.RequestSmsPermission)
                    _effect.emit(HomeEffect.NavigateToOrderMap(realOrderId, item.address ?: "", item.deliveryAddress ?: "", customerName))
                } else {
                    _effect.emit(HomeEffect.ShowMessage(response.message ?: "Accept failed"))
                    loadData()
                }
            } catch (e: Exception) {
                _effect.emit(HomeEffect.ShowMessage(e.message ?: "Network error accepting order"))
                loadData()
            }
        }
    }

    fun declineOrder(item: ParcelItem) {
        viewModelScope.launch {
            try {
                val (riderId, _, _) = riderCredentials()

                val realOrderId = item.orderId ?: item.id.toString()
                val request = mapOf("riderId" to riderId)
                val response = apiService.declineOrder(realOrderId, request).await()
                if (response.success) {
                    _upcomingRequests.update { list -> list.filter { (it.orderId ?: it.id.toString()) != realOrderId } }
                    item.status = "rider_declined"
                    _canceledOrders.update { list -> listOf(item) + list }
                    selectedTab = "Past Booking"
                } else {
                    _effect.emit(HomeEffect.ShowMessage(response.message ?: "Decline failed"))
                    loadData()
                }
            } catch (e: Exception) {
                _effect.emit(HomeEffect.ShowMessage(e.message ?: "Network error declining order"))
                loadData()
            }
        }
    }

    fun updateEarningPeriod(period: String) {
        earningPeriod = period
        val base = balance.toFloat().coerceAtLeast(100f)
        val points = if (period == "Daily") 12 else if (period == "Monthly") 30 else 7
        val scale = if (period == "Daily") 0.4f else if (period == "Monthly") 2.5f else 1.0f
        val list = (0 until points).map { i ->
            val randomVariance = sin(i * 0.5).toFloat() * 0.15f
            val growth = (i.toFloat() / points) * 0.4f
            (0.6f + growth + randomVariance) * base * scale
        }
        _earningHistory.value = list
        persistBalance()
    }

    fun completeOrder(item: ParcelItem) {
        viewModelScope.launch { completeOrderOnServer(item) }
    }

    fun onEvent(event: ServiceManHomeContract.Event) {
        when (event) {
            is ServiceManHomeContract.Event.TabSelected -> selectedTab = event.tab
            ServiceManHomeContract.Event.OrdersTabClicked -> selectedTab = "Current"
            is ServiceManHomeContract.Event.AcceptRequest -> findOrder(_upcomingRequests.value, event.orderId)?.let { approveOrder(it) }
            is ServiceManHomeContract.Event.DeclineRequest -> findOrder(_upcomingRequests.value, event.orderId)?.let { declineOrder(it) }
            is ServiceManHomeContract.Event.CallCustomer -> viewModelScope.launch { _effect.emit(HomeEffect.OpenPhoneDialer(event.phoneNumber)) }
            is ServiceManHomeContract.Event.SendMessageToCustomer -> viewModelScope.launch {
                val order = event.order
                _effect.emit(HomeEffect.NavigateToChat(order.userName ?: "Customer", order.userId.toString(), order))
            }
            is ServiceManHomeContract.Event.OrderTapped -> viewModelScope.launch {
                val order = event.order
                _effect.emit(HomeEffect.NavigateToOrderMap(order.orderId ?: order.id.toString(), order.address ?: "",
                    order.deliveryAddress ?: "", order.userName ?: "Customer"))
            }
            ServiceManHomeContract.Event.AddButtonClicked -> refreshData()
        }
    }

    private fun findOrder(list: List<ParcelItem>, orderId: String?): ParcelItem? =
        list.firstOrNull { (it.orderId ?: it.id.toString()) == orderId }

    // Per-order chat: the conversation with the order's customer, as the chat list keeps it in chat_list_prefs
    private fun customerIdForOrder(orderId: String?): String? =
        findOrder(_upcomingRequests.value + _currentOrders.value + _canceledOrders.value, orderId)?.userId?.toString()

    private val chatPrefs get() = getApplication<Application>().getSharedPreferences("chat_list_prefs", Context.MODE_PRIVATE)

    fun getConversationIdForOrder(orderId: String?): String? =
        customerIdForOrder(orderId)?.takeIf { chatPrefs.getStringSet("recent_ids", emptySet())!!.contains(it) }

    fun getLastMessageForOrder(orderId: String?): String =
        getConversationIdForOrder(orderId)?.let { chatPrefs.getString("last_$it", "") } ?: ""

    fun getLastMessageTimeForOrder(orderId: String?): String? =
        getConversationIdForOrder(orderId)?.let { chatPrefs.getString("time_$it", null) }

    fun getUnreadCountForOrder(orderId: String?): Int =
        getConversationIdForOrder(orderId)?.let { chatPrefs.getInt("unread_$it", 0) } ?: 0

    /** One-shot UI events; collect in the Composable and act on them. */
    sealed class HomeEffect {
        data class ShowMessage(val text: String) : HomeEffect()
        data class NavigateToChat(val partnerName: String, val partnerId: String, val order: ParcelItem) : HomeEffect()
        data class NavigateToOrderMap(val orderId: String, val pickup: String, val drop: String, val customer: String) : HomeEffect()
        data class OpenPhoneDialer(val phoneNumber: String) : HomeEffect()
        object RequestSmsPermission : HomeEffect()
    }
}
