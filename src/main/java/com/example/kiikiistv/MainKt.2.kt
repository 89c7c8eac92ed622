package com.example.kiikiistv

import java.awt.Point
import java.awt.event.ActionEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JTable
import javax.swing.JViewport
import javax.swing.SwingUtilities
import javax.swing.event.ListSelectionEvent
import javax.swing.table.TableModel
import kotlin.jvm.internal.Ref
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

private fun cellText(timeFmt: SimpleDateFormat, p: XtreamClient.EpgProgram?): String =
    if (p == null) "" else
        "<html><b>${p.title}</b><br/><font size=2 color=#9aa4c0>" +
                "${timeFmt.format(Date(p.start * 1000))} - ${timeFmt.format(Date(p.stop * 1000))}" +
                "</font></html>"

/** Fill one model row from already-loaded EPG data for the current window. */
private fun fillRow(
    epgData: ConcurrentHashMap<Int, List<XtreamClient.EpgProgram>>,
    slotCount: Int,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    tableModel: TableModel,
    slotTimes: Ref.ObjectRef<List<Long>>,
    slotMinutes: Int,
    timeFmt: SimpleDateFormat,
    mr: Int
) {
    val epg = epgData[mr] ?: return
    val slots = arrayOfNulls<XtreamClient.EpgProgram>(slotCount)
    for (col in 0 until slotCount) {
        val slotStart = slotTimes.element[col]
        slots[col] = epg.firstOrNull { it.start < slotStart + slotMinutes * 60 && it.stop > slotStart }
    }
    programGrid[mr] = slots
    for (col in 0 until slotCount) tableModel.setValueAt(cellText(timeFmt, slots[col]), mr, col + 1)
}

/**
 * Load EPG for the rows currently visible in the viewport (plus a small buffer).
 */
fun requestEpgForVisibleRows(
    table: JTable,
    channels: List<Channel>,
    epgRequested: ConcurrentHashMap.KeySetView<Int, Boolean>,
    epgExecutor: ExecutorService,
    epgData: ConcurrentHashMap<Int, List<XtreamClient.EpgProgram>>,
    epgLoaded: AtomicInteger,
    epgStatusLabel: JLabel,
    slotCount: Int,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    tableModel: TableModel,
    slotTimes: Ref.ObjectRef<List<Long>>,
    slotMinutes: Int,
    timeFmt: SimpleDateFormat
) {
    val viewport = table.parent as? JViewport ?: return
    val rect = viewport.viewRect
    if (rect.height <= 0 || table.rowCount == 0) return
    val first = table.rowAtPoint(rect.location).let { if (it < 0) 0 else it }
    val last = table.rowAtPoint(Point(rect.x, rect.y + rect.height - 1)).let {
        if (it < 0) first else it
    }
    val end = minOf(last + 10, table.rowCount - 1) // small buffer below
    for (vr in first..end) {
        val mr = modelRow(table, vr)
        if (mr in channels.indices && epgRequested.add(mr)) {
            val ch = channels[mr]
            epgExecutor.submit {
                var epg = try { XtreamClient.getEpg(ch.id) } catch (e: Exception) { emptyList() }
                if (epg.isEmpty()) {
                    epg = try { XtreamClient.getShortEpg(ch.id, 50) } catch (e: Exception) { emptyList() }
                }
                epgData[mr] = epg
                val n = epgLoaded.incrementAndGet()
                SwingUtilities.invokeLater {
                    fillRow(epgData, slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt, mr)
                    epgStatusLabel.text = "Guide data: $n channels loaded"
                }
            }
        }
    }
}

private fun onGuideSelectionChanged(
    grid: JTable,
    channels: List<Channel>,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    detailLabel: JLabel,
    dayFmt: SimpleDateFormat,
    timeFmt: SimpleDateFormat,
    table: JTable,
    e: ListSelectionEvent
) {
    val mr = modelRow(table, grid.selectedRow)
    val c = grid.selectedColumn
    if (mr in channels.indices && c > 0) {
        val p = programGrid[mr]?.getOrNull(c - 1)
        detailLabel.text = if (p != null)
            "<html><b>${channels[mr].name}</b> — ${p.title}<br/>" +
                    "${dayFmt.format(Date(p.start * 1000))} - ${timeFmt.format(Date(p.stop * 1000))}" +
                    (if (p.description.isNotBlank()) "<br/><i>${p.description.take(160)}</i>" else "") +
                    "</html>"
        else "<html><b>${channels[mr].name}</b> — no program info for this slot</html>"
    }
}

private fun selectedProgram(
    table: JTable,
    channels: List<Channel>,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>
): Pair<Channel, XtreamClient.EpgProgram>? {
    val mr = modelRow(table, table.selectedRow)
    val c = table.selectedColumn
    if (mr !in channels.indices || c <= 0) return null
    val p = programGrid[mr]?.getOrNull(c - 1) ?: return null
    return channels[mr] to p
}

private fun onPlayClicked(
    table: JTable,
    channels: List<Channel>,
    dialog: JDialog,
    currentUrl: Ref.ObjectRef<String?>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent,
    frame: JFrame,
    epgModel: DefaultListModel<String>,
    e: ActionEvent
) {
    val mr = modelRow(table, table.selectedRow)
    if (mr !in channels.indices) {
        JOptionPane.showMessageDialog(dialog, "Select a channel row first.", "Guide", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    playItem(currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, frame, epgModel, channels[mr])
    dialog.dispose()
}

private fun onRecordProgramClicked(
    playlistId: String,
    dialog: JDialog,
    dayFmt: SimpleDateFormat,
    timeFmt: SimpleDateFormat,
    table: JTable,
    channels: List<Channel>,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    e: ActionEvent
) {
    val (ch, p) = selectedProgram(table, channels, programGrid)
        ?: return JOptionPane.showMessageDialog(dialog, "Click a program cell in the grid first.",
            "Record Program", JOptionPane.INFORMATION_MESSAGE).run { null } ?: return
    val start = if (p.start > System.currentTimeMillis() / 1000) p.start else System.currentTimeMillis() / 1000
    Recordings.schedule(playlistId, ch, p.title, start, p.stop)
    JOptionPane.showMessageDialog(
        dialog,
        "Recording scheduled:\n\n${ch.name} — ${p.title}\n" +
                "${dayFmt.format(Date(p.start * 1000))} - ${timeFmt.format(Date(p.stop * 1000))}" +
                "\n\nYou can schedule as many recordings as you like, even overlapping ones.",
        "Recording Scheduled", JOptionPane.INFORMATION_MESSAGE
    )
}

private fun onRecordNowClicked(
    table: JTable,
    channels: List<Channel>,
    dialog: JDialog,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    playlistId: String,
    nowSec: Long,
    e: ActionEvent
) {
    val mr = modelRow(table, table.selectedRow)
    if (mr !in channels.indices) {
        JOptionPane.showMessageDialog(dialog, "Select a channel row first.", "Record", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    val ch = channels[mr]
    val current = programGrid[mr]?.firstOrNull { it != null && it.start <= nowSec && it.stop > nowSec }
    val title = current?.title ?: ch.name
    Recordings.recordNow(playlistId, ch, title)
    JOptionPane.showMessageDialog(dialog, "Recording ${ch.name} now. Stop it from the Recordings window.",
        "Recording", JOptionPane.INFORMATION_MESSAGE)
}

/** Re-slot the time window and refill every already-loaded row. */
private fun applyWindow(
    slotTimes: Ref.ObjectRef<List<Long>>,
    slotCount: Int,
    dateFmt: SimpleDateFormat,
    slotMinutes: Int,
    dayLabel: JLabel,
    earlierBtn: JButton,
    windowStartSec: Ref.LongRef,
    minWindowSec: Long,
    prevDayBtn: JButton,
    laterBtn: JButton,
    maxWindowSec: Long,
    nextDayBtn: JButton,
    tableModel: TableModel,
    table: JTable,
    timeFmt: SimpleDateFormat,
    epgData: ConcurrentHashMap<Int, List<XtreamClient.EpgProgram>>,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    channels: List<Channel>,
    epgRequested: ConcurrentHashMap.KeySetView<Int, Boolean>,
    epgExecutor: ExecutorService,
    epgLoaded: AtomicInteger,
    epgStatusLabel: JLabel
) {
    slotTimes.element = List(slotCount) { windowStartSec.element + it * slotMinutes * 60 }
    val d0 = dateFmt.format(Date(slotTimes.element[0] * 1000))
    val d1 = dateFmt.format(Date((slotTimes.element.last() + slotMinutes * 60) * 1000))
    dayLabel.text = if (d0 == d1) d0 else "$d0 – $d1"
    earlierBtn.isEnabled = windowStartSec.element > minWindowSec
    prevDayBtn.isEnabled = windowStartSec.element - 86400 >= minWindowSec
    laterBtn.isEnabled = windowStartSec.element < maxWindowSec
    nextDayBtn.isEnabled = windowStartSec.element + 86400 <= maxWindowSec
    for (i in 1 until tableModel.columnCount) {
        table.columnModel.getColumn(i).headerValue = timeFmt.format(Date(slotTimes.element[i - 1] * 1000))
    }
    table.tableHeader.repaint()
    for (mr in epgData.keys()) fillRow(epgData, slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt, mr)
    requestEpgForVisibleRows(table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel, slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt)
}
