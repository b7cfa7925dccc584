package app.lorrabex.agent

import android.provider.Settings.Global
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FakeAdbd

@RunWith(RobolectricTestRunner::class)
class AdbCheckTest {
    private val context = RuntimeEnvironment.getApplication()
    private val keys = File.createTempFile("adbd", "keys")

    private fun adbd(answer: String) = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also {
        thread(isDaemon = true) { FakeAdbd(answer, keys).serve(it) }
    }

    private fun check(port: Int) = AdbChecker(context, port).check()

    @Before fun box() {
        Global.putInt(context.contentResolver, Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Global.putInt(context.contentResolver, Global.ADB_ENABLED, 1)
        AgentState.adbWaiting = false
    }

    @Test fun stepsAfterAFailedOneAreNotDetermined() {
        Global.putInt(context.contentResolver, Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        val check = check(adbd("accept").localPort)
        assertEquals(AdbStep.DEV_OPTIONS, check.problem)
        assertEquals(false, check.done(AdbStep.DEV_OPTIONS))
        assertNull(check.done(AdbStep.USB_DEBUGGING))
        assertNull(check.done(AdbStep.AUTHORIZATION))
    }

    @Test fun closedPort() {
        val port = adbd("accept").apply { close() }.localPort
        val check = check(port)
        assertEquals(true, check.done(AdbStep.USB_DEBUGGING))
        assertEquals(AdbStep.NETWORK_PORT, check.problem)
    }

    @Test fun acceptedKeyPassesLaterWithoutThePrompt() {
        assertNull(check(adbd("accept").localPort).problem)
        // An adbd that refuses every new key still lets the kept key in by its signature.
        val check = check(adbd("refuse").localPort)
        assertNull(check.problem)
        assertEquals(true, check.done(AdbStep.AUTHORIZATION))
    }

    @Test fun refusedOrWaitingPrompt() {
        assertEquals(AdbStep.AUTHORIZATION, check(adbd("refuse").localPort).problem)
        assertFalse(AgentState.adbWaiting)
        assertEquals(AdbStep.AUTHORIZATION, check(adbd("wait").localPort).problem)
        assertTrue(AgentState.adbWaiting)
    }
}
