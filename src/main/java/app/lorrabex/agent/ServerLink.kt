/*
 * Keeps one WebSocket from the agent to the server's /agent endpoint and reopens it after every
 * loss. All state changes run as tasks on the given scheduler, so generation, attempt and retry
 * are changed only inside those tasks; socket callbacks hop there too and are dropped once their
 * generation is stale. Each loss goes through lost, which clears the socket, calls onDisconnected
 * only if the link had opened, and schedules connect again after a growing delay. start begins the
 * cycle; stop ends retries and closes the socket.
 */
package app.lorrabex.agent

import android.util.Log
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Постоянное соединение агента с сервером Pult по WebSocket. Переподключение
 * с экспоненциальной задержкой и джиттером.
 */
class ServerLink(
    private val config: AgentConfig,
    private val client: OkHttpClient,
    private val scheduler: ScheduledExecutorService,
    private val onOpen: () -> Unit,
    private val onMessage: (JSONObject) -> Unit,
    private val onDisconnected: () -> Unit,
) {
    @Volatile private var socket: WebSocket? = null
    @Volatile private var stopped = false
    @Volatile private var open = false            // сокет открыт
    fun isOpen(): Boolean = open
    /**
     * Incremented by each connect; every listener captures its value, and callbacks carrying an
     * older value are ignored.
     */
    private var generation = 0                    // отсекает колбэки от старых сокетов
    /**
     * Counts losses since the last open or reconnectNow and sets the backoff exponent in lost.
     */
    private var attempt = 0
    private var retry: ScheduledFuture<*>? = null // текущий ожидающий переподключение таймер

    fun start() = onScheduler { connect() }

    fun stop() {
        stopped = true
        // Because stopped is already true, onScheduler drops the lost call from the resulting
        // onClosed, so onDisconnected does not run after stop.
        socket?.close(1000, "agent stopped")
    }

    fun reconnectNow() = onScheduler {
        // Acts only while waiting on a retry timer; while a socket is connecting or open it does
        // nothing.
        if (stopped || socket != null) return@onScheduler
        // If the timed connect has already started, the connect below bumps generation and makes
        // that socket's callbacks stale.
        retry?.cancel(false)
        attempt = 0
        connect()
    }

    /** Отправка JSON-сообщения. true — если ушло. */
    fun send(message: JSONObject): Boolean =
        open && socket?.send(message.toString()) == true

    /** Бинарный кадр. true — если ушло. */
    fun sendBinary(bytes: ByteArray): Boolean =
        open && socket?.send(bytes.toByteString()) == true

    /** Байты в очереди на отправку. */
    fun queueSize(): Long = socket?.queueSize() ?: 0

    private fun connect() {
        if (stopped) return
        // A fresh generation invalidates callbacks from all earlier sockets.
        val gen = ++generation
        AgentState.link = "подключение к ${config.serverUrl}"
        val request = Request.Builder()
            .url("${config.serverUrl}/agent")
            .header("Authorization", "Bearer ${config.token}")
            .header("X-Pult-Device", config.deviceId)
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onScheduler {
                if (gen != generation) return@onScheduler
                attempt = 0
                open = true
                AgentState.rejected = false
                AgentState.link = "на связи"
                this@ServerLink.onOpen()
            }

            // Queued behind onOpen, so a message sent right after the handshake finds the link open.
            override fun onMessage(webSocket: WebSocket, text: String) = onScheduler {
                if (gen != generation) return@onScheduler
                // Text frames that are not valid JSON are dropped silently.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return@onScheduler
                this@ServerLink.onMessage(msg)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close lets the socket reach onClosed, which leads to a
                // reconnect.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                lost(gen, "соединение закрыто ($code)", rejected = false)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A 401 handshake response marks the agent as rejected; a later successful onOpen
                // clears the flag.
                val rejected = response?.code == 401
                if (rejected) AgentState.rejected = true
                lost(gen, if (rejected) "сервер не знает эту приставку: откройте Pult на ТВ и подключите заново"
                         else t.message ?: t.javaClass.simpleName, rejected)
            }
        })
    }

    private fun lost(gen: Int, reason: String, rejected: Boolean) = onScheduler {
        if (gen != generation) return@onScheduler      // устаревший сокет
        val wasOpen = open
        open = false
        socket = null
        if (wasOpen) onDisconnected()
        if (stopped) return@onScheduler
        // 401 — сервер не принимает токен: повторяем редко.
        val delay = if (rejected) 300_000L
                    else min(60_000L, 1_000L shl min(attempt, 6)) + Random.nextLong(1_000)
        // The delay uses the count before this increment: attempt 0 gives 1 s, 3 gives 8 s, 6 or
        // more gives 64 s capped to 60 s, each plus 0–999 ms jitter; a 401 waits 300 s but still
        // advances the count.
        attempt++
        Log.i(TAG, "link lost: $reason, retry in ${delay}ms")
        AgentState.link = "нет связи: $reason"
        // Kept so reconnectNow can cancel the pending timer.
        retry = scheduler.schedule({ connect() }, delay, TimeUnit.MILLISECONDS)
    }

    /** Выполняет блок на планировщике, пока агент не остановлен; отклонённые задачи отбрасываются. */
    private fun onScheduler(block: () -> Unit) {
        if (stopped) return
        // Once the scheduler is shut down, submitted tasks are discarded without error.
        try { scheduler.execute(block) } catch (_: RejectedExecutionException) {}
    }

    private companion object { const val TAG = "PultLink" }
}
