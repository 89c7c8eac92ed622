/*
 * Stores favorites as a JSON array in favorites.json under the user's home directory, rereading
 * the file on every call and rewriting it whole on each change, with no cache. Entries are keyed
 * by playlistId plus id; add and remove load, edit and save, while list and isFavorite only load
 * and filter.
 */
package com.example.kiikiistv

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Favorites {
    private val file = File(System.getProperty("user.home"), ".kiikiistv").also { it.mkdirs() }
        .let { File(it, "favorites.json") }

    private fun load(): List<Favorite> {
        if (!file.exists()) return emptyList()
        val arr = JSONArray(file.readText())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Favorite(o.getString("playlistId"), o.getString("id"), o.getString("name"), o.getString("type"))
        }
    }

    private fun save(list: List<Favorite>) {
        val arr = JSONArray()
        list.forEach { f ->
            arr.put(JSONObject().apply {
                put("playlistId", f.playlistId)
                put("id", f.id)
                put("name", f.name)
                put("type", f.type)
            })
        }
        file.writeText(arr.toString(2))
    }

    fun add(favorite: Favorite) {
        val list = load().toMutableList()
        // Removing any match first makes re-adding replace that entry and move it to the end, so
        // it is never duplicated.
        list.removeAll { it.playlistId == favorite.playlistId && it.id == favorite.id }
        list.add(favorite)
        save(list)
    }

    fun remove(playlistId: String, id: String) {
        save(load().filterNot { it.playlistId == playlistId && it.id == id })
    }

    fun list(playlistId: String): List<Favorite> =
        (try { load() } catch (_: Exception) { emptyList() }).filter { it.playlistId == playlistId }

    fun isFavorite(playlistId: String, id: String): Boolean =
        load().any { it.playlistId == playlistId && it.id == id }
}
