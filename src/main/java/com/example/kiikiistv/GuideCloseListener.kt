/*
 * Stops the guide's EPG executor when its window closes; shutdownNow also interrupts running
 * fetches and drops queued ones.
 */
package com.example.kiikiistv

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.ExecutorService

class GuideCloseListener(
    private val epgExecutor: ExecutorService,
) : WindowAdapter() {
    override fun windowClosed(e: WindowEvent) {
        epgExecutor.shutdownNow()
    }
}
