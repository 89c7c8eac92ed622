package com.example.kiikiistv

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

// Issue 2: with a saved active playlist, main() opens the main window with VLC's embedded player.
class StartTest {
    @Test
    fun savedPlaylistOpensMainWindowWithVlc() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        assertEquals(1, Ui.edt { Ui.all<EmbeddedMediaPlayerComponent>(frame).size })
        Ui.label("Select a category")
        assertTrue(java.awt.Window.getWindows().none { (it as? javax.swing.JDialog)?.title == "Kiikii TV - Login" })
    }
}
