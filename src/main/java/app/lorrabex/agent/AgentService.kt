package app.lorrabex.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import okhttp3.OkHttpClient

/** Фоновая служба агента: держит ServerLink, пока запущена, и показывает состояние связи. */
class AgentService : Service() {
    private val client = OkHttpClient()
    private lateinit var scheduler: ScheduledExecutorService
    private var config: AgentConfig? = null
    private var link: ServerLink? = null

    override fun onCreate() {
        super.onCreate()
        scheduler = Executors.newSingleThreadScheduledExecutor()
        notifications().createNotificationChannel(
            NotificationChannel(CHANNEL, "Связь с Pult", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val saved = AgentConfig.load(this) ?: return START_NOT_STICKY
        if (saved == config) {
            link?.reconnectNow()
        } else {
            link?.stop()
            config = saved
            link = ServerLink(
                saved, client, scheduler,
                onOpen = ::refresh,
                onMessage = { Log.i(TAG, "message: $it") },
                // Queued behind lost(), which sets AgentState.link after calling onDisconnected.
                onDisconnected = { scheduler.execute(::refresh) },
            ).also { it.start() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        link?.stop()
        scheduler.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_pult)
        .setContentTitle("Pult")
        .setContentText(AgentState.link)
        .setOngoing(true)
        .build()

    private fun notifications() = getSystemService(NotificationManager::class.java)!!

    private fun refresh() = notifications().notify(NOTIFICATION, notification())

    private companion object {
        const val CHANNEL = "link"
        const val NOTIFICATION = 1
        const val TAG = "PultAgent"
    }
}
