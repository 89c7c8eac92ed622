/*
 * Checks Download on the main window. It is refused with nothing played and for a live channel,
 * and for a movie it offers a file chooser whose saved file must equal XtreamStub's sample.ts byte
 * for byte.
 */
package com.example.kiikiistv

import java.io.File
import javax.swing.JFileChooser
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Issue 7: Download saves the played movie as the server sent it; nothing played or a live channel is refused.
class DownloadTest {
    @Test
    fun downloadsPlayedMovieAndRefusesLive() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        Ui.click(frame, "Download")
        assertEquals("No video is playing", Ui.message("Download"))

        Ui.selectCategory("News")
        Ui.clickCard("Kiikii News")
        Ui.label("Playing: ")
        Ui.click(frame, "Download")
        assertEquals("Cannot download live streams", Ui.message("Download"))

        Ui.click(frame, "Movies")
        Ui.selectCategory("Drama")
        Ui.clickCard("The Long Road")
        Ui.label("Playing: ${Ui.host}/movie/")
        Ui.click(frame, "Download")
        // The chooser sits in its own window, so every showing window is searched.
        val chooser = Ui.waitForValue("file chooser") {
            java.awt.Window.getWindows().filter { it.isShowing }.flatMap { Ui.all<JFileChooser>(it) }.firstOrNull()
        }
        val target = File(Ui.home, "saved-movie.ts")
        Ui.edt {
            // The suggested path is expected under Videos/Kiikii, named after the movie's stream
            // id with a .ts ending.
            assertEquals(File(Ui.home, "Videos/Kiikii/201.ts"), chooser.selectedFile)
            chooser.selectedFile = target
            chooser.approveSelection()
        }
        assertEquals("Saved to ${target.absolutePath}", Ui.message("Download"))
        // XtreamStub sends movies as the unchanged clip, so an exact copy shows nothing was
        // altered on the way.
        assertArrayEquals(File(System.getProperty("stubs.dir"), "sample.ts").readBytes(), target.readBytes())
    }
}
