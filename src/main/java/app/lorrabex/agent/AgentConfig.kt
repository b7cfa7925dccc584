package app.lorrabex.agent

import android.content.Context
import java.util.UUID

/** Настройки связи с сервером; хранятся в SharedPreferences приложения. */
data class AgentConfig(val serverUrl: String, val token: String, val deviceId: String) {
    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("agent", Context.MODE_PRIVATE)

        /** Сохранённые настройки или null, если их ещё не вводили. */
        fun load(context: Context): AgentConfig? {
            val prefs = prefs(context)
            val serverUrl = prefs.getString("server_url", null) ?: return null
            // The device id is made once and then kept.
            val deviceId = prefs.getString("device_id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
            return AgentConfig(serverUrl, prefs.getString("token", "")!!, deviceId)
        }

        fun save(context: Context, serverUrl: String, token: String) {
            prefs(context).edit().putString("server_url", serverUrl).putString("token", token).apply()
        }
    }
}
