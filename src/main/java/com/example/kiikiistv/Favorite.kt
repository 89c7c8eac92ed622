/*
 * Records a saved item by playlist, id, name and type.
 */
package com.example.kiikiistv

data class Favorite(
    val playlistId: String,
    val id: String,
    val name: String,
    val type: String
)
