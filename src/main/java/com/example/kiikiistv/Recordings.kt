/*
 * Records live channel streams to files, either immediately or at a scheduled start time, and
 * keeps the job list on disk between runs. Callers create jobs through schedule or recordNow. A
 * 5-second scheduler loop calls tick, which starts due jobs on their own worker threads and raises
 * stop flags when end times pass. Each worker reconnects after drops and appends to one file.
 * Changes are persisted to JSON, and listeners are notified on the Swing event thread.
 */
package com.example.kiikiistv

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recording engine. Records a channel's live stream to a file:
 *  - follows redirects and auto-reconnects when a long stream drops, until the
 *    scheduled end time or a manual stop;
 *  - scheduling: jobs with a start time are fired by a background scheduler loop.
 *
 * State is persisted to ~/.kiikiistv/recordings.json.
 */
object Recordings {

    enum class Status { SCHEDULED, RECORDING, COMPLETED, FAILED, CANCELLED }

    /**
     * One recording request; bytesWritten and error are updated by the worker thread while other
     * threads read them.
     */
    data class Job(
        val id: String,
        val playlistId: String,
        val channelId: String,
        val channelName: String,
        val programTitle: String,
        val url: String,
        val filePath: String,
        val startSec: Long,          // epoch seconds
        val endSec: Long,            // epoch seconds, 0 = until stopped
        var status: Status = Status.SCHEDULED,
        @Volatile var bytesWritten: Long = 0,
        @Volatile var error: String? = null,
    ) {
        /**
         * Scheduled and recording jobs count as active; completed, failed and cancelled ones are
         * finished and can be cleared.
         */
        val isActive get() = status == Status.SCHEDULED || status == Status.RECORDING
    }

    private val dir = File(System.getProperty("user.home"), ".kiikiistv").apply { mkdirs() }
    private val file = File(dir, "recordings.json")
    val outputDir = File(System.getProperty("user.home"), "Videos/Kiikii/Recordings").apply { mkdirs() }

    private val jobs = CopyOnWriteArrayList<Job>()
    /**
     * Per-job stop request keyed by job id. Here true means the worker should stop: stop() sets it
     * manually and tick sets it when endSec passes. The worker polls it between reads and removes
     * the entry when it exits.
     */
    private val stopFlags = ConcurrentHashMap<String, Boolean>()

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Listeners always run on the Swing event thread, so they may touch UI components directly.
     */
    private fun notifyChanged() { SwingUtilities.invokeLater { listeners.forEach { it() } } }

    fun all(): List<Job> = jobs.toList()
    fun active(): List<Job> = jobs.filter { it.isActive }
    fun get(id: String): Job? = jobs.find { it.id == id }
    fun isRecordingChannel(channelId: String): Boolean = jobs.any { it.channelId == channelId && it.status == Status.RECORDING }

    /**
     * Guards against starting a second scheduler thread if init is called again.
     */
    @Volatile private var schedulerRunning = false

    /** Load persisted jobs and start the scheduler loop. */
    fun init() {
        loadPersisted()
        if (!schedulerRunning) {
            schedulerRunning = true
            thread(isDaemon = true, name = "recording-scheduler") {
                while (true) {
                    // A failing tick is swallowed so the loop keeps polling every 5 seconds.
                    try { tick() } catch (_: Exception) {}
                    try { Thread.sleep(5000) } catch (_: InterruptedException) {}
                }
            }
        }
    }

    @Synchronized
    private fun tick() {
        val now = System.currentTimeMillis() / 1000
        var changed = false
        for (j in jobs) {
            when (j.status) {
                Status.SCHEDULED -> {
                    // A job that is still scheduled but whose nonzero end is already past fails
                    // instead of starting. With now = 1000, endSec = 900 fails, endSec = 0
                    // (open-ended) never matches, and endSec = 1000 starts.
                    if (j.endSec in 1 until now) { j.status = Status.FAILED; j.error = "Scheduled time passed"; changed = true }
                    else if (now >= j.startSec) { startRecording(j); changed = true }
                }
                Status.RECORDING -> {
                    // The worker sees this flag within one read or read timeout and winds down as
                    // a completed recording.
                    if (j.endSec > 0 && now >= j.endSec) stopFlags[j.id] = true
                }
                else -> {}
            }
        }
        if (changed) { persist(); notifyChanged() }
    }

    /** Schedule (or start immediately if startSec is now/past) a recording. */
    fun schedule(
        playlistId: String,
        channel: Channel,
        programTitle: String,
        startSec: Long,
        endSec: Long,
    ): Job {
        // Recording requires stored credentials; without them no job is created.
        val c = XtreamClient.creds ?: throw IllegalStateException("Not logged in")
        val url = XtreamClient.streamUrl("live", channel.id, c, channel.containerExtension)
        // Blank titles fall back to the channel name. Characters reserved in file names are
        // replaced with underscores, and the result is cut to 80 characters.
        val safeTitle = programTitle.ifBlank { channel.name }.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
        // The timestamp uses the later of startSec and now, so a past start gets the actual start
        // minute.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault()).format(Date(startSec.coerceAtLeast(System.currentTimeMillis() / 1000) * 1000))
        val ext = channel.containerExtension?.takeIf { it.isNotBlank() } ?: "ts"
        // For a clashing name such as "Title.ts", this yields "Title (2).ts", then "(3)", and so
        // on.
        val out = uniqueFile(File(outputDir, "$safeTitle - $stamp.$ext"))

        val job = Job(
            id = UUID.randomUUID().toString(),
            playlistId = playlistId,
            channelId = channel.id,
            channelName = channel.name,
            programTitle = programTitle.ifBlank { channel.name },
            url = url,
            filePath = out.absolutePath,
            startSec = startSec,
            endSec = endSec,
        )
        jobs.add(job)
        persist()
        // If startSec is now or past, tick starts the worker on the caller's thread before
        // schedule returns.
        tick() // fire immediately if it's a "now" job
        notifyChanged()
        return job
    }

    /** Convenience: record this channel right now. */
    fun recordNow(playlistId: String, channel: Channel, programTitle: String = "", endSec: Long = 0): Job {
        val now = System.currentTimeMillis() / 1000
        return schedule(playlistId, channel, programTitle, now, endSec)
    }

    fun stop(id: String) {
        val j = get(id) ?: return
        when (j.status) {
            Status.RECORDING -> stopFlags[id] = true
            // A job that has not started yet is cancelled outright. A recording one only gets its
            // flag here and changes status when its worker exits.
            Status.SCHEDULED -> { j.status = Status.CANCELLED; persist(); notifyChanged() }
            else -> {}
        }
    }

    fun remove(id: String) {
        val j = get(id) ?: return
        // The worker of a removed recording keeps running until it sees the flag. Its final
        // persist no longer includes the job, because the job is gone from the list.
        if (j.isActive) stop(id)
        jobs.remove(j)
        persist()
        notifyChanged()
    }

    fun clearFinished() {
        jobs.removeAll { !it.isActive }
        persist()
        notifyChanged()
    }

    private fun uniqueFile(f: File): File {
        // A path is free when no file and no other job holds it
        fun free(c: File) = !c.exists() && jobs.none { it.filePath == c.absolutePath }
        if (free(f)) return f
        val base = f.nameWithoutExtension
        val ext = f.extension
        var i = 2
        while (true) {
            val cand = File(f.parentFile, "$base ($i).$ext")
            if (free(cand)) return cand
            i++
        }
    }

    // ---- recording worker --------------------------------------------------

    private fun startRecording(job: Job) {
        // Prevents a second worker for the same job.
        if (job.status == Status.RECORDING) return
        job.status = Status.RECORDING
        // Resetting the flag clears any stale stop request before the worker begins polling it.
        stopFlags[job.id] = false
        persist()
        notifyChanged()
        thread(isDaemon = true, name = "recorder-${job.id.take(8)}") { runRecorder(job) }
    }

    private fun openConnection(u: String): HttpURLConnection {
        val conn = URL(u).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 20000
        conn.readTimeout = 30000
        // Redirects are followed manually in runRecorder, which resolves relative Location headers
        // against the current URL and stops after 8 hops.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
        conn.setRequestProperty("Accept", "*/*")
        return conn
    }

    private fun runRecorder(job: Job) {
        val out = File(job.filePath)
        out.parentFile?.mkdirs()
        var retries = 0
        try {
            // Each pass opens one connection and copies bytes until the stream ends, a stop or end
            // time arrives, or an error occurs; then it waits 2 seconds and reconnects.
            while (stopFlags[job.id] != true) {
                if (job.endSec > 0 && System.currentTimeMillis() / 1000 >= job.endSec) break
                var conn = openConnection(job.url)
                try {
                    var hops = 0
                    // A redirect without a Location header, or one past the hop cap, leaves a 3xx
                    // code, which the check below turns into an IOException.
                    while (conn.responseCode in intArrayOf(301, 302, 303, 307, 308) && hops++ < 8) {
                        val loc = conn.getHeaderField("Location") ?: break
                        val next = URL(conn.url, loc).toString()
                        conn.disconnect()
                        conn = openConnection(next)
                    }
                    val code = conn.responseCode
                    if (code !in 200..299) throw IOException("Server returned HTTP $code")
                    // The retry count is reset on every successful connect, so the limit of 20
                    // counts consecutive failures rather than total drops.
                    retries = 0

                    // Append raw bytes — MPEG-TS (and concatenated TS) is safe to join.
                    conn.inputStream.use { input ->
                        BufferedOutputStream(FileOutputStream(out, true), 256 * 1024).use { output ->
                            val buf = ByteArray(256 * 1024)
                            while (stopFlags[job.id] != true && (job.endSec <= 0 || System.currentTimeMillis() / 1000 < job.endSec)) {
                                // A 30-second read stall is treated like end of stream, which
                                // leads to a reconnect.
                                val n = try { input.read(buf) } catch (_: SocketTimeoutException) { -1 }
                                if (n < 0) break
                                output.write(buf, 0, n)
                                job.bytesWritten += n
                            }
                        }
                    }
                    // Stream ended (or we were asked to stop). Unless stopped, treat it
                    // as a drop and reconnect.
                    if (stopFlags[job.id] == true) break
                } catch (e: IOException) {
                    // A drop mid-read or a failed reconnect: try again, as when the stream ends
                    if (job.bytesWritten == 0L || retries >= 20) throw e
                } finally {
                    // Runs after a normal end, a stop or an error, so no connection outlives its
                    // pass.
                    conn.disconnect()
                }
                // An IOException is rethrown only if nothing was ever written or 20 retries are
                // used up. Otherwise it falls through here like a normal stream end.
                retries++
                if (retries > 20) throw IOException("Stream kept dropping")
                // This sleep can throw InterruptedException, which reaches the outer handler.
                Thread.sleep(2000)
            }
            job.status = Status.COMPLETED
        } catch (e: Exception) {
            // Errors that happen while stopping or after the end time still count as a finished
            // recording.
            if (stopFlags[job.id] == true || (job.endSec > 0 && System.currentTimeMillis() / 1000 >= job.endSec)) {
                job.status = Status.COMPLETED
            } else {
                job.status = Status.FAILED
                job.error = e.message
            }
        } finally {
            stopFlags.remove(job.id)
            // A failed job that produced no data leaves no empty file behind.
            if (job.status == Status.FAILED && out.exists() && out.length() == 0L) out.delete()
            persist()
            notifyChanged()
        }
    }

    // ---- persistence -------------------------------------------------------

    @Synchronized
    private fun persist() {
        try {
            val arr = JSONArray()
            for (j in jobs) arr.put(JSONObject().apply {
                put("id", j.id); put("playlistId", j.playlistId); put("channelId", j.channelId)
                put("channelName", j.channelName); put("programTitle", j.programTitle)
                put("url", j.url); put("filePath", j.filePath)
                put("startSec", j.startSec); put("endSec", j.endSec)
                // persist a recording-in-progress as scheduled so it resumes after restart
                put("status", if (j.status == Status.RECORDING) Status.SCHEDULED.name else j.status.name)
                put("bytesWritten", j.bytesWritten)
            })
            // Write errors are ignored, so on-disk state may lag the in-memory list.
            file.writeText(arr.toString(2))
        } catch (_: Exception) {}
    }

    private fun loadPersisted() {
        if (!file.exists()) return
        // If the file cannot be parsed, nothing is loaded, and the next persist overwrites it.
        val arr = try { JSONArray(file.readText()) } catch (_: Exception) { return }
        for (i in 0 until arr.length()) {
            try {
                val o = arr.getJSONObject(i)
                val st = try { Status.valueOf(o.optString("status", Status.SCHEDULED.name)) } catch (_: Exception) { Status.SCHEDULED }
                // Because persist stores recording jobs as scheduled, an interrupted recording is
                // loaded again here. The scheduler then restarts it, appending to the same file
                // with its saved byte count.
                if (st != Status.SCHEDULED) continue // only resume scheduled jobs
                jobs.add(
                    Job(
                        id = o.getString("id"), playlistId = o.optString("playlistId"),
                        channelId = o.getString("channelId"), channelName = o.optString("channelName"),
                        programTitle = o.optString("programTitle"), url = o.getString("url"),
                        filePath = o.getString("filePath"), startSec = o.optLong("startSec"),
                        endSec = o.optLong("endSec"), status = Status.SCHEDULED,
                        bytesWritten = o.optLong("bytesWritten"),
                    )
                )
            } catch (_: Exception) {}
        }
    }
}
