package app.lorrabex.agent

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerLinkTest {
    private val server = MockWebServer()
    private val events = LinkedBlockingQueue<String>()
    private val client = OkHttpClient()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val link = ServerLink(
        AgentConfig(server.url("/").toString().trimEnd('/'), "secret", "box-1"),
        client, scheduler,
        onOpen = { events.add("open") },
        onMessage = { events.add("message $it") },
        onDisconnected = { events.add("disconnected") },
    )

    private fun next() = events.poll(5, TimeUnit.SECONDS)

    private fun upgrade(onOpen: (WebSocket) -> Unit = {}) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = onOpen(webSocket)
        override fun onMessage(webSocket: WebSocket, text: String) { events.add("server got $text") }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { events.add("server got ${bytes.hex()}") }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (reason.isNotEmpty()) events.add("server closing $reason")
            webSocket.close(1000, null)
        }
    })

    @After fun close() {
        client.connectionPool.evictAll()
        server.shutdown()
    }

    @Test fun connectsAndExchangesMessages() {
        server.enqueue(upgrade { it.send("""{"n":1}"""); it.send("not json"); it.send("""{"n":2}""") })
        link.start()
        // Keeps the queued open handler waiting while the server's first messages arrive.
        scheduler.execute { Thread.sleep(300) }
        assertEquals("open", next())
        val request = server.takeRequest()
        assertEquals("/agent", request.path)
        assertEquals("Bearer secret", request.getHeader("Authorization"))
        assertEquals("box-1", request.getHeader("X-Pult-Device"))
        assertEquals("на связи", AgentState.link)
        assertEquals("""message {"n":1}""", next())
        assertEquals("""message {"n":2}""", next())
        assertTrue(link.send(JSONObject().put("ok", true)))
        assertEquals("""server got {"ok":true}""", next())
        assertTrue(link.sendBinary(byteArrayOf(1, 2)))
        assertEquals("server got 0102", next())
        link.stop()
        assertEquals("server closing agent stopped", next())
    }

    @Test fun rejectedTokenIsShown() {
        server.enqueue(MockResponse().setResponseCode(401))
        link.start()
        server.takeRequest()
        waitUntil { AgentState.link.startsWith("нет связи") }
        assertTrue(AgentState.rejected)
        assertEquals("нет связи: сервер не знает эту приставку: откройте Pult на ТВ и подключите заново", AgentState.link)
        link.stop()
    }

    @Test fun serverCloseReconnects() {
        server.enqueue(upgrade { it.close(1000, "bye") })
        server.enqueue(upgrade())
        link.start()
        assertEquals("open", next())
        assertEquals("disconnected", next())
        assertEquals("open", next())
        assertEquals(2, server.requestCount)
        link.stop()
    }
}
