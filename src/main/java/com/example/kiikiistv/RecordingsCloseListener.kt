package com.example.kiikiistv

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.Timer

/**
 * Listener that removes the recordings listener and stops the timer when the dialog closes.
 */
class RecordingsCloseListener(
    private val recordingListener: () -> Unit,
    private val timer: Timer
) : WindowAdapter() {
    /**
     * Unregistering stops Recordings from calling back into a closed dialog, and stopping the
     * timer ends its periodic firing.
     */
    override fun windowClosed(e: WindowEvent) {
        Recordings.removeListener(recordingListener)
        timer.stop()
    }
}
