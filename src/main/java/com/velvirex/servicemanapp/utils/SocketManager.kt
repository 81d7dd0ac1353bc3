/*
 * Keeps one shared socket.io connection per process and routes emits, listeners and user
 * registration through it. The companion builds the instance lazily, and the init block creates a
 * socket for a default URL derived from the API base. updateUrl swaps in a new socket and
 * re-attaches the listeners recorded by on(). connect() opens the socket for a user; each connect
 * event runs flushQueue, which re-registers the user, restarts the main-thread heartbeat and sends
 * queued emits younger than 30 seconds. Emits made while disconnected are queued and trigger a
 * reconnect once a user id is known.
 */
package com.velvirex.servicemanapp.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velvirex.servicemanapp.api.ApiClient
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URISyntaxException
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class SocketManager private constructor() {

    companion object {
        private const val TAG = "SocketManager"
        @Volatile
        private var instance: SocketManager? = null

        /**
         * Socket.io is served at the server root, so the API path collapses to a single slash; a
         * BASE_URL without "/api/v1/" is used unchanged.
         */
        private val DEFAULT_URL = ApiClient.BASE_URL
            .replace("/api/v1/", "/")

        /**
         * Physical devices cannot reach the host machine via "localhost". Replace with
         * the server host. Emulators use 10.0.2.2.
         */
        private fun rewriteLoopbackForDevice(url: String): String {
            val replacement = if (ApiClient.isEmulator()) "10.0.2.2" else "server.example"
            val u = url.replace("localhost", replacement).replace("127.0.0.1", replacement)
            // Physical devices cannot use 10.0.2.2
            return if (!ApiClient.isEmulator() && u.contains("10.0.2.2")) {
                u.replace("10.0.2.2", "server.example")
            } else {
                u
            }
        }

        // Double-checked locking singleton
        @JvmStatic
        fun getInstance(): SocketManager {
            // The second check inside the lock stops two threads that both saw null from building
            // two instances, and @Volatile publishes the reference to other threads.
            return instance ?: synchronized(this) {
                instance ?: SocketManager().also { instance = it }
            }
        }
    }
    
    /**
     * Holds the URL before loopback rewriting; initSocket rewrites it each time it builds a
     * socket.
     */
    private var currentUrl = DEFAULT_URL
    private var mSocket: Socket? = null
    /**
     * Stops connect() from calling s.connect() again while a handshake is pending; the connect,
     * error and disconnect callbacks clear it.
     */
    private var isConnecting = false
    /**
     * Set on connect or registration; while non-null, emit() may reconnect and flushQueue
     * re-registers this user.
     */
    private var currentUserIdForHeartbeat: String? = null
    /**
     * Bound to the main looper, so heartbeat runnables run on the UI thread whichever thread
     * started them.
     */
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    private var heartbeatRunnable: Runnable? = null
    
    // Message Queue for offline resilience
    private class PendingMessage(val event: String, val args: Array<out Any?>, val timestamp: Long = System.currentTimeMillis())
    /**
     * Touched only inside synchronized(messageQueue), since emit and the connect callbacks can run
     * on different threads.
     */
    private val messageQueue: Queue<PendingMessage> = LinkedList()

    // The listeners added through on(), kept for a new socket when the URL changes
    private val listeners = CopyOnWriteArrayList<Pair<String, Emitter.Listener>>()

    // Reactive Connection State
    private val _connectionState = MutableStateFlow(false)
    /**
     * Becomes true after a connect event and false after a connect error, a disconnect event or
     * disconnect().
     */
    val connectionState = _connectionState.asStateFlow()

    fun updateUrl(newUrl: String) {
        // Rewrite loopback hosts before any other processing
        var socketUrl = rewriteLoopbackForDevice(newUrl)

        // Strip API path suffix - socket.io runs at server root
        if (socketUrl.endsWith("/api/v1/")) {
            socketUrl = socketUrl.substring(0, socketUrl.length - 8)
        } else if (socketUrl.endsWith("/api/v1")) {
            socketUrl = socketUrl.substring(0, socketUrl.length - 7)
        }
        
        /**
         * Compares the rewritten, stripped URL, so repeating the same server leaves the live
         * socket untouched.
         */
        if (currentUrl != socketUrl) {
            Log.d(TAG, "Updating Socket URL to: $socketUrl")
            currentUrl = socketUrl
            // Close old connection and force new initialization
            mSocket?.disconnect()
            // Removes every listener from the old socket so it delivers nothing further to
            // screens.
            mSocket?.off()
            mSocket = null
            isConnecting = false // the old socket's pending connect is gone with it
            // initSocket only runs because mSocket was nulled above; the new socket stays
            // unconnected until connect() is called.
            initSocket()
            // the screens' listeners move to the new socket
            listeners.forEach { (event, listener) -> mSocket?.on(event, listener) }
        }
    }

    init {
        initSocket()
    }

    private fun initSocket() {
        // An existing socket is kept, which is why updateUrl nulls mSocket before calling this.
        if (mSocket != null) return
        
        try {
            // Ensure device-appropriate URL: emulator vs physical (never 10.0.2.2 on device)
            val urlToUse = rewriteLoopbackForDevice(currentUrl)

            // forceNew gives this socket its own Manager; reconnection retries without limit,
            // waiting between 2 s and 10 s, with a 20 s connect timeout.
            val opts = IO.Options().apply {
                forceNew = true
                reconnection = true
                reconnectionAttempts = Int.MAX_VALUE
                reconnectionDelay = 2000
                reconnectionDelayMax = 10000
                timeout = 20000
                
                // Websocket transport only
                transports = arrayOf("websocket")
            }
            
            mSocket = IO.socket(urlToUse, opts)

            mSocket?.on(Socket.EVENT_CONNECT) {
                isConnecting = false
                _connectionState.value = true
                Log.d(TAG, "Socket Connected EVENT. Flushing queue...")
                flushQueue()
            }

            mSocket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                isConnecting = false
                _connectionState.value = false
                Log.e(TAG, "Socket Connection Error: ${if (args.isNotEmpty()) args[0] else "Unknown"}")
            }

            mSocket?.on(Socket.EVENT_DISCONNECT) {
                isConnecting = false
                _connectionState.value = false
                Log.w(TAG, "Socket Disconnected")
            }
            
            mSocket?.on("reconnect") {
                Log.i(TAG, "Socket Reconnected successfully")
                flushQueue()
            }
            
            Log.d(TAG, "Socket initialized with URL: $urlToUse")
        } catch (e: URISyntaxException) {
            // A malformed URL leaves mSocket null, so connect() retries initSocket and returns if
            // it fails again.
            Log.e(TAG, "Socket initialization failed", e)
        }
    }

    fun connect(userId: String) {
        if (mSocket == null) initSocket()
        val s = mSocket ?: return

        // If already connected but for a different user, disconnect first
        if (currentUserIdForHeartbeat != null && currentUserIdForHeartbeat != userId) {
            Log.d(TAG, "User switch detected. Old: $currentUserIdForHeartbeat, New: $userId")
            // Disconnecting lets the connected check below open a fresh connection for the new id.
            s.disconnect()
            isConnecting = false
        }

        // A connected socket only needs registration; a pending handshake is left alone, so a
        // repeat call does nothing.
        if (!s.connected() && !isConnecting) {
            Log.d(TAG, "Attempting to connect socket for user: $userId")
            isConnecting = true
            s.connect()
            
            // Link connection promise to user registration
            s.off(Socket.EVENT_CONNECT)
            // Replaces every connect listener, including the init-time one, with a handler that
            // records userId before flushQueue so the flush registers this user on each later
            // connect too.
            s.on(Socket.EVENT_CONNECT) {
                isConnecting = false
                _connectionState.value = true
                Log.d(TAG, "Socket Connected successfully")
                currentUserIdForHeartbeat = userId
                flushQueue()
            }
        } else if (s.connected()) {
            registerUser(userId)
        }
    }

    /**
     * Announces the user as a rider and restarts the heartbeat; reached from flushQueue and from
     * connect() on an already connected socket.
     */
    private fun registerUser(userId: String) {
        try {
            val s = mSocket ?: return
            currentUserIdForHeartbeat = userId
            val data = JSONObject().apply {
                put("userId", userId)
                put("userType", "rider")
            }
            s.emit("register_user", data)
            Log.d(TAG, "Emitted register_user for: $userId")
            startHeartbeat()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Sends a heartbeat every 20s while connected. */
    private fun startHeartbeat() {
        // Removing the previous runnable keeps a single heartbeat loop however often registration
        // repeats.
        heartbeatRunnable?.let { heartbeatHandler.removeCallbacks(it) }
        
        heartbeatRunnable = object : Runnable {
            override fun run() {
                if (mSocket?.connected() == true) {
                    try {
                        val data = JSONObject().apply {
                            put("userId", currentUserIdForHeartbeat)
                            put("userType", "rider")
                        }
                        mSocket?.emit("heartbeat", data)
                    } catch (e: Exception) { }
                }
                // Reposts even while disconnected, so beats resume after reconnecting; only
                // disconnect() or the next startHeartbeat stops it.
                heartbeatHandler.postDelayed(this, 20000) // 20s heartbeat
            }
        }
        heartbeatHandler.postDelayed(heartbeatRunnable!!, 20000)
    }

    fun disconnect() {
        heartbeatRunnable?.let { heartbeatHandler.removeCallbacks(it) }
        // currentUserIdForHeartbeat is kept, so a later emit() reconnects the same user.
        mSocket?.disconnect()
        isConnecting = false
        _connectionState.value = false
        Log.d(TAG, "Socket disconnected")
    }

    fun emit(event: String, vararg args: Any) {
        if (mSocket?.connected() == true) {
            mSocket?.emit(event, *args)
        } else {
            Log.w(TAG, "Socket not connected. Queuing message: $event")
            synchronized(messageQueue) {
                // With no user id known yet, nothing reconnects and the message waits for a
                // connect event.
                messageQueue.add(PendingMessage(event, args))
            }
            
            // Try to reconnect
            currentUserIdForHeartbeat?.let { connect(it) }
        }
    }

    private fun flushQueue() {
        // Registration goes first so the server knows the user before queued events arrive.
        currentUserIdForHeartbeat?.let { registerUser(it) }
        synchronized(messageQueue) {
            if (messageQueue.isEmpty()) return
            
            val currentTime = System.currentTimeMillis()
            // The whole queue is drained; stale messages, or all of them when disconnected, are
            // dropped, not requeued: one queued at t=0 and flushed at t=31000 ms is discarded.
            while (messageQueue.isNotEmpty()) {
                val msg = messageQueue.poll() ?: break
                // Only process messages newer than 30 seconds
                if (mSocket?.connected() == true && (currentTime - msg.timestamp) < 30000) {
                    mSocket?.emit(msg.event, *msg.args)
                }
            }
        }
    }

    /**
     * Removing first keeps one copy of the pair on the socket and in the list, so re-registering
     * the same listener never fires it twice.
     */
    fun on(event: String, listener: Emitter.Listener) {
        mSocket?.off(event, listener)
        mSocket?.on(event, listener)
        listeners.remove(event to listener)
        listeners.add(event to listener)
    }

    /**
     * Drops every listener for the event, on the socket and in the list that updateUrl replays.
     */
    fun off(event: String) {
        mSocket?.off(event)
        listeners.removeAll { it.first == event }
    }

    fun off(event: String, listener: Emitter.Listener) {
        mSocket?.off(event, listener)
        listeners.remove(event to listener)
    }

    fun isConnected(): Boolean {
        // Reads the socket rather than connectionState, giving false while mSocket is null.
        return mSocket?.connected() ?: false
    }
}
