/*
 * Starts playback of a channel on a double-click in the guide table, then closes the guide dialog.
 * modelRow turns the clicked view row into an index into channels. playItem gets setters that
 * write into the shared Ref holders, so the caller keeps a handle on the URL, type and episode
 * they hold.
 */
package com.example.kiikiistv

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import kotlin.jvm.internal.Ref
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JTable
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

/**
 * Double-click listener on the channel table to start playback.
 */
class GuideDoubleClickListener(
    private val sourceTable: JTable,
    private val channels: List<Channel>,
    private val dialog: JDialog,
    private val table: JTable,
    private val currentUrl: Ref.ObjectRef<String>,
    private val currentType: Ref.ObjectRef<String>,
    private val currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    private val urlLabel: JLabel,
    private val refreshEpgButton: JButton,
    private val mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    private val frame: JFrame,
    private val epgModel: DefaultListModel<String>
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) {
            val vr = sourceTable.rowAtPoint(e.point)
            val mr = modelRow(table, vr)
            // rowAtPoint returns -1 below the last row; any index outside channels does nothing
            // and keeps the dialog open.
            if (mr in channels.indices) {
                playItem(
                    { currentUrl.element = it }, { currentType.element = it }, { currentEpisode.element = it }, urlLabel, refreshEpgButton,
                    mediaPlayerComponent, frame, epgModel, channels[mr]
                )
                dialog.dispose()
            }
        }
    }
}
