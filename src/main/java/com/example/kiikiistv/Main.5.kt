package com.example.kiikiistv

import java.awt.BorderLayout
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

private fun openConnection(u: String): HttpURLConnection {
    val c = URL(u).openConnection() as HttpURLConnection
    c.requestMethod = "GET"
    c.connectTimeout = 30_000
    c.readTimeout = 60_000
    c.instanceFollowRedirects = false
    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
    c.setRequestProperty("Accept", "*/*")
    return c
}

private fun downloadCurrent(currentUrl: String?, frame: JFrame, currentType: String?) {
    val url = currentUrl ?: run {
        JOptionPane.showMessageDialog(frame, "No video is playing", "Download", JOptionPane.WARNING_MESSAGE)
        return
    }
    if (currentType == "live") {
        JOptionPane.showMessageDialog(frame, "Cannot download live streams", "Download", JOptionPane.WARNING_MESSAGE)
        return
    }
    val name = url.substringAfterLast("/")
        .let { if (it.isEmpty()) "download" else it }
    val base = name.substringBeforeLast(".", name)
    val ext = name.substringAfterLast(".", "mp4").let { if (it.length > 5) "mp4" else it }
    val fileName = "$base.$ext"

    val dir = File(System.getProperty("user.home"), "Videos\\Kiikii").also { it.mkdirs() }
    val fc = JFileChooser(dir)
    fc.selectedFile = File(dir, fileName)
    if (fc.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return
    val out = fc.selectedFile
    val label = JLabel("Starting download...")
    val bar = JProgressBar().apply { isIndeterminate = true }
    val dlg = JDialog(frame, "Downloading", false).apply {
        layout = BorderLayout(10, 10)
        add(label.apply { border = BorderFactory.createEmptyBorder(12, 12, 0, 12) }, BorderLayout.NORTH)
        add(bar.apply { border = BorderFactory.createEmptyBorder(0, 12, 12, 12) }, BorderLayout.CENTER)
        setSize(360, 110)
        setLocationRelativeTo(frame)
    }
    SwingUtilities.invokeLater { dlg.isVisible = true }

    thread {
        var conn = openConnection(url)
        try {
            // Follow redirects by hand, at most 8 hops.
            var hops = 0
            while (conn.responseCode in intArrayOf(301, 302, 303, 307, 308) && hops < 8) {
                val loc = conn.getHeaderField("Location") ?: break
                conn.disconnect()
                conn = openConnection(URL(conn.url, loc).toString())
                hops++
            }
            if (conn.responseCode !in 200..299)
                throw IOException("Server returned HTTP ${conn.responseCode}")
            val total = conn.getHeaderField("Content-Length")?.toLongOrNull()
            var copied = 0L
            conn.inputStream.use { input ->
                out.outputStream().buffered().use { output ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        copied += n
                        val before = copied / (1024.0 * 1024.0)
                        val text = if (total != null && total > 0) {
                            val beforeTotal = total / (1024.0 * 1024.0)
                            "Downloaded %.1f MB of %.1f MB".format(before, beforeTotal)
                        } else {
                            "Downloaded %.1f MB".format(before)
                        }
                        SwingUtilities.invokeLater { label.text = text }
                    }
                }
            }
            val got = out.length()
            if (total != null && got != total) {
                throw IllegalStateException("Download incomplete: got $got of $total bytes")
            }
            SwingUtilities.invokeLater {
                dlg.dispose()
                JOptionPane.showMessageDialog(
                    frame, "Saved to ${out.absolutePath}", "Download",
                    JOptionPane.INFORMATION_MESSAGE
                )
            }
        } catch (e: Exception) {
            out.delete()
            SwingUtilities.invokeLater {
                dlg.dispose()
                JOptionPane.showMessageDialog(
                    frame, "Download failed: ${e.message}", "Error",
                    JOptionPane.ERROR_MESSAGE
                )
            }
        } finally {
            conn.disconnect()
        }
    }
}

/** Start recording the selected live channel immediately. */
private fun recordSelected(selectedChannel: Channel?, frame: JFrame, playlistId: String) {
    val item = selectedChannel
    if (item == null) {
        JOptionPane.showMessageDialog(frame, "Select a live channel first.", "Record", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    if (item.type != "live") {
        JOptionPane.showMessageDialog(
            frame,
            "Recording is only available for live TV. Use Download for movies/series.",
            "Record", JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }
    if (Recordings.isRecordingChannel(item.id)) {
        JOptionPane.showMessageDialog(
            frame,
            "Already recording ${item.name}.",
            "Record", JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }
    thread {
        val nowSec = System.currentTimeMillis() / 1000
        val current = try {
            XtreamClient.getShortEpg(item.id, 3).firstOrNull {
                it.start <= nowSec && it.stop > nowSec
            }
        } catch (e: Exception) {
            null
        }
        SwingUtilities.invokeLater {
            val title = current?.title ?: item.name
            val job = Recordings.recordNow(playlistId, item, title)
            JOptionPane.showMessageDialog(
                frame,
                buildString {
                    append("Recording started.\n\n")
                    append(job.programTitle)
                    append("\nSaving to: ")
                    append(job.filePath)
                    append("\n\nRecording continues in the background even if you change channels or minimize the app. ")
                    append("Stop it from the Recordings window.")
                },
                "Recording", JOptionPane.INFORMATION_MESSAGE,
            )
        }
    }
}
