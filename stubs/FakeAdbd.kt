// Stand-in for adbd on the TV box: a small working replacement for the tests and the README's tries,
// not the real daemon. It speaks ADB's CNXN/AUTH handshake as dadb does and serves nothing after it.
// A key accepted before (kept in the keys file) passes by the signature of its token; a new key is
// "the prompt", answered as the command line says: accept (and keep it), refuse (close) or wait.
// Usage: FakeAdbd accept|refuse|wait [port, 5555] [keys file, target/adbd-keys]
package stubs

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import kotlin.concurrent.thread

class FakeAdbd(private val answer: String, private val keys: File) {

    /** Serves each connection on its own thread until the server socket is closed. */
    fun serve(server: ServerSocket) {
        generateSequence { runCatching { server.accept() }.getOrNull() }.forEach { thread { session(it) } }
    }

    private fun session(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        read(input) // CNXN
        val token = ByteArray(20).also(SecureRandom()::nextBytes)
        write(out, AUTH, TOKEN, token)
        val signed = read(input)
        if (signed.arg0 == SIGNATURE && keys.readLines().any { verifies(it, token, signed.payload) }) {
            println("known key: connected")
        } else {
            write(out, AUTH, TOKEN, ByteArray(20).also(SecureRandom()::nextBytes))
            val key = String(read(input).payload).substringBefore(' ').trim('\u0000', '\n')
            println("new key, the prompt «Разрешить отладку по USB?»: $answer")
            when (answer) {
                "accept" -> keys.appendText(key + "\n")
                "refuse" -> return@use
                else -> return@use hold(input)
            }
        }
        write(out, CNXN, 0x01000000, "device::features=shell_v2".toByteArray())
        hold(input)
    }

    /** Keeps the connection until the client closes it. */
    private fun hold(input: DataInputStream) {
        runCatching { while (input.read() >= 0) Unit }
    }

    private class Message(val arg0: Int, val payload: ByteArray)

    private fun read(input: DataInputStream): Message {
        val head = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
        return Message(head.getInt(4), ByteArray(head.getInt(12)).also(input::readFully))
    }

    private fun write(out: OutputStream, command: Int, arg0: Int, payload: ByteArray) {
        val message = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(256 * 1024).putInt(payload.size)
            .putInt(payload.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(payload)
        out.write(message.array())
        out.flush()
    }

    /** Checks the token's signature with a key in ADB's public key format (little-endian words). */
    private fun verifies(key: String, token: ByteArray, signature: ByteArray) = runCatching {
        val words = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN)
        val size = words.int * 4
        words.int // n0inv
        val modulus = BigInteger(1, ByteArray(size).also(words::get).reversedArray())
        words.position(words.position() + size) // rr
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(modulus, BigInteger.valueOf(words.int.toLong())))
        Signature.getInstance("NONEwithRSA").run {
            initVerify(publicKey)
            update(SHA1_DIGEST_INFO + token)
            verify(signature)
        }
    }.getOrDefault(false)

    private companion object {
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val TOKEN = 1
        const val SIGNATURE = 2
        val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(1)?.toInt() ?: 5555
    val keys = File(args.getOrNull(2) ?: "target/adbd-keys").apply { createNewFile() }
    println("adbd stand-in on 127.0.0.1:$port, new keys: ${args[0]}, accepted keys in $keys")
    FakeAdbd(args[0], keys).serve(ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
}
