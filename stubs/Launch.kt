// Launch: does the TV's part under Robolectric so that the app can be tried on this machine; not a test.
// Sets the box's developer options and USB debugging, starts MainActivity, types the server and token,
// presses "Подключить", runs the service that the activity started, prints the screen's texts whenever
// they change and the app's log, and writes target/launch.png. Run: mvn test -Dtest=Launch -Dserver=... -Dtoken=...
// [-DdevOptions=0|1] [-DusbDebugging=0|1] [-Dseconds=20]
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings.Global
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.lorrabex.agent.AgentService
import app.lorrabex.agent.AgentState
import app.lorrabex.agent.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Launch {
    @Test fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        Global.putInt(app.contentResolver, Global.DEVELOPMENT_SETTINGS_ENABLED, Integer.getInteger("devOptions", 1))
        Global.putInt(app.contentResolver, Global.ADB_ENABLED, Integer.getInteger("usbDebugging", 1))
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val (server, token) = views(root).filterIsInstance<EditText>()
        server.setText(System.getProperty("server", ""))
        token.setText(System.getProperty("token", ""))
        views(root).first { it is TextView && it.text == "Подключить" }.performClick()
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(AgentService::class.java, it).create().startCommand(0, 1) }
        var shown = ""
        repeat(Integer.getInteger("seconds", 20) * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val screen = views(root).filter { it is TextView && it.isShown && it.text.isNotEmpty() }
                .joinToString("\n") { (it as TextView).text } + "\nAgentState.link: ${AgentState.link}"
            if (screen != shown) println("--- screen\n$screen".also { shown = screen })
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
