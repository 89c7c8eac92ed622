/*
 * Checks XtreamClient against a local HttpServer. getShortEpg refuses without credentials, decodes
 * base64 titles except one expected to stay as sent, and reads times from date strings or
 * timestamps. streamUrl is expected to build paths per kind and extension.
 */
package com.example.kiikiistv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

// The client's rules that the jobs rest on: base64 titles, date-string times, stream URLs, no login.
class XtreamClientTest {
    @Test
    fun decodesTitlesParsesTimesAndBuildsUrls() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request to /player_api.php gets the same three listings, whatever its action or
        // limit.
        server.createContext("/player_api.php") { ex ->
            val body = """{"epg_listings":[{"title":"TmV3cyBhdCBUZW4=","description":"Plain words stay","start":"2026-01-01 10:00:00","end":"2026-01-01 11:30:00"},
                {"title":"8J+YgA==","description":"","start_timestamp":"100","stop_timestamp":"200"},
                {"title":"USZBOiBTdW4vTW9vbg==","description":"","start_timestamp":"200","stop_timestamp":"300"}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
        }
        server.start()
        XtreamClient.creds = null
        assertThrows<IllegalStateException> { XtreamClient.getShortEpg("1", 2) }
        val creds = XtreamClient.Creds("http://127.0.0.1:${server.address.port}", "u", "p")
        XtreamClient.creds = creds
        // Three programmes come back though 2 was passed, so the client is expected to keep all
        // the server sends.
        val (first, second, third) = XtreamClient.getShortEpg("1", 2)
        // Date strings are read in the default time zone and locale, so the expected times are
        // parsed the same way.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        assertEquals(XtreamClient.EpgProgram("News at Ten", "Plain words stay", fmt.parse("2026-01-01 10:00:00").time / 1000,
            fmt.parse("2026-01-01 11:30:00").time / 1000), first)
        assertEquals(XtreamClient.EpgProgram("8J+YgA==", "", 100, 200), second) // decodes to an emoji: kept as sent
        assertEquals(XtreamClient.EpgProgram("Q&A: Sun/Moon", "", 200, 300), third)
        server.stop(0)

        assertEquals("${creds.host}/live/u/p/7.ts", XtreamClient.streamUrl("live", "7", creds))
        assertEquals("${creds.host}/movie/u/p/8.mkv", XtreamClient.streamUrl("vod", "8", creds, "mkv"))
        // An empty extension is expected to give .mp4, while no extension gives .ts for live.
        assertEquals("${creds.host}/series/u/p/9.mp4", XtreamClient.streamUrl("series", "9", creds, ""))
    }
}
