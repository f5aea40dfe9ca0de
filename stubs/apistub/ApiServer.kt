/*
 * Stand-in for the daily sentence, text and voice translation services: a loopback HTTP server
 * whose answers are computed from each request; a translation is a plain "[to] text" rendering.
 */
package apistub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * Binds an HTTP server to a free loopback port and answers every path from one handler. The
 * handler URL-decodes the query into a map, drops pieces without "=", and lets the path pick the
 * answer; any unmatched path gets a 404 text reply. Translation and voice answers are refused
 * unless the request's MD5 or HMAC-SHA256 signature matches the key held in keys or voiceKeys, so
 * a caller must store its key there first. Image and audio links in the answers point back to
 * baseUrl.
 */
class ApiServer {
    /** Each app id with its key at the text service, then at the voice service; other signatures are refused. */
    val keys = ConcurrentHashMap<String, String>()
    val voiceKeys = ConcurrentHashMap<String, String>()
    /** The path of every request served, in order. */
    val paths = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            paths.add(path)
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val (type, body) = when {
                path == "/dsapi/" -> json(daily(query["date"].orEmpty()))
                path == "/api/trans/vip/translate" -> json(translate(query))
                path == "/api/trans/v2/voicetrans" -> json(voice(exchange))
                path.startsWith("/img/") -> "image/png" to png()
                path == "/tts" -> "audio/wav" to wav(query["text"].orEmpty())
                else -> "text/plain" to "not found".toByteArray()
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(if (type == "text/plain") 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun json(answer: Any) = "application/json;charset=utf-8" to Gson().toJson(answer).toByteArray()

    private fun daily(date: String) = mapOf(
        "content" to "Every day is a new page: $date.",
        "note" to "每一天都是新的一页：$date。",
        "fenxiang_img" to "$baseUrl/img/$date.png"
    )

    private fun render(text: String, to: String?) = "[$to] $text"

    private fun tts(text: String) = "$baseUrl/tts?text=" + java.net.URLEncoder.encode(text, "UTF-8")

    private fun translate(query: Map<String, String>): Map<String, Any> {
        val q = query["q"].orEmpty()
        val appId = query["appid"].orEmpty()
        if (md5(appId + q + query["salt"] + keys[appId]) != query["sign"]) {
            return mapOf("error_code" to "54001", "error_msg" to "Invalid Sign")
        }
        if (q.isEmpty()) return mapOf("error_code" to "54000", "error_msg" to "PARAM_FROM_TO_OR_Q_EMPTY")
        val dst = render(q, query["to"])
        val item = mutableMapOf("src" to q, "dst" to dst)
        if (query["tts"] == "1") {
            item["src_tts"] = tts(q)
            item["dst_tts"] = tts(dst)
        }
        return mapOf("trans_result" to listOf(item))
    }

    private fun voice(exchange: HttpExchange): Map<String, Any> {
        val params = Gson().fromJson(exchange.requestBody.reader().readText(), Map::class.java)
        val voice = params["voice"] as String
        val appId = exchange.requestHeaders.getFirst("X-Appid").orEmpty()
        val key = voiceKeys[appId]
        val text = appId + exchange.requestHeaders.getFirst("X-Timestamp") + voice
        if (key == null || hmac(key, text) != exchange.requestHeaders.getFirst("X-Sign")) {
            return mapOf("code" to 54001, "msg" to "Invalid Sign")
        }
        // 16 kHz 16-bit mono: 32 bytes a millisecond.
        val source = "${Base64.getDecoder().decode(voice).size / 32} ms"
        val target = render(source, params["to"] as String?)
        val data = mapOf("source" to source, "target" to target, "target_tts" to Base64.getEncoder().encodeToString(wav(target)))
        return mapOf("code" to 0, "msg" to "success", "data" to data)
    }

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun hmac(key: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
    }

    private fun png(): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x00897B); fillRect(0, 0, 64, 64) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A 16 kHz 16-bit mono WAV tone, a tenth of a second for each character of text. */
    private fun wav(text: String): ByteArray {
        val samples = 1600 * text.length.coerceIn(1, 30)
        val buffer = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray())
        buffer.putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(2 * samples)
        repeat(samples) { buffer.putShort((8000 * Math.sin(2 * Math.PI * 440 * it / 16000)).toInt().toShort()) }
        return buffer.array()
    }
}
