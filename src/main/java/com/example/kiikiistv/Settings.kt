/*
 * Keeps player preferences as keys of one JSON object in a settings file under the user's home
 * folder. Each getter reloads the file and falls back to a default; each setter reloads, changes
 * one key and rewrites the whole object, so the other keys survive.
 */
package com.example.kiikiistv

import java.io.File
import org.json.JSONObject

object Settings {
    private val file = File(System.getProperty("user.home"), ".kiikiistv").let {
        it.mkdirs(); File(it, "settings.json")
    }

    private fun load(): JSONObject {
        if (!file.exists()) return JSONObject()
        // Unparseable content counts as empty, so every getter returns its default.
        return try { JSONObject(file.readText()) } catch (e: Exception) { JSONObject() }
    }
    private fun save(obj: JSONObject) {
        file.writeText(obj.toString(2))
    }

    var audioLanguage: String
        get() = load().optString("audioLanguage", "")
        set(v) { val o = load(); o.put("audioLanguage", v); save(o) }

    var subtitles: Boolean
        get() = load().optBoolean("subtitles", false)
        set(v) { val o = load(); o.put("subtitles", v); save(o) }

    var aspect: String
        get() = load().optString("aspect", "fit")
        set(v) { val o = load(); o.put("aspect", v); save(o) }

    var autoRecord: Boolean
        get() = load().optBoolean("autoRecord", false)
        set(v) { val o = load(); o.put("autoRecord", v); save(o) }
}
