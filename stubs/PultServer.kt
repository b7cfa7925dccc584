// Stand-in for the Pult server, on OkHttp's MockWebServer: the agent's WebSocket endpoint /agent only.
// Upgrades a request whose Bearer token is one of those given, answers 401 otherwise; prints each
// connection and message; sends each line typed on standard input to the connected agent.
// Usage: PultServer <port> <token>...
package stubs

import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

fun main(args: Array<String>) {
    val tokens = args.drop(1).map { "Bearer $it" }
    var agent: WebSocket? = null
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val device = request.getHeader("X-Pult-Device")
            if (request.path != "/agent" || request.getHeader("Authorization") !in tokens) {
                println("401 for ${request.path} from $device")
                return MockResponse().setResponseCode(401)
            }
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    agent = webSocket
                    println("agent $device connected")
                }
                override fun onMessage(webSocket: WebSocket, text: String) = println("$device: $text")
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) = println("$device: ${bytes.size} bytes")
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    println("agent $device closed ($code $reason)")
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = println("agent $device lost: $t")
            })
        }
    }
    server.start(InetAddress.getLoopbackAddress(), args[0].toInt())
    println("Pult server stand-in on ws://127.0.0.1:${server.port}, /agent")
    generateSequence(::readLine).forEach { println(if (agent?.send(it) == true) "sent" else "no agent connected") }
    Thread.currentThread().join()
}
