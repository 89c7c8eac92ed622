/*
 * Tests the TV Guide window over XtreamStub's generated schedule: filling its grid, recording a
 * cell's programme, moving the time window, filtering and watching a channel. XmltvTest reads the
 * same schedule straight from xmltv.php through XtreamClient.getXmltv.
 */
package com.example.kiikiistv

import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Issue 9: the TV Guide grid, its filter and window, Record This Program and Watch Channel.
class GuideTest {
    @Test
    fun guideFillsRowsRecordsProgramAndWatches() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        Ui.click(frame, "TV Guide")
        val guide = Ui.window("TV Guide")
        val table = Ui.edt { Ui.all<JTable>(guide).single() }
        Ui.waitFor("guide data") { Ui.all<JLabel>(guide).any { it.text == "Guide data: 3 channels loaded" } }
        Ui.edt {
            assertEquals(listOf("Kiikii News", "Kiikii World", "Kiikii Sport"), (0 until table.rowCount).map { table.getValueAt(it, 0) })
            // Columns 1 to 12 of the first row all hold a bold programme title, since XtreamStub's
            // programmes lie back to back with no gaps.
            assertTrue((1..12).all { (table.getValueAt(0, it) as String).startsWith("<html><b>") })
        }

        Ui.click(guide, "\u25cf Record This Program")
        assertEquals("Click a program cell in the grid first.", Ui.message("Record Program"))
        // Row 2 is Kiikii Sport; selecting a cell is what tells Record This Program which
        // programme to take.
        Ui.edt { table.changeSelection(2, 4, false, false) }
        Ui.waitFor("details") { Ui.all<JLabel>(guide).any { it.text.startsWith("<html><b>Kiikii Sport</b> — ") } }
        Ui.click(guide, "\u25cf Record This Program")
        assertTrue(Ui.message("Recording Scheduled").startsWith("Recording scheduled:\n\nKiikii Sport — "))
        val job = Recordings.all().single()
        assertEquals("Kiikii Sport", job.channelName)
        assertTrue((table.getValueAt(2, 4) as String).contains("<b>${job.programTitle}</b>"))

        val header = Ui.edt { table.columnModel.getColumn(1).headerValue }
        Ui.click(guide, "Later \u25b6")
        // Later is seen to work when the first time column's header changes.
        Ui.waitFor("the window to move") { table.columnModel.getColumn(1).headerValue != header }
        Ui.edt { Ui.all<JTextField>(guide).single().text = "world" }
        Ui.waitFor("the filter") { table.rowCount == 1 && table.getValueAt(0, 0) == "Kiikii World" }
        Ui.edt { table.changeSelection(0, 1, false, false) }
        Ui.click(guide, "Watch Channel")
        Ui.label("Playing: ${Ui.host}/live/demo/demo123/102.ts")
        Ui.waitFor("the guide to close") { !guide.isShowing }
    }
}

// XtreamClient.getXmltv reads the server's xmltv.php into programmes by channel.
class XmltvTest {
    @Test
    fun getXmltvReadsProgrammesByChannel() {
        Ui.setUp(savedPlaylist = false)
        XtreamClient.creds = XtreamClient.Creds(Ui.host, "demo", "demo123")
        val guide = XtreamClient.getXmltv()
        assertEquals(setOf("news.kiikii", "world.kiikii", "sport.kiikii"), guide.keys)
        val news = guide.getValue("news.kiikii")
        // Each slot here is 3600 s long and starts at a whole multiple of 3600, e.g. slot 500000
        // runs from 1800000000 to 1800003600.
        assertTrue(news.all { it.stop - it.start == 3600L && it.start % 3600 == 0L })
        // The title cycle starts wherever the current slot falls, so only the set of the first
        // four is compared.
        assertEquals(news.map { it.title }.take(4).toSet(), setOf("Morning Briefing", "World Report", "Business Hour", "Weather Watch"))
        assertEquals("${news[0].title} on Kiikii News.", news[0].description)
        val now = System.currentTimeMillis() / 1000
        // The programme airing now from getShortEpg with a limit of 1 must equal the one xmltv.php
        // gives, so both readers agree on title, text and times.
        assertEquals(XtreamClient.getShortEpg("101", 1).single(), news.single { it.start <= now && it.stop > now })
    }
}
