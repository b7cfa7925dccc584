package app.lorrabex.agent

import android.content.Context
import android.provider.Settings
import android.util.Log
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Результат проверки ADB. null — шаг не проверялся, потому что не прошёл предыдущий. */
class AdbCheck(private val results: Map<AdbStep, Boolean>) {
    fun done(step: AdbStep): Boolean? = results[step]

    /** Первый по порядку шаг, который не прошёл. */
    val problem: AdbStep? = AdbStep.entries.firstOrNull { results[it] == false }
}

/** Проверка ADB на самой приставке. check() блокирует поток: вызывать не с главного. */
class AdbChecker(private val context: Context, private val port: Int = 5555) {
    private val attempts = Executors.newSingleThreadExecutor { Thread(it, "adb-auth").apply { isDaemon = true } }
    private var attempt: Future<Boolean>? = null

    fun check(): AdbCheck {
        val results = LinkedHashMap<AdbStep, Boolean>()
        for (step in AdbStep.entries) {
            val ok = when (step) {
                AdbStep.DEV_OPTIONS -> setting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)
                AdbStep.USB_DEBUGGING -> setting(Settings.Global.ADB_ENABLED)
                AdbStep.NETWORK_PORT -> portOpen()
                AdbStep.AUTHORIZATION -> authorized()
            }
            results[step] = ok
            if (!ok) break
        }
        return AdbCheck(results)
    }

    private fun setting(name: String) = Settings.Global.getInt(context.contentResolver, name, 0) == 1

    private fun portOpen() = try {
        Socket().use { it.connect(InetSocketAddress(HOST, port), 1_000) }
        true
    } catch (_: IOException) {
        false
    }

    /**
     * Одна попытка подключения за раз. Пока пользователь не ответил на «Разрешить отладку по USB?»,
     * попытка идёт в фоне, чтобы окно оставалось на экране; следующая проверка ждёт её же.
     */
    @Synchronized
    private fun authorized(): Boolean {
        val current = attempt?.takeUnless { it.isDone }
            ?: attempts.submit(Callable { connect() }).also { attempt = it }
        return try {
            current.get(2, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            AgentState.adbWaiting = !current.isDone
            false
        }
    }

    private fun connect(): Boolean = try {
        // supportsFeature opens the connection, which completes the CNXN/AUTH handshake.
        Dadb.create(HOST, port, keyPair()).use { it.supportsFeature("shell_v2") }
        true
    } catch (e: Exception) {
        Log.i(TAG, "adb authorization failed: $e")
        false
    } finally {
        AgentState.adbWaiting = false
    }

    /** Свой ключ ADB приложения: создаётся один раз в его папке files. */
    private fun keyPair(): AdbKeyPair {
        val private = File(context.filesDir, "adbkey")
        val public = File(context.filesDir, "adbkey.pub")
        if (!private.exists()) AdbKeyPair.generate(private, public)
        return AdbKeyPair.read(private, public)
    }

    private companion object {
        const val HOST = "127.0.0.1"
        const val TAG = "PultAdb"
    }
}
