/*
 * Covers recording: Record on a live channel and stopping it from the Recordings window, a
 * scheduled programme, and a short job that starts and ends on its own. It also tests the rules
 * for a saved recordings.json, dropped connections and repeated titles.
 */
package com.example.kiikiistv

import java.io.File
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Issue 8: record now, scheduled recordings and the Recordings window.
class RecordTest {
    /**
     * The clip XtreamStub loops for live channels, used to check the start of the recorded file.
     */
    private val clip = File(System.getProperty("stubs.dir"), "sample.ts").readBytes()

    @Test
    fun recordNowWritesStreamAndStopsFromRecordingsWindow() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        Ui.click(frame, "\u25CF Record")
        assertEquals("Select a live channel first.", Ui.message("Record"))

        Ui.selectCategory("News")
        Ui.clickCard("Kiikii News")
        Ui.click(frame, "\u25CF Record")
        val started = Ui.message("Recording")
        val job = Recordings.all().single()
        assertTrue(started.startsWith("Recording started.\n\n${job.programTitle}\nSaving to: ${job.filePath}"), started)
        assertTrue(job.filePath.startsWith(File(Ui.home, "Videos/Kiikii/Recordings").absolutePath))
        Ui.click(frame, "\u25CF Record")
        assertEquals("Already recording Kiikii News.", Ui.message("Record"))
        // More bytes than one clip means the stream has passed into XtreamStub's second loop.
        Ui.waitFor("bytes recorded") { job.bytesWritten > clip.size }

        Ui.click(frame, "Recordings")
        val dialog = Ui.window("Recordings")
        val table = Ui.edt { Ui.all<JTable>(dialog).single() }
        Ui.click(dialog, "Stop / Cancel")
        // With no row chosen the stop is refused; this message shares the window's title and is
        // found apart by its option pane.
        assertEquals("Select a recording first.", Ui.message("Recordings"))
        Ui.edt { table.setRowSelectionInterval(0, 0) }
        Ui.click(dialog, "Stop / Cancel")
        Ui.waitFor("completed") { table.getValueAt(0, 2) == "Completed" }
        val bytes = File(job.filePath).readBytes()
        assertTrue(bytes.size > clip.size && bytes.size.toLong() == job.bytesWritten)
        // XtreamStub's first pass shifts timestamps by 0 ticks, so the file's opening bytes equal
        // the clip exactly.
        assertTrue(bytes.copyOf(clip.size).contentEquals(clip), "the file begins with the clip")

        Ui.click(frame, "Movies")
        Ui.selectCategory("Drama")
        Ui.clickCard("The Long Road")
        Ui.click(frame, "\u25CF Record")
        assertTrue(Ui.message("Record").startsWith("Recording is only available for live TV"))
        // The Recordings window is still open from before, and the completed job is its only row.
        Ui.click(dialog, "Clear Finished")
        Ui.waitFor("finished cleared") { table.rowCount == 0 }
    }

}

class ScheduleTest {
    @Test
    fun scheduleDialogAndJobThatStartsAndEndsByItself() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        Ui.selectCategory("Sports")
        Ui.clickCard("Kiikii Sport")

        Ui.click(frame, "Schedule Rec")
        var dialog = Ui.window("Schedule Recording - Kiikii Sport")
        Ui.edt {
            Ui.all<JTabbedPane>(dialog).single().selectedIndex = 1
            val fields = Ui.all<JTextField>(dialog)
            // Copying the first field into the second makes end equal start, which must be
            // refused.
            fields[1].text = fields[0].text
        }
        Ui.click(dialog, "OK")
        assertEquals("End time must be after start time.", Ui.message("Schedule Recording"))

        Ui.click(frame, "Schedule Rec")
        dialog = Ui.window("Schedule Recording - Kiikii Sport")
        // Dropping programmes that already ended puts the current one at index 0, so index 1 is
        // the next programme, the one list row 1 in the dialog is expected to offer.
        val next = XtreamClient.getShortEpg("103", 20).filter { it.stop > System.currentTimeMillis() / 1000 }[1]
        Ui.edt { Ui.all<javax.swing.JList<*>>(dialog).single().selectedIndex = 1 }
        Ui.click(dialog, "OK")
        val table = Ui.edt { Ui.all<JTable>(Ui.window("Recordings")).single() }
        Ui.waitFor("scheduled row") { table.rowCount == 1 && table.getValueAt(0, 2) == "Scheduled" }
        assertEquals(next.title, table.getValueAt(0, 1))
        assertEquals(next.start, Recordings.all().single().startSec)

        val now = System.currentTimeMillis() / 1000
        val sport = XtreamClient.getItems("live", "2").single()
        // This job starts in 2 s and ends at 9 s, so the scheduler must start and stop it itself;
        // the 40 s wait leaves room for its ticks.
        val job = Recordings.schedule(Playlists.active()!!.id, sport, "Short one", now + 2, now + 9)
        Ui.waitFor("the job to start and end by itself", 40_000) { job.status == Recordings.Status.COMPLETED }
        assertTrue(job.bytesWritten > 0 && File(job.filePath).length() == job.bytesWritten)
    }
}

// The scheduler's rules: a scheduled job whose time passed fails; scheduled jobs resume from the file.
class RecordingsRulesTest {
    @Test
    fun passedTimeFailsAndScheduledJobsResume() {
        Ui.setUp(savedPlaylist = false)
        val now = System.currentTimeMillis() / 1000
        fun job(id: String, status: String, start: Long, end: Long) = org.json.JSONObject(mapOf("id" to id, "playlistId" to "p", "channelId" to "101",
            "channelName" to "Kiikii News", "programTitle" to id, "url" to "${Ui.host}/live/demo/demo123/101.ts",
            "filePath" to File(Ui.home, "$id.ts").path, "startSec" to start, "endSec" to end, "status" to status))
        File(Ui.home, ".kiikiistv/recordings.json").writeText(org.json.JSONArray(listOf(
            job("missed", "SCHEDULED", now - 7200, now - 3600),
            job("later", "SCHEDULED", now + 3600, now + 7200),
            job("done", "COMPLETED", now - 7200, now - 3600),
        )).toString())
        Recordings.init()
        // Init is expected to check the jobs on a first tick and fail the one whose start and end
        // have both passed.
        Ui.waitFor("the first tick") { Recordings.get("missed")?.status == Recordings.Status.FAILED }
        assertEquals("Scheduled time passed", Recordings.get("missed")!!.error)
        assertEquals(Recordings.Status.SCHEDULED, Recordings.get("later")!!.status)
        // The COMPLETED job from the file is expected not to be listed; the other two keep their
        // file order.
        assertEquals(listOf("missed", "later"), Recordings.all().map { it.id })
    }

    @Test
    fun dropsAndFailedReconnectsAreRetriedAndSameTitlesGetTheirOwnFiles() {
        Ui.setUp(savedPlaylist = false)
        // A bare socket lets the test write each HTTP answer by hand; the 10 s timeout bounds each
        // wait for the recorder to connect.
        val server = java.net.ServerSocket(0).apply { soTimeout = 10_000 }
        XtreamClient.creds = XtreamClient.Creds("http://127.0.0.1:${server.localPort}", "u", "p")
        val job = Recordings.recordNow("p", Channel("101", "Kiikii News", "live"), "News")
        // Reads and ignores the request, then sends a header promising 1,000,000 bytes but only
        // `bytes` zero bytes, so the body stays unfinished and the connection open.
        fun answer(head: String, bytes: Int) = server.accept().apply {
            getInputStream().read(ByteArray(4096))
            getOutputStream().write("HTTP/1.1 $head\r\nContent-Length: ${if (bytes > 0) 1_000_000 else 0}\r\n\r\n".toByteArray() + ByteArray(bytes))
        }
        // SO_LINGER with 0 makes close reset the connection rather than end it.
        answer("200 OK", 1000).apply { Ui.waitFor("the first bytes") { job.bytesWritten == 1000L }; setSoLinger(true, 0); close() } // reset mid-read
        // A 503 with an empty body stands for a failed reconnect, which the recorder is expected
        // to retry.
        answer("503 Busy", 0).close() // a reconnect that fails
        answer("200 OK", 2000).use {
            // 1000 bytes before the reset plus 2000 now make 3000, with nothing kept from the 503.
            Ui.waitFor("the stream again") { job.bytesWritten == 3000L }
            assertEquals(Recordings.Status.RECORDING, job.status)
            Recordings.stop(job.id)
        }
        Ui.waitFor("completed") { job.status == Recordings.Status.COMPLETED }
        assertEquals(3000L, File(job.filePath).length())

        val later = System.currentTimeMillis() / 1000 + 3600
        // Two jobs with the same title and time must still get distinct file paths.
        val (a, b) = List(2) { Recordings.schedule("p", Channel("101", "Kiikii News", "live"), "Same", later, later + 60) }
        assertTrue(a.filePath != b.filePath, b.filePath)
    }
}
