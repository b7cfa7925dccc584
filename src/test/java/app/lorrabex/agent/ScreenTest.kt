package app.lorrabex.agent

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.views

/** Waits up to 10 s for the condition, running the main looper's due tasks meanwhile; fails after that. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun Activity.find(text: String) = views(window.decorView).filterIsInstance<TextView>().first { it.text == text }

    private fun Activity.shows(text: String) = views(window.decorView).any { it is TextView && it.isShown && it.text == text }

    private fun check(vararg done: Boolean) = AdbCheck(AdbStep.entries.zip(done.toList()).toMap())

    @Before fun reset() {
        AgentState.adbWaiting = false
        AgentState.rejected = false
    }

    @Test fun checklistHelpCardAndSettingsButton() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AdbCheckView(activity) {}
        activity.setContentView(android.widget.LinearLayout(activity).apply { addView(view.checklist); addView(view.help) })
        view.render(check(true, false))
        assertEquals(TvStyle.OK, activity.find("включён").currentTextColor)
        assertEquals(TvStyle.DANGER, activity.find("выключена").currentTextColor)
        assertTrue(activity.shows("Включите отладку по USB") && activity.shows("—"))
        val open = activity.find("Открыть «Для разработчиков»")
        assertTrue(open.isFocused)
        // Focus stays where the user moved it while the problem is the same.
        activity.find("Проверить снова").requestFocus()
        view.render(check(true, false))
        assertTrue(activity.find("Проверить снова").isFocused)

        open.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Main" } })
        open.performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        AgentState.adbWaiting = true
        view.render(check(true, true, true, false))
        assertEquals(TvStyle.WARN, activity.find("ждёт «Разрешить»").currentTextColor)
        assertTrue(activity.find("Проверить снова").isFocused && !open.isShown)

        view.render(check(true, true, true, true))
        assertTrue(activity.shows("Отладка по USB работает") && !activity.find("Проверить снова").isShown)
    }

    @Test fun mainScreenChecksTheBoxAndChecksAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.shows("выключен") }
        assertTrue(activity.shows("Включите режим разработчика"))
        assertEquals(TvStyle.WARN, views(activity.window.decorView).filterIsInstance<TextView>()
            .first { it.text.startsWith("● Режим разработчика выключен") }.currentTextColor)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        activity.find("Проверить снова").performClick()
        waitUntil { activity.shows("Включите отладку по USB") }
    }

    @Test fun connectRefusesEmptyFieldsThenSavesAndStartsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (server, token) = views(activity.window.decorView).filterIsInstance<EditText>()
        server.setText("ws://127.0.0.1:1")
        activity.find("Подключить").performClick()
        assertTrue(activity.shows("Укажите адрес сервера и токен"))
        assertNull(AgentConfig.load(app))
        token.setText("secret")
        activity.find("Подключить").performClick()
        assertEquals("secret", AgentConfig.load(app)!!.token)
        assertEquals(AgentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun serviceReconnectsAtOnceOnASecondStart() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}))
        AgentConfig.save(app, server.url("/").toString().trimEnd('/'), "secret")
        val service = Robolectric.buildService(AgentService::class.java).create().startCommand(0, 1)
        server.takeRequest()
        waitUntil { AgentState.rejected }
        service.startCommand(0, 2)
        assertNotNull(server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT) == "на связи" }
        service.destroy()
    }
}
