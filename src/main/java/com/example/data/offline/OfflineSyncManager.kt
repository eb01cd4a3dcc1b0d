package com.example.data.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestiona el modo sin internet (conexión del dispositivo) y una cola local
 * que se persiste en disco y se reproduce al volver la conectividad.
 *
 * - [isRealNetworkOffline]: true cuando Android no detecta red con capacidad de internet.
 * - [isSimulatedOffline]: “Modo sin conexión” simulado.
 *
 * Al recuperar red (o volver de simulación con red activa): sincroniza pendientes y
 * avisa a los listeners de reproducción y de auto-sincronización.
 */
object OfflineSyncManager {
    /**
     * The stored queue lives only under this file name and key, so renaming either leaves earlier
     * entries unread by initPersistence.
     */
    private const val PREFS_NAME = "soluhogar_offline_queue_v1"
    private const val KEY_QUEUE_JSON = "pending_queue_json"

    /**
     * Guards every change to pendingQueue together with its disk write, and the one-time load, so
     * the persisted JSON always matches the list in memory.
     */
    private val persistenceLock = Any()
    /**
     * Ensures the disk queue is loaded once per process; only resetPersistenceForTest sets it back
     * to false.
     */
    private val persistenceLoaded = AtomicBoolean(false)
    @Volatile
    private var persistenceContext: Context? = null
    private val callbackRegistered = AtomicBoolean(false)

    /**
     * Real connectivity, kept apart from the simulated flag; isOffline reports true when either is
     * set.
     */
    @Volatile
    private var isNetworkUnavailable: Boolean = false

    @Volatile
    private var isSimulatedOffline: Boolean = false

    /**
     * Copy-on-write lets getters and callbacks iterate without the lock, but mutations still take
     * persistenceLock so the saved copy stays in step.
     */
    private val pendingQueue = CopyOnWriteArrayList<QueuedOfflineAction>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val autoSyncCallbacks = CopyOnWriteArrayList<(Int) -> Unit>()
    private val actionReplayCallbacks = CopyOnWriteArrayList<(List<QueuedOfflineAction>) -> Unit>()
    /**
     * Null when building a main-thread Handler throws; every notify method then runs its callbacks
     * on the calling thread.
     */
    private val mainHandler: Handler? by lazy {
        runCatching { Handler(Looper.getMainLooper()) }.getOrNull()
    }

    fun initPersistence(context: Context) {
        // Keeps the long-lived application context rather than an Activity, falling back to the
        // given context if none is returned.
        val appCtx = context.applicationContext ?: context
        persistenceContext = appCtx
        // The context is replaced on every call, but the disk load below runs only the first time.
        if (!persistenceLoaded.compareAndSet(false, true)) return
        synchronized(persistenceLock) {
            val prefs = runCatching {
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }.getOrNull() ?: return
            val rawJson = runCatching { prefs.getString(KEY_QUEUE_JSON, null) }.getOrNull()
            if (rawJson.isNullOrBlank()) return
            // Any parse error discards the whole restore; entries with no object, a blank id or an
            // unknown type name are skipped one by one.
            val restored = runCatching {
                val array = JSONArray(rawJson)
                buildList {
                    for (i in 0 until array.length()) {
                        val obj = array.optJSONObject(i) ?: continue
                        val id = obj.optString("id").trim()
                        val typeName = obj.optString("actionType").trim()
                        val type = OfflineActionType.entries.find { it.name == typeName } ?: continue
                        if (id.isBlank()) continue
                        add(
                            QueuedOfflineAction(
                                id = id,
                                timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                                actionType = type,
                                title = obj.optString("title", type.label),
                                summary = obj.optString("summary", ""),
                                payloadJson = obj.optString("payloadJson", "")
                            )
                        )
                    }
                }
            }.getOrDefault(emptyList())
            if (restored.isEmpty()) return
            // Duplicates are skipped by id: with "a" already queued and disk holding "a" and "b",
            // only "b" is inserted, at the front, giving [b, a].
            val knownIds = pendingQueue.map { it.id }.toSet()
            val toAdd = restored.filter { it.id !in knownIds }
            if (toAdd.isNotEmpty()) {
                pendingQueue.addAll(0, toAdd)
                notifyListeners()
            }
            persistQueueLocked()
        }
    }

    /**
     * Caller must hold persistenceLock. Writes the whole queue as one JSON array; does nothing
     * without a context, and any error is dropped without reaching the caller.
     */
    private fun persistQueueLocked() {
        val appCtx = persistenceContext ?: return
        runCatching {
            val array = JSONArray()
            pendingQueue.forEach { action ->
                array.put(
                    JSONObject().apply {
                        put("id", action.id)
                        put("timestamp", action.timestamp)
                        put("actionType", action.actionType.name)
                        put("title", action.title)
                        put("summary", action.summary)
                        put("payloadJson", action.payloadJson)
                    }
                )
            }
            // commit writes synchronously, so the stored queue is on disk before the lock is
            // released.
            appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_QUEUE_JSON, array.toString())
                .commit()
        }
    }

    /**
     * Activa el observador de [ConnectivityManager] y la persistencia de cola.
     */
    fun initConnectivityObserver(context: Context) {
        // Loads the queue first so that any flush triggered by the callback sees the restored
        // actions.
        initPersistence(context)

        // The callback is registered at most once and never unregistered; later calls only refresh
        // the persistence context.
        if (!callbackRegistered.compareAndSet(false, true)) return

        // A failure here is swallowed and leaves callbackRegistered true, so registration is not
        // attempted again.
        runCatching {
            val connectivityManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return

            // Seeds the state from the current default network, since the callback only reports
            // later changes.
            val capabilities =
                connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            isNetworkUnavailable =
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true

            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Flushes only on a down-to-up transition, and never while simulated offline
                    // mode is on.
                    val wasDown = isNetworkUnavailable
                    isNetworkUnavailable = false
                    if (wasDown && !isSimulatedOffline && pendingQueue.isNotEmpty()) {
                        flushQueueAndNotify()
                    }
                    notifyListeners()
                }

                override fun onLost(network: Network) {
                    // Losing one network does not mean losing all, so the active network is
                    // checked again; any error counts as no internet.
                    val hasInternet = runCatching {
                        val active = connectivityManager.activeNetwork
                        val activeCaps = active?.let { connectivityManager.getNetworkCapabilities(it) }
                        activeCaps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                    }.getOrDefault(false)
                    isNetworkUnavailable = !hasInternet
                    notifyListeners()
                }

                // Unlike onAvailable, this flushes on every update that reports internet while
                // actions are pending, not only after an outage.
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    val ok = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    isNetworkUnavailable = !ok
                    if (ok && !isSimulatedOffline && pendingQueue.isNotEmpty()) {
                        flushQueueAndNotify()
                    }
                    notifyListeners()
                }
            })
        }
    }

    /**
     * Leaving simulation flushes only when the real network is up; entering it changes nothing but
     * the flag and the listeners.
     */
    fun setSimulatedOffline(offline: Boolean) {
        val wasSimulated = isSimulatedOffline
        isSimulatedOffline = offline
        if (wasSimulated && !offline && !isNetworkUnavailable && pendingQueue.isNotEmpty()) {
            flushQueueAndNotify()
        }
        notifyListeners()
    }

    /** Solo pruebas unitarias: simula estado de red real. */
    fun setRealNetworkOfflineForTest(offline: Boolean) {
        val wasDown = isNetworkUnavailable
        isNetworkUnavailable = offline
        if (wasDown && !offline && !isSimulatedOffline && pendingQueue.isNotEmpty()) {
            flushQueueAndNotify()
        }
        notifyListeners()
    }

    /** Solo pruebas: vacía la cola y permite recargar persistencia. */
    fun resetPersistenceForTest() {
        synchronized(persistenceLock) {
            persistenceLoaded.set(false)
            pendingQueue.clear()
        }
    }

    /**
     * True when either the simulated flag or the real outage is set.
     */
    fun isOffline(): Boolean = isSimulatedOffline || isNetworkUnavailable

    fun isRealNetworkOffline(): Boolean = isNetworkUnavailable

    fun isSimulatedMode(): Boolean = isSimulatedOffline

    /**
     * Returns a copy, so later changes to the queue do not show up in a list already handed out.
     */
    val pendingActions: List<QueuedOfflineAction>
        get() = pendingQueue.toList()

    fun getPendingCount(): Int = pendingQueue.size

    /**
     * Always queues, even online, and never flushes by itself; the action is saved to disk before
     * listeners hear of it.
     */
    fun enqueueAction(
        actionType: OfflineActionType,
        title: String,
        summary: String,
        payloadJson: String = ""
    ): QueuedOfflineAction {
        val action = QueuedOfflineAction(
            actionType = actionType,
            title = title,
            summary = summary,
            payloadJson = payloadJson
        )
        synchronized(persistenceLock) {
            pendingQueue.add(action)
            persistQueueLocked()
        }
        notifyListeners()
        return action
    }

    /** Vacía la cola para sincronizar en segundo plano, sin avisar a los listeners de reproducción ni de auto-sincronización. */
    fun drainPendingActionsForBackgroundSync(): List<QueuedOfflineAction> {
        // State listeners are told only when something was actually drained.
        val drained = drainPendingActions()
        if (drained.isNotEmpty()) {
            notifyListeners()
        }
        return drained
    }

    /**
     * Clears simulated mode whatever the real network state, then hands drained actions to replay
     * listeners; onSynced receives 0 when the queue was empty.
     */
    fun syncAll(onSynced: (Int) -> Unit) {
        val drained = drainPendingActions()
        isSimulatedOffline = false
        notifyListeners()
        if (drained.isNotEmpty()) {
            notifyReplayActions(drained)
        }
        onSynced(drained.size)
    }

    /**
     * Snapshot, removal and disk write happen under one lock, so an action enqueued concurrently
     * is neither lost nor returned twice.
     */
    private fun drainPendingActions(): List<QueuedOfflineAction> {
        synchronized(persistenceLock) {
            if (pendingQueue.isEmpty()) return emptyList()
            val drained = pendingQueue.toList()
            pendingQueue.removeAll(drained.toSet())
            persistQueueLocked()
            return drained
        }
    }

    /**
     * Used by the automatic paths: unlike syncAll it also informs auto-sync listeners with the
     * count and leaves the simulated flag alone.
     */
    private fun flushQueueAndNotify() {
        if (actionReplayCallbacks.isEmpty()) return
        val drained = drainPendingActions()
        if (drained.isNotEmpty()) {
            notifyReplayActions(drained)
            notifyAutoSync(drained.size)
        }
    }

    /**
     * Duplicates are judged by equality, so the same lambda instance must be passed to remove it
     * later.
     */
    fun addListener(listener: () -> Unit) {
        if (listener !in listeners) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun addAutoSyncListener(listener: (Int) -> Unit) {
        if (listener !in autoSyncCallbacks) {
            autoSyncCallbacks.add(listener)
        }
    }

    fun removeAutoSyncListener(listener: (Int) -> Unit) {
        autoSyncCallbacks.remove(listener)
    }

    fun addReplayListener(listener: (List<QueuedOfflineAction>) -> Unit) {
        if (listener !in actionReplayCallbacks) {
            actionReplayCallbacks.add(listener)
        }
    }

    fun removeReplayListener(listener: (List<QueuedOfflineAction>) -> Unit) {
        actionReplayCallbacks.remove(listener)
    }

    /**
     * Off the main thread the callbacks are posted to the main looper; on it, or without a
     * handler, they run at once.
     */
    private fun notifyListeners() {
        val runnable = Runnable { listeners.forEach { it() } }
        val handler = mainHandler
        if (handler != null && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(runnable)
        } else {
            runnable.run()
        }
    }

    private fun notifyAutoSync(count: Int) {
        val runnable = Runnable { autoSyncCallbacks.forEach { it(count) } }
        val handler = mainHandler
        if (handler != null && Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(runnable)
        } else {
            runnable.run()
        }
    }

    /**
     * Runs on the calling thread, which may be a connectivity callback thread; each callback is
     * wrapped so one that throws does not stop the rest.
     */
    private fun notifyReplayActions(actions: List<QueuedOfflineAction>) {
        if (actions.isEmpty()) return
        actionReplayCallbacks.forEach { callback ->
            runCatching { callback(actions) }
        }
    }
}
