/*
 * Talks to an Xtream-style player API over HTTP and turns its JSON and XMLTV responses into
 * Channel, SeriesInfo and EpgProgram values. The catalog and EPG methods read the shared creds,
 * build a player_api.php or xmltv.php URL with the user name and password in the query string,
 * fetch the whole body as text and parse it. They throw IllegalStateException until creds is set;
 * streamUrl and the catch-up builders take a Creds argument instead. Parsing is lenient: absent
 * fields fall back to other keys or defaults, and EPG times are normalised to Unix seconds, with 0
 * when nothing parses.
 */
package com.example.kiikiistv

import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XtreamClient {

    /**
     * Null means not logged in. Each method copies it into a local once, so one call builds its
     * whole URL from a single Creds value even if this field is reassigned meanwhile.
     */
    var creds: Creds? = null

    /**
     * host is prefixed verbatim to every path, so it must include the scheme or URL construction
     * throws MalformedURLException.
     */
    data class Creds(val host: String, val user: String, val pass: String)

    /**
     * Returns the body for 2xx statuses and the error body otherwise, so a non-2xx reply reaches
     * the caller as text and fails later in JSON parsing rather than here. Connect and read each
     * time out after 15 seconds, and the connection is closed in finally even when reading throws.
     */
    fun fetch(urlString: String): String {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("Accept", "application/json")

            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return stream!!.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Same read-everything logic as fetch, but with 30-second timeouts and no Accept header;
     * getXmltv uses it for the full XMLTV guide.
     */
    private fun fetchXml(urlString: String): String {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return stream!!.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Maps type to the category action and expects a JSON array; any other type throws
     * IllegalArgumentException, and a non-array body makes the JSONArray constructor throw
     * JSONException. Every result is a Channel whose type is "category".
     */
    fun getCategories(type: String): List<Channel> {
        val c = creds ?: throw IllegalStateException("Not logged in")
        val action = when (type) {
            "live" -> "get_live_categories"
            "vod" -> "get_vod_categories"
            "series" -> "get_series_categories"
            else -> throw IllegalArgumentException("Unknown type")
        }
        val url = "${c.host}/player_api.php?username=${c.user}&password=${c.pass}&action=$action"
        val json = JSONArray(fetch(url))
        val list = mutableListOf<Channel>()
        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)
            val id = obj.optString("category_id", "")
            // Name falls back from category_name to category_title to "Untitled".
            val name = obj.optString("category_name", obj.optString("category_title", "Untitled"))
            // Entries with a missing or empty category_id are dropped.
            if (id.isNotEmpty()) {
                list.add(Channel(id, name, "category"))
            }
        }
        return list
    }

    fun getItems(type: String, categoryId: String? = null): List<Channel> {
        val c = creds ?: throw IllegalStateException("Not logged in")
        val action = when (type) {
            "live" -> "get_live_streams"
            "vod" -> "get_vod_streams"
            "series" -> "get_series"
            else -> throw IllegalArgumentException("Unknown type")
        }
        // A null categoryId omits the filter, so the server's full list for that type is
        // requested.
        val catParam = if (categoryId != null) "&category_id=$categoryId" else ""
        val url = "${c.host}/player_api.php?username=${c.user}&password=${c.pass}&action=$action$catParam"
        val json = JSONArray(fetch(url))
        val list = mutableListOf<Channel>()
        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)
            // Id precedence is stream_id, then series_id, then num; a series entry carrying only
            // series_id "42" gets id "42", and an entry with none of them is dropped below.
            val id = obj.optString("stream_id", obj.optString("series_id", obj.optString("num", "")))
            val name = obj.optString("name", obj.optString("title", "Untitled"))
            // True when either key holds "1"; a numeric 1 also counts, because optString
            // stringifies numbers.
            val hasArchive = obj.optString("tv_archive", "") == "1" || obj.optString("has_archive", "") == "1"
            // Absent or non-numeric durations become null.
            val archiveDuration = obj.optString("archive_duration", "").toIntOrNull()
            // Icon comes from stream_icon, else cover; an empty result becomes null, as with the
            // fields below.
            val icon = obj.optString("stream_icon", obj.optString("cover", "")).ifEmpty { null }
            val plot = obj.optString("plot", "").ifEmpty { null }
            val year = obj.optString("year", "").ifEmpty { null }
            val rating = obj.optString("rating", "").ifEmpty { null }
            val num = obj.optString("num", "").toIntOrNull()
            // Accepts both spellings of the extension key.
            val ext = obj.optString("container_extension", obj.optString("containerExtension", "")).ifEmpty { null }
            if (id.isNotEmpty()) {
                // The requested type is stored on each Channel, so series items keep type "series"
                // for later streamUrl calls.
                list.add(Channel(id, name, type, hasArchive, archiveDuration, icon, plot, year, rating, num, ext))
            }
        }
        return list
    }

    /**
     * episodeCount is null when episode_count is absent or non-numeric.
     */
    data class Season(val number: Int, val name: String, val episodeCount: Int?)
    /**
     * containerExtension is never empty here; getSeriesInfo substitutes "mp4".
     */
    data class Episode(val id: String, val title: String, val episodeNum: Int?, val containerExtension: String)
    data class SeriesInfo(
        val seasons: List<Season>,
        val episodes: Map<String, List<Episode>>,
        val plot: String? = null,
        val year: String? = null,
        val rating: String? = null,
        val genre: String? = null,
        val cast: String? = null,
        val releaseDate: String? = null,
    )

    /**
     * Missing info, seasons or episodes sections default to empty JSON, so a sparse reply yields
     * empty lists instead of throwing. Year prefers info.year, else the first four characters of
     * releaseDate; releaseDate itself accepts either capitalisation.
     */
    fun getSeriesInfo(seriesId: String): SeriesInfo {
        val c = creds ?: throw IllegalStateException("Not logged in")
        val url = "${c.host}/player_api.php?username=${c.user}&password=${c.pass}&action=get_series_info&series_id=$seriesId"
        val response = fetch(url)
        val json = JSONObject(response)
        val info = json.optJSONObject("info") ?: JSONObject()

        /**
         * Turns an empty or missing info value into null.
         */
        fun infoStr(key: String): String? = info.optString(key, "").ifEmpty { null }

        val seasonsArray = json.optJSONArray("seasons") ?: JSONArray()
        val seasons = mutableListOf<Season>()
        for (i in 0 until seasonsArray.length()) {
            val s = seasonsArray.getJSONObject(i)
            // Number comes from season_number, then num. If both are missing the "0" default gives
            // 0; only a present but non-numeric value falls back to position, so a second entry
            // with season_number "S2" becomes 2.
            val number = s.optString("season_number", s.optString("num", "0")).toIntOrNull() ?: (i + 1)
            seasons.add(Season(
                number = number,
                name = s.optString("name", "Season $number"),
                episodeCount = s.optString("episode_count", "").toIntOrNull()
            ))
        }

        /**
         * Episodes stay keyed by the raw JSON key strings; keys whose value is not an array are
         * skipped.
         */
        val episodesObj = json.optJSONObject("episodes") ?: JSONObject()
        val episodes = mutableMapOf<String, List<Episode>>()
        for (key in episodesObj.keys()) {
            val epArray = episodesObj.optJSONArray(key) ?: continue
            val eps = mutableListOf<Episode>()
            for (i in 0 until epArray.length()) {
                val e = epArray.getJSONObject(i)
                eps.add(Episode(
                    id = e.optString("id", e.optString("series_id", "")),
                    title = e.optString("title", "Episode ${i + 1}"),
                    episodeNum = e.optString("episode_num", e.optString("num", "0")).toIntOrNull(),
                    containerExtension = e.optString("container_extension", "mp4").ifEmpty { "mp4" }
                ))
            }
            episodes[key] = eps
        }

        // The plot may sit at the top level; the other metadata comes from "info".
        return SeriesInfo(
            seasons, episodes,
            plot = json.optString("plot", "").ifEmpty { infoStr("plot") },
            year = infoStr("year") ?: infoStr("releaseDate")?.take(4),
            rating = infoStr("rating"),
            genre = infoStr("genre"),
            cast = infoStr("cast"),
            releaseDate = infoStr("releaseDate") ?: infoStr("releasedate"),
        )
    }

    /**
     * A null or blank ext is replaced by the type's default, ts for live and mp4 otherwise. For
     * example, type "vod", id "123" and no ext give host/movie/user/pass/123.mp4. An unknown type
     * throws even when ext is supplied, because the path is chosen by type.
     */
    fun streamUrl(type: String, id: String, c: Creds, ext: String? = null): String {
        val extension = ext?.takeIf { it.isNotBlank() } ?: when (type) {
            "live" -> "ts"
            "vod" -> "mp4"
            "series" -> "mp4"
            else -> throw IllegalArgumentException("Unknown type")
        }
        return when (type) {
            "live" -> "${c.host}/live/${c.user}/${c.pass}/$id.$extension"
            "vod" -> "${c.host}/movie/${c.user}/${c.pass}/$id.$extension"
            "series" -> "${c.host}/series/${c.user}/${c.pass}/$id.$extension"
            else -> throw IllegalArgumentException("Unknown type")
        }
    }

    /**
     * start and stop are Unix seconds, or 0 when the source value could not be parsed.
     */
    data class EpgProgram(val title: String, val description: String, val start: Long, val stop: Long)

    /**
     * Parsing is shared with getShortEpg; stop times check stop_timestamp, then stop, then end.
     */
    fun getEpg(id: String): List<EpgProgram> {
        val c = creds ?: throw IllegalStateException("Not logged in")
        val url = "${c.host}/player_api.php?username=${c.user}&password=${c.pass}&action=get_simple_data_table&stream_id=$id"
        val response = fetch(url)
        /**
         * The reply may be an object with epg_listings or a bare array. An object lacking
         * epg_listings falls through to the array parse, which then fails, so the result is an
         * empty list rather than an exception.
         */
        val json = try { JSONObject(response) } catch (_: Exception) { null }
        val epgArray = json?.optJSONArray("epg_listings") ?: try { JSONArray(response) } catch (_: Exception) { JSONArray() }
        val list = mutableListOf<EpgProgram>()
        for (i in 0 until epgArray.length()) {
            val obj = epgArray.getJSONObject(i)
            val title = decodeTitle(obj.optString("title", "Unknown"))
            val desc = decodeTitle(obj.optString("description", ""))
            val start = getUnixSeconds(obj, "start_timestamp", "start")
            val stop = getUnixSeconds(obj, "stop_timestamp", "stop", "end")
            list.add(EpgProgram(title, desc, start, stop))
        }
        return list
    }

    /**
     * Identical parsing to getEpg, but asks get_short_epg for at most limit entries.
     */
    fun getShortEpg(id: String, limit: Int): List<EpgProgram> {
        val c = creds ?: throw IllegalStateException("Not logged in")
        val url = "${c.host}/player_api.php?username=${c.user}&password=${c.pass}&action=get_short_epg&stream_id=$id&limit=$limit"
        val response = fetch(url)
        val json = try { JSONObject(response) } catch (_: Exception) { null }
        val epgArray = json?.optJSONArray("epg_listings") ?: try { JSONArray(response) } catch (_: Exception) { JSONArray() }
        val list = mutableListOf<EpgProgram>()
        for (i in 0 until epgArray.length()) {
            val obj = epgArray.getJSONObject(i)
            val title = decodeTitle(obj.optString("title", "Unknown"))
            val desc = decodeTitle(obj.optString("description", ""))
            val start = getUnixSeconds(obj, "start_timestamp", "start")
            val stop = getUnixSeconds(obj, "stop_timestamp", "stop", "end")
            list.add(EpgProgram(title, desc, start, stop))
        }
        return list
    }

    /**
     * Throws if the body is not a JSON object.
     */
    fun getVodInfo(vodId: String): Channel {
        val c = creds ?: throw IllegalStateException("Not logged in")
        val url = "${c.host}/player_api.php?username=${c.user}&password=${c.pass}&action=get_vod_info&vod_id=$vodId"
        val response = fetch(url)
        val json = JSONObject(response)
        val info = json.optJSONObject("info") ?: JSONObject()
        // Uses movie_data, else vod_data, else the top-level object itself when neither wrapper
        // exists.
        val movieData = json.optJSONObject("movie_data")
            ?: json.optJSONObject("vod_data")
            ?: json

        // Prefers the info section and falls back to movieData; empty strings count as missing.
        fun meta(key: String): String? =
            info.optString(key, "").ifEmpty { null }
                ?: movieData.optString(key, "").ifEmpty { null }

        val containerExtension = movieData.optString("container_extension", "").ifEmpty { null }

        return Channel(
            id = movieData.optString("stream_id", movieData.optString("id", vodId)),
            name = movieData.optString("name", movieData.optString("title", "Untitled")),
            type = "vod",
            plot = meta("plot") ?: meta("description"),
            icon = meta("cover_big")
                ?: meta("movie_image")
                ?: movieData.optString("cover", movieData.optString("stream_icon", "")).ifEmpty { null },
            year = meta("year") ?: meta("releasedate")?.take(4) ?: meta("releaseDate")?.take(4),
            rating = meta("rating") ?: meta("rating_5based"),
            containerExtension = containerExtension,
            genre = meta("genre"),
            cast = meta("cast"),
            director = meta("director"),
            duration = meta("duration"),
            releaseDate = meta("releasedate") ?: meta("releaseDate")
        )
    }

    /**
     * Attempts Base64 decoding only when the length is a multiple of 4 and every character is in
     * the Base64 alphabet, so short plain words can qualify too. The decoded text is kept only if
     * it is non-empty and passes the character check; a decoder exception or a failed check
     * returns the input unchanged. Decoding uses the platform default charset.
     */
    private fun decodeTitle(title: String): String {
        // Check if it's Base64 (only alphanumeric + /=+ and no spaces means likely encoded)
        if (title.length % 4 == 0 && Regex("^[A-Za-z0-9+/=]+$").matches(title)) {
            try {
                val decoded = String(java.util.Base64.getDecoder().decode(title))
                // If decoded result looks like valid title text, return it; otherwise keep original
                if (decoded.isNotEmpty() && decoded.all { it.isLetterOrDigit() || it.isWhitespace() || it.category.code[0] in "PS" }) {
                    return decoded
                }
            } catch (_: Exception) {}
        }
        return title
    }

    /**
     * Tries keys in order, and the first value that parses wins; an empty or unparsable value
     * moves on to the next key. Digit strings are returned as-is, so "1700000000" gives
     * 1700000000. Other strings are parsed as yyyy-MM-dd HH:mm:ss in the device's default time
     * zone. Returns 0 when no key yields a time.
     */
    private fun getUnixSeconds(obj: JSONObject, vararg keys: String): Long {
        for (key in keys) {
            val raw = obj.optString(key, "")
            if (raw.isEmpty()) continue
            // Try as direct unix timestamp first
            val asLong = raw.toLongOrNull()
            if (asLong != null) return asLong
            // Try parsing as "yyyy-MM-dd HH:mm:ss" date string
            try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val date = sdf.parse(raw)
                if (date != null) return date.time / 1000
            } catch (_: Exception) {}
        }
        return 0L
    }

    /**
     * Returns only the HTTP status without reading the body, using 10-second timeouts; connection
     * failures propagate as exceptions.
     */
    fun checkUrl(urlString: String): Int {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            return conn.responseCode
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Streams through the XMLTV document with a pull parser, grouping programmes by their channel
     * attribute. The current* variables form a small state machine: a programme start tag resets
     * them, text events fill title or desc according to the most recent start tag, and the
     * programme end tag appends the entry. Programmes without a channel attribute are discarded.
     */
    fun getXmltv(): Map<String, List<EpgProgram>> {
        val c = creds ?: throw IllegalStateException("Not logged in")
        val url = "${c.host}/xmltv.php?username=${c.user}&password=${c.pass}"
        val response = fetchXml(url)

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(response))

        val result = mutableMapOf<String, MutableList<EpgProgram>>()
        var currentChannelId = ""
        var currentStart = 0L
        var currentStop = 0L
        var currentTitle = ""
        var currentDesc = ""
        var currentTag = ""

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    currentTag = parser.name
                    // Title and description are cleared per programme, so one that lacks either
                    // tag gets "" rather than the previous programme's text.
                    if (currentTag == "programme") {
                        currentChannelId = parser.getAttributeValue(null, "channel") ?: ""
                        val startAttr = parser.getAttributeValue(null, "start") ?: ""
                        val stopAttr = parser.getAttributeValue(null, "stop") ?: ""
                        currentStart = parseXmltvTime(startAttr)
                        currentStop = parseXmltvTime(stopAttr)
                        currentTitle = ""
                        currentDesc = ""
                    }
                }
                XmlPullParser.TEXT -> {
                    val text = parser.text.trim()
                    // Whitespace between tags trims to empty and is ignored, so it cannot
                    // overwrite a title or description.
                    if (text.isNotEmpty()) {
                        when (currentTag) {
                            "title" -> currentTitle = text
                            "desc" -> currentDesc = text
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "programme" && currentChannelId.isNotEmpty()) {
                        val list = result.getOrPut(currentChannelId) { mutableListOf() }
                        list.add(EpgProgram(currentTitle, currentDesc, currentStart, currentStop))
                        // Cleared so text after the programme cannot be attributed to a stale tag.
                        currentTag = ""
                    }
                }
            }
            eventType = parser.next()
        }

        return result
    }

    /**
     * Expects 14 digits for year through second, a space, and a numeric offset such as +0100. If
     * that fails, the digits alone are parsed in the device's default zone. Anything else yields
     * 0.
     */
    private fun parseXmltvTime(time: String): Long {
        // XMLTV format: yyyyMMddHHmmss followed by a zone offset
        return try {
            val sdf = java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US)
            sdf.parse(time)?.time?.div(1000) ?: throw Exception()
        } catch (_: Exception) {
            try {
                // Try without timezone
                val sdf2 = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
                sdf2.parse(time)?.time?.div(1000) ?: 0L
            } catch (_: Exception) { 0L }
        }
    }

    /**
     * Builds the path-style timeshift URL. start is converted from seconds to milliseconds and
     * formatted in the device's local time zone. Durations below 1 are raised to 1, so 0 becomes
     * /1/ while 90 stays /90/.
     */
    fun catchupUrlAlt(channelId: String, start: Long, durationMinutes: Int, c: Creds): String {
        // Format: /timeshift/{user}/{pass}/{duration_minutes}/{year-month-day:hour-minute}/{stream_id}.ts
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.getDefault())
        val timeStr = sdf.format(java.util.Date(start * 1000))
        val dur = maxOf(durationMinutes, 1)
        return "${c.host}/timeshift/${c.user}/${c.pass}/$dur/$timeStr/$channelId.ts"
    }

    /**
     * Query-string variant of catchupUrlAlt with the same time formatting and duration clamp.
     */
    fun catchupUrl(channelId: String, start: Long, durationMinutes: Int, c: Creds): String {
        // Xtream catch-up format:
        // /streaming/timeshift.php?username={user}&password={pass}&stream={id}&start={YYYY-MM-DD:HH-MM}&duration={minutes}
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.getDefault())
        val timeStr = sdf.format(java.util.Date(start * 1000))
        // The colon in the formatted time is percent-encoded as %3A; the hyphens are left
        // unchanged.
        val encodedTime = java.net.URLEncoder.encode(timeStr, "UTF-8")
        val dur = maxOf(durationMinutes, 1)
        return "${c.host}/streaming/timeshift.php?username=${c.user}&password=${c.pass}&stream=$channelId&start=$encodedTime&duration=$dur"
    }

    private fun formatTime(epoch: Long): String {
        val date = java.util.Date(epoch * 1000)
        val sdf = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
        return sdf.format(date)
    }
}
