// Stand-in for an Xtream Codes IPTV server, which can't be had here: not the real thing.
// It answers what Kiikii TV asks (player_api.php, xmltv.php, the /live/, /movie/ and /series/
// streams and the icons), computed from stubs/catalog.json and the request, on a loopback port.
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.XtreamStubKt -Dexec.args=8080
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object XtreamStub {
    /** Path and query of every request served, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    fun start(port: Int, dir: File = File(System.getProperty("stubs.dir", "stubs"))): HttpServer {
        val catalog = JSONObject(File(dir, "catalog.json").readText())
        val clip = File(dir, catalog.getJSONObject("clip").getString("file")).readBytes()
        val clipSeconds = catalog.getJSONObject("clip").getDouble("seconds")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            requests.add(ex.requestURI.toString())
            try {
                serve(ex, catalog, clip, clipSeconds)
            } catch (_: java.io.IOException) {
                // the client hung up
            } finally {
                ex.close()
            }
        }
        server.start()
        return server
    }

    private fun serve(ex: HttpExchange, catalog: JSONObject, clip: ByteArray, clipSeconds: Double) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        val account = catalog.getJSONObject("account")
        val user = account.getString("username")
        val pass = account.getString("password")
        val base = "http://${ex.requestHeaders.getFirst("Host")}"
        val stream = Regex("^/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.\\w+$").find(path)
        when {
            path == "/player_api.php" || path == "/xmltv.php" -> {
                if (q["username"] != user || q["password"] != pass) {
                    return send(ex, 401, "application/json", JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
                }
                if (path == "/xmltv.php") return send(ex, 200, "application/xml", xmltv(catalog))
                val body: Any = api(catalog, q, base) ?: return send(ex, 404, "application/json", "[]")
                send(ex, 200, "application/json", body.toString())
            }
            path.startsWith("/icons/") && path.endsWith(".png") -> send(ex, 200, "image/png", icon(path))
            stream != null -> {
                val (kind, u, p, id) = stream.destructured
                if (u != user || p != pass) return send(ex, 401, "text/plain", "Unauthorized")
                val known = when (kind) {
                    "live" -> items(catalog, "live").any { it.optString("stream_id") == id }
                    "movie" -> items(catalog, "vod").any { it.optString("stream_id") == id }
                    else -> episodes(catalog).any { it.optString("id") == id }
                }
                if (!known) return send(ex, 404, "text/plain", "Not found")
                if (kind == "live") streamLoop(ex, clip, clipSeconds) else send(ex, 200, "video/mp2t", clip)
            }
            else -> send(ex, 404, "text/plain", "Not found")
        }
    }

    private fun api(catalog: JSONObject, q: Map<String, String>, base: String): Any? {
        val cat = q["category_id"]
        fun list(kind: String) = JSONArray(items(catalog, kind).filter { cat == null || it.optString("category_id") == cat }
            .map { o -> JSONObject(o.toMap()).apply {
                remove("programmes"); remove("seasons"); remove("minutes")
                for (key in listOf("stream_icon", "cover")) if (has(key)) put(key, base + getString(key))
            } })
        fun channel(): JSONObject? = items(catalog, "live").firstOrNull { it.optString("stream_id") == q["stream_id"] }
        return when (q["action"]) {
            "get_live_categories" -> catalog.getJSONArray("live_categories")
            "get_vod_categories" -> catalog.getJSONArray("vod_categories")
            "get_series_categories" -> catalog.getJSONArray("series_categories")
            "get_live_streams" -> list("live")
            "get_vod_streams" -> list("vod")
            "get_series" -> list("series")
            "get_series_info" -> items(catalog, "series").firstOrNull { it.optString("series_id") == q["series_id"] }?.let { s ->
                val seasons = s.getJSONArray("seasons")
                val episodes = JSONObject()
                val seasonList = JSONArray()
                for (i in 0 until seasons.length()) {
                    val season = seasons.getJSONObject(i)
                    val n = season.getInt("season_number")
                    val eps = season.getJSONArray("episodes")
                    seasonList.put(JSONObject().put("season_number", n).put("name", "Season $n").put("episode_count", eps.length()))
                    episodes.put(n.toString(), JSONArray((0 until eps.length()).map { j ->
                        JSONObject(eps.getJSONObject(j).toMap()).put("episode_num", j + 1).put("season", n).put("container_extension", "ts")
                    }))
                }
                val info = JSONObject()
                for (key in listOf("name", "plot", "rating", "genre", "cast", "releaseDate")) info.put(key, s.optString(key))
                info.put("cover", base + s.getString("cover"))
                JSONObject().put("seasons", seasonList).put("info", info).put("episodes", episodes)
            }
            "get_vod_info" -> items(catalog, "vod").firstOrNull { it.optString("stream_id") == q["vod_id"] }?.let { v ->
                val info = JSONObject()
                for (key in listOf("plot", "year", "rating", "genre", "duration", "director", "cast")) info.put(key, v.optString(key))
                info.put("movie_image", base + v.getString("stream_icon"))
                val data = JSONObject().put("stream_id", v.getInt("stream_id")).put("name", v.getString("name"))
                    .put("container_extension", v.getString("container_extension"))
                JSONObject().put("info", info).put("movie_data", data)
            }
            "get_short_epg" -> channel()?.let { ch ->
                val now = System.currentTimeMillis() / 1000
                val limit = q["limit"]?.toIntOrNull() ?: 4
                JSONObject().put("epg_listings", JSONArray(programmes(ch).filter { it.stop > now }.take(limit).map { listing(ch, it) }))
            }
            "get_simple_data_table" -> channel()?.let { ch ->
                JSONObject().put("epg_listings", JSONArray(programmes(ch).map { listing(ch, it) }))
            }
            else -> null
        }
    }

    private class Programme(val title: String, val description: String, val start: Long, val stop: Long)

    /** The channel's titles laid back to back, two days either side of now; the same slot always gets the same title. */
    private fun programmes(ch: JSONObject): List<Programme> {
        val len = ch.getInt("minutes") * 60L
        val titles = ch.getJSONArray("programmes")
        val now = System.currentTimeMillis() / 1000
        val first = (now - 2 * 86400) / len
        /**
         * A real Xtream server's guide comes from its EPG source; these titles are made up from
         * the catalog's list.
         */
        return (first until (now + 2 * 86400) / len).map { slot ->
            val title = titles.getString((slot % titles.length()).toInt())
            Programme(title, "$title on ${ch.getString("name")}.", slot * len, (slot + 1) * len)
        }
    }

    private fun listing(ch: JSONObject, p: Programme): JSONObject {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        return JSONObject().put("title", b64(p.title)).put("description", b64(p.description))
            .put("start", fmt.format(Date(p.start * 1000))).put("end", fmt.format(Date(p.stop * 1000)))
            .put("start_timestamp", p.start.toString()).put("stop_timestamp", p.stop.toString())
            .put("channel_id", ch.getString("epg_channel_id"))
    }

    private fun xmltv(catalog: JSONObject): String {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (ch in items(catalog, "live")) {
            val id = esc(ch.getString("epg_channel_id"))
            sb.append("<channel id=\"$id\"><display-name>${esc(ch.getString("name"))}</display-name></channel>\n")
            for (p in programmes(ch)) {
                sb.append("<programme start=\"${fmt.format(Date(p.start * 1000))}\" stop=\"${fmt.format(Date(p.stop * 1000))}\" channel=\"$id\">")
                sb.append("<title>${esc(p.title)}</title><desc>${esc(p.description)}</desc></programme>\n")
            }
        }
        return sb.append("</tv>\n").toString()
    }

    /** A live channel: the clip looped at about its real rate until the client hangs up, each pass's clock going on from the last. */
    private fun streamLoop(ex: HttpExchange, clip: ByteArray, clipSeconds: Double) {
        ex.responseHeaders.add("Content-Type", "video/mp2t")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        val chunk = 16 * 1024
        val started = System.nanoTime()
        var sent = 0L
        var passes = 0L
        while (true) {
            // Unlike a real Xtream server, which relays a channel's broadcast, every live channel
            // here sends the same clip.
            val clip = shifted(clip, passes++ * (clipSeconds * 90_000).toLong())
            var pos = 0
            while (pos < clip.size) {
                val n = minOf(chunk, clip.size - pos)
                out.write(clip, pos, n)
                out.flush()
                pos += n
                sent += n
                val due = (sent / (clip.size / clipSeconds) * 1e9).toLong() - (System.nanoTime() - started)
                if (due > 0) Thread.sleep(due / 1_000_000)
            }
        }
    }

    /** A copy of the TS clip whose PCRs, PTSs and DTSs are [ticks] (90 kHz) later. */
    private fun shifted(clip: ByteArray, ticks: Long): ByteArray {
        val ts = clip.copyOf()
        val wrap = (1L shl 33) - 1
        fun b(i: Int) = ts[i].toLong() and 0xFF
        fun shiftStamp(i: Int) {
            val t = ((((b(i) shr 1) and 7) shl 30) or (b(i + 1) shl 22) or ((b(i + 2) shr 1) shl 15) or (b(i + 3) shl 7) or (b(i + 4) shr 1)) + ticks and wrap
            ts[i] = ((b(i) and 0xF1) or ((t shr 29) and 0x0E)).toByte()
            ts[i + 1] = (t shr 22).toByte()
            ts[i + 2] = ((t shr 14) or 1).toByte()
            ts[i + 3] = (t shr 7).toByte()
            ts[i + 4] = ((t shl 1) or 1).toByte()
        }
        for (p in ts.indices step 188) {
            if (ts[p] != 0x47.toByte()) continue
            var pos = p + 4
            val control = (b(p + 3) shr 4).toInt() and 3
            if (control and 2 != 0) {
                if (b(pos) > 0 && b(pos + 1) and 0x10 != 0L) {
                    val pcr = ((b(pos + 2) shl 25) or (b(pos + 3) shl 17) or (b(pos + 4) shl 9) or (b(pos + 5) shl 1) or (b(pos + 6) shr 7)) + ticks and wrap
                    for (k in 0..3) ts[pos + 2 + k] = (pcr shr (25 - 8 * k)).toByte()
                    ts[pos + 6] = ((b(pos + 6) and 0x7F) or ((pcr and 1) shl 7)).toByte()
                }
                pos += 1 + b(pos).toInt()
            }
            val pesStart = b(p + 1) and 0x40 != 0L && pos + 14 <= p + 188 && b(pos) == 0L && b(pos + 1) == 0L && b(pos + 2) == 1L
            if (control and 1 == 0 || !pesStart) continue
            val flags = (b(pos + 7) shr 6).toInt()
            if (flags and 2 != 0) shiftStamp(pos + 9)
            if (flags == 3 && pos + 19 <= p + 188) shiftStamp(pos + 14)
        }
        return ts
    }

    private fun icon(path: String): ByteArray {
        // Every icon is a plain 200×300 PNG in one colour taken from the path, where a real server
        // serves the channel's own artwork.
        val img = BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(path.hashCode() or 0x404040)
        g.fillRect(0, 0, 200, 300)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun items(catalog: JSONObject, kind: String): List<JSONObject> =
        catalog.getJSONArray(kind).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun episodes(catalog: JSONObject): List<JSONObject> =
        items(catalog, "series").flatMap { series ->
            val seasons = series.getJSONArray("seasons")
            (0 until seasons.length()).flatMap { i ->
                val eps = seasons.getJSONObject(i).getJSONArray("episodes")
                (0 until eps.length()).map { eps.getJSONObject(it) }
            }
        }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) = send(ex, code, type, body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val dir = File(System.getProperty("stubs.dir", "stubs"))
    XtreamStub.start(port, dir)
    val account = JSONObject(File(dir, "catalog.json").readText()).getJSONObject("account")
    println("Xtream stand-in on http://127.0.0.1:$port (user ${account.getString("username")}, password ${account.getString("password")})")
    Thread.currentThread().join()
}
