/*
 * Adds a favorite from a live card and checks it is stored for the active playlist only, then
 * plays it from the Favorites view and removes it there.
 */
package com.example.kiikiistv

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Issue 10: add a favorite, list the Favorites view, play from it and remove it.
class FavoritesTest {
    @Test
    fun addViewPlayRemove() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        Ui.click(frame, "+ Favorite")
        assertEquals("Select a channel first.", Ui.message("Favorites"))

        Ui.selectCategory("News")
        Ui.clickCard("Kiikii World")
        Ui.click(frame, "+ Favorite")
        assertEquals("Added to favorites", Ui.message("Favorites"))
        assertEquals(listOf("Kiikii World"), Favorites.list(Playlists.active()!!.id).map { it.name })
        // Favorites are kept per playlist id, so any other id lists none.
        assertEquals(emptyList<Favorite>(), Favorites.list("another playlist"))

        Ui.click(frame, "Favorites")
        Ui.waitFor("favorite cards") { Ui.cards().keys == setOf("Kiikii World") }
        Ui.clickCard("Kiikii World")
        Ui.label("Playing: ${Ui.host}/live/demo/demo123/102.ts")
        Ui.click(frame, "- Favorite")
        // Removing while the Favorites view is showing is expected to refresh it to no cards.
        Ui.waitFor("the view without it") { Ui.cards().isEmpty() }
        assertEquals(emptyList<Favorite>(), Favorites.list(Playlists.active()!!.id))
    }
}
