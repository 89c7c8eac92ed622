/*
 * Plays a live channel, a movie and a series episode in the embedded VLC player. Along the way it
 * checks the address label, the requests XtreamStub received, the Up Next list, the pause toggle
 * and each way in and out of full screen.
 */
package com.example.kiikiistv

import javax.swing.JList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.XtreamStub
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

// Issue 6: cards play in the embedded VLC player, with the controls, full screen and "Up Next".
class PlayTest {
    /**
     * The Up Next list is found as the first single-selection JList in the main window.
     */
    private fun upNext(): List<String> = Ui.edt {
        Ui.all<JList<*>>(Ui.mainFrame()).first { it.selectionMode == javax.swing.ListSelectionModel.SINGLE_SELECTION }
            .let { l -> (0 until l.model.size).map { l.model.getElementAt(it).toString() } }
    }

    @Test
    fun playsLiveMovieAndEpisode() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        val player = Ui.edt { Ui.all<EmbeddedMediaPlayerComponent>(frame).single() }.mediaPlayer()

        Ui.selectCategory("News")
        Ui.clickCard("Kiikii News")
        Ui.label("Playing: ${Ui.host}/live/demo/demo123/101.ts")
        // Beyond the label, this waits for VLC itself to report playing.
        Ui.waitFor("VLC playing") { player.status().isPlaying }
        assertTrue(XtreamStub.requests.contains("/live/demo/demo123/101.ts"))
        // Ten lines are expected, each two parts joined by " - ", then a colon and one of the
        // channel's four titles.
        Ui.waitFor("Up Next programmes") { upNext().size == 10 }
        assertTrue(upNext().all { Regex(".+ - .+: (Morning Briefing|World Report|Business Hour|Weather Watch)").matches(it) }, upNext().toString())

        Ui.click(frame, "Pause")
        // Pause is expected to turn into a Play button, so one spot toggles both ways.
        Ui.waitFor("paused") { Ui.shownButton(frame, "Play") != null && !player.status().isPlaying }
        Ui.click(frame, "Play")
        Ui.waitFor("playing again") { player.status().isPlaying }
        Ui.click(frame, "Full Screen")
        // Full screen hides the content pane's first component, and its visibility is how the test
        // tells the mode.
        Ui.waitFor("full screen") { Ui.shownButton(frame, "Exit Full Screen") != null && !frame.contentPane.getComponent(0).isVisible }
        // Leaving full screen goes through the root pane's "exitFullScreen" action, called
        // directly here.
        Ui.edt { frame.rootPane.actionMap.get("exitFullScreen").actionPerformed(null) }
        Ui.waitFor("full screen left") { frame.contentPane.getComponent(0).isVisible }
        val video = Ui.edt { Ui.all<EmbeddedMediaPlayerComponent>(frame).single().videoSurfaceComponent() }
        // A MOUSE_CLICKED event with a click count of 2 on the video surface acts as a
        // double-click.
        javax.swing.SwingUtilities.invokeLater { video.dispatchEvent(java.awt.event.MouseEvent(video, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)) }
        Ui.waitFor("full screen by double-click") { !frame.contentPane.getComponent(0).isVisible }
        Ui.click(frame, "Exit Full Screen")
        Ui.waitFor("full screen left again") { frame.contentPane.getComponent(0).isVisible }

        Ui.click(frame, "Movies")
        Ui.selectCategory("Drama")
        Ui.clickCard("The Long Road")
        Ui.label("Playing: ${Ui.host}/movie/demo/demo123/201.ts")
        // A movie fills the same list with seven detail lines instead of programmes.
        Ui.waitFor("movie details") { upNext().size == 7 }
        assertEquals(listOf("Two brothers drive across the country to bury their father.", "Year: 2019", "Rating: 7.4", "Genre: Drama",
            "Duration: 01:52:00", "Director: Ana Torres", "Cast: Leo Hart, Sam Reed"), upNext())

        Ui.click(frame, "Series")
        Ui.selectCategory("Mystery")
        Ui.clickCard("Harbour Lights")
        val dialog = Ui.window("Select Episode")
        Ui.click(dialog, "Play")
        assertEquals("Select an episode", Ui.message("Error"))
        Ui.edt {
            // The second list in the dialog holds Episode objects.
            val episodes = Ui.all<JList<*>>(dialog)[1]
            assertEquals(listOf("The Return", "Low Tide"), (0 until episodes.model.size).map { (episodes.model.getElementAt(it) as XtreamClient.Episode).title })
            // Index 1 is "Low Tide", whose id 3012 shows in the expected URL.
            episodes.selectedIndex = 1
        }
        Ui.click(dialog, "Play")
        Ui.label("Playing: ${Ui.host}/series/demo/demo123/3012.ts")
        Ui.waitFor("series plot") { upNext().firstOrNull() == "A detective returns to her island home to solve a cold case." }
        Ui.waitFor("episode requested") { XtreamStub.requests.contains("/series/demo/demo123/3012.ts") }
        assertFalse(dialog.isShowing)
    }
}
