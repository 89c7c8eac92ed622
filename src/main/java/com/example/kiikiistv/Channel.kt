/*
 * Holds one list entry with its kind in type, plus optional archive, artwork and metadata fields;
 * toString returns only the name.
 */
package com.example.kiikiistv

data class Channel(
    val id: String,
    val name: String,
    val type: String,
    val hasArchive: Boolean = false,
    val archiveDuration: Int? = null,
    val icon: String? = null,
    val plot: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val number: Int? = null,
    val containerExtension: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val duration: String? = null,
    val releaseDate: String? = null
) { override fun toString(): String = name }
