/*
 * Groups five strings into one read-only value; as a data class, equality, hashing and copy cover
 * all five fields.
 */
package com.example.kiikiistv

data class Playlist(
    val id: String,
    val name: String,
    val host: String,
    val user: String,
    val pass: String,
)
