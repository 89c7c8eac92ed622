/*
 * Keeps saved playlists as a JSON array in a file under the user's home folder, with the active
 * playlist's id in a separate text file. Every read reparses the file and every change rewrites
 * the whole array, so nothing is cached. active() looks up the stored id through list(), so after
 * remove() the stale id simply yields null.
 */
package com.example.kiikiistv

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Simple multi-playlist manager stored in ~/.kiikiistv/playlists.json
object Playlists {
    private val dir = File(System.getProperty("user.home"), ".kiikiistv").apply { mkdirs() }
    private val file = File(dir, "playlists.json")
    private val activeFile = File(dir, "active_playlist.txt")

    fun list(): List<Playlist> {
        if (!file.exists()) return emptyList()
        val arr = try {
            JSONArray(file.readText())
        } catch (e: Exception) { return emptyList() }
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Playlist(o.getString("id"), o.getString("name"), o.getString("host"), o.getString("user"), o.getString("pass"))
        }
    }

    fun add(playlist: Playlist) {
        val all = list().toMutableList()
        // Dropping any entry with the same id first keeps ids unique; re-adding an id moves it to
        // the end.
        all.removeAll { it.id == playlist.id }
        all.add(playlist)
        save(all)
    }

    fun remove(id: String) {
        save(list().filter { it.id != id })
    }

    fun setActive(id: String?) {
        activeFile.writeText(id ?: "")
    }

    fun active(): Playlist? {
        if (!activeFile.exists()) return null
        val id = activeFile.readText().trim()
        if (id.isEmpty()) return null
        return list().find { it.id == id }
    }

    private fun save(list: List<Playlist>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("name", it.name); put("host", it.host); put("user", it.user); put("pass", it.pass)
            })
        }
        file.writeText(arr.toString(2))
    }
}
