/*
 * Builds the Swing dialogs and helpers for browsing and playing XtreamClient content: a modal
 * season and episode picker, button styling, background icon loading, an item description list,
 * playback start and a time-slotted TV guide. The guide loads the live channel list on a
 * background thread, then builds a table with one row per channel and twelve half-hour columns.
 * Rows fetch their EPG only as they scroll into view, through a fixed thread pool. The data is
 * kept in epgData and sliced by fillRow into programGrid for the window held in slotTimes, and
 * applyWindow recomputes slotTimes on each navigation. Network calls run off the event thread, and
 * their Swing updates are posted back with invokeLater.
 */
package com.example.kiikiistv

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JToggleButton
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent
import java.awt.Point
import java.awt.event.ActionEvent
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JTable
import javax.swing.JViewport
import javax.swing.event.ListSelectionEvent
import javax.swing.table.TableModel
import kotlin.jvm.internal.Ref
import java.awt.FlowLayout
import java.util.concurrent.atomic.AtomicReference
import javax.swing.Box
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.Timer
import javax.swing.table.TableRowSorter

// Accent color used for primary buttons
private val ACCENT = Color(99, 102, 241)

// === SERIES DIALOG ===
internal fun showSeriesDialog(parent: JFrame, info: XtreamClient.SeriesInfo): XtreamClient.Episode? {
    // Seasons appear in the order of info.seasons; the first one is preselected just before the
    // dialog is shown.
    val seasonModel = DefaultListModel<XtreamClient.Season>().apply {
        info.seasons.forEach { addElement(it) }
    }
    // The renderer shows the season name and falls back to toString for any value that is not a
    // Season.
    val seasonList: JList<XtreamClient.Season> = JList(seasonModel).apply {
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
                c.text = (value as? XtreamClient.Season)?.name ?: value?.toString()
                return c
            }
        }
    }

    // Stays empty until a season is selected; the season listener refills it on every change.
    val episodeModel = DefaultListModel<XtreamClient.Episode>()
    val episodeList: JList<XtreamClient.Episode> = JList(episodeModel).apply {
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
                c.text = (value as? XtreamClient.Episode)?.title ?: value?.toString()
                return c
            }
        }
    }

    // Written only by the season listener, which uses it to pick the episode key.
    var selectedSeason: XtreamClient.Season? = null
    // Episode highlighted in the list; only confirmed via "Play"
    var currentEpisode: XtreamClient.Episode? = null
    // The function's result: only the Play button sets it, so closing through Cancel or the
    // window's close box returns null.
    var selectedEpisode: XtreamClient.Episode? = null

    // Episodes are looked up by the season number as a string (season 2 reads key "2"), and a
    // missing key gives an empty list. currentEpisode is reset so Play cannot confirm an episode
    // from the season shown before.
    seasonList.addListSelectionListener { e ->
        if (!e.valueIsAdjusting) {
            selectedSeason = seasonList.selectedValue
            episodeModel.clear()
            currentEpisode = null
            selectedSeason?.let { season ->
                val eps = info.episodes[season.number.toString()] ?: emptyList()
                eps.forEach { episodeModel.addElement(it) }
            }
        }
    }

    // Only tracks the highlight; nothing is chosen until Play copies this value into
    // selectedEpisode.
    episodeList.addListSelectionListener { e ->
        if (!e.valueIsAdjusting) {
            currentEpisode = episodeList.selectedValue
        }
    }

    // Disposing the dialog ends the modal setVisible call below, so the function returns right
    // after Play copies the episode.
    val playButton = JButton("Play").apply {
        addActionListener {
            if (currentEpisode != null) {
                selectedEpisode = currentEpisode
                // The window ancestor of the clicked button is the dialog itself, which is why the
                // button does not need a reference to it.
                SwingUtilities.getWindowAncestor(it.source as? Component)?.dispose()
            } else {
                JOptionPane.showMessageDialog(parent, "Select an episode", "Error", JOptionPane.ERROR_MESSAGE)
            }
        }
    }
    // Clears any earlier choice before closing, so the caller gets null.
    val cancelButton = JButton("Cancel").apply {
        addActionListener {
            selectedEpisode = null
            SwingUtilities.getWindowAncestor(it.source as? Component)?.dispose()
        }
    }

    // The dialog is modal (third argument true), so setVisible blocks the caller until the dialog
    // is disposed.
    val dialog = JDialog(parent, "Select Episode", true).apply {
        size = Dimension(500, 600)
        setLocationRelativeTo(parent)
        layout = BorderLayout()

        val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT).apply {
            topComponent = JScrollPane(seasonList)
            bottomComponent = JScrollPane(episodeList)
            // The divider sits 200 px from the top, giving the season list the upper third of the
            // 600 px dialog.
            dividerLocation = 200
        }
        add(splitPane, BorderLayout.CENTER)

        val buttonPanel = JPanel().apply {
            add(playButton)
            add(cancelButton)
        }
        add(buttonPanel, BorderLayout.SOUTH)
    }

    // This selection fires the season listener, so the first season's episodes are already listed
    // when the dialog opens.
    seasonList.selectedIndex = 0

    dialog.isVisible = true  // modal: returns only after the dialog is closed

    // Read only after the modal dialog has closed; it is set by Play and otherwise stays null.
    return selectedEpisode
}

// === STYLE HELPERS ===
// Rounded control button; primary ones use the accent color
internal fun styleControlButton(b: JButton, primary: Boolean = false) {
    // This is a client property for the look and feel to read; no other code in this file reads it
    // back.
    b.putClientProperty("JButton.buttonType", "roundRect")
    b.isFocusPainted = false
    // Primary buttons get white text on the accent color; other buttons keep the look and feel's
    // colors.
    if (primary) { b.background = ACCENT; b.foreground = Color.WHITE }
}

// Left-aligned navigation toggle button
internal fun styleNavButton(b: JToggleButton) {
    b.alignmentX = Component.LEFT_ALIGNMENT
    // An unbounded width lets a vertical box layout stretch the button across its column, while
    // the height stays capped at 42 px.
    b.maximumSize = Dimension(Int.MAX_VALUE, 42)
    b.horizontalAlignment = SwingConstants.LEFT
    b.isFocusPainted = false
    b.font = b.font.deriveFont(Font.PLAIN, 14f)
    // The empty border replaces any painted border and gives 14 px of left padding and 10 px of
    // right padding around the left-aligned text.
    b.border = BorderFactory.createEmptyBorder(0, 14, 0, 10)
    b.putClientProperty("JButton.buttonType", "roundRect")
    b.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
}

// Borderless, left-aligned sidebar button
internal fun styleSideButton(b: JButton) {
    b.alignmentX = Component.LEFT_ALIGNMENT
    b.maximumSize = Dimension(Int.MAX_VALUE, 36)
    b.horizontalAlignment = SwingConstants.LEFT
    b.isFocusPainted = false
    b.border = BorderFactory.createEmptyBorder(0, 14, 0, 10)
    b.putClientProperty("JButton.buttonType", "borderless")
    b.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
}

// Scale an image to fit inside a box (preserves aspect ratio)
internal fun fitIcon(img: Image, areaW: Int, areaH: Int): ImageIcon {
    // Image.getWidth and getHeight return -1 while the size is not yet known; in that case the
    // image is wrapped unscaled.
    val w = img.getWidth(null)
    val h = img.getHeight(null)
    if (w > 0 && h > 0) {
        // The smaller ratio fits both sides inside the box. For example, 400x200 into 80x80 gives
        // ratios 0.2 and 0.4, so the scale is 0.2 and the result is 80x40. Images smaller than the
        // box are enlarged the same way.
        val scale = minOf(areaW.toDouble() / w, areaH.toDouble() / h)
        // coerceAtLeast(1) keeps a very thin image from rounding to a zero width or height.
        val newW = (w * scale).toInt().coerceAtLeast(1)
        val newH = (h * scale).toInt().coerceAtLeast(1)
        return ImageIcon(img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH))
    }
    return ImageIcon(img)
}

// Downloads missing channel icons in the background and puts them on their labels
internal fun loadIcons(
    prevExecutor: ExecutorService?, iconCache: ConcurrentHashMap<Channel, Image>,
    currentMode: () -> String, cardWidth: () -> Int, cardHeight: () -> Int,
    iconLabels: Map<Channel, JLabel>, items: List<Channel>
): ExecutorService {
    // shutdownNow drops downloads still queued for the previous list and interrupts running ones.
    // Callers must pass back the executor returned by the last call.
    prevExecutor?.shutdownNow()
    // At most eight icons download at once for this list.
    val newExecutor = Executors.newFixedThreadPool(8)
    items.forEach { channel ->
        if (!channel.icon.isNullOrBlank() && !iconCache.containsKey(channel)) {
            newExecutor.submit {
                try {
                    // ImageIO.read returns null when no reader can decode the data, and that case
                    // is skipped without caching.
                    val image = ImageIO.read(URL(channel.icon))
                    if (image != null) {
                        // The image is cached before the label is updated, so later calls skip
                        // this channel even if it has no label now.
                        iconCache[channel] = image
                        // Poster modes fill the card (less 24px in height); other modes use an 80x80 box.
                        val (tw, th) = when (currentMode()) {
                            "series", "vod" -> Pair(cardWidth(), cardHeight() - 24)
                            "live", "favorites" -> Pair(80, 80)
                            else -> Pair(80, 80)
                        }
                        // The label is updated on the event thread and looked up only then; a
                        // channel with no label in iconLabels is left alone. Any failed download
                        // stays uncached and is tried again by the next call.
                        SwingUtilities.invokeLater {
                            iconLabels[channel]?.icon = fitIcon(image, tw, th)
                        }
                    }
                } catch (e: Exception) { /* ignore */ }
            }
        }
    }
    // The caller keeps this executor and passes it as prevExecutor next time, so only one list's
    // downloads run at once.
    return newExecutor
}

// === EPG LOADER ===
// Counts the loads, so that a late answer for an earlier item is dropped
private val epgLoads = AtomicInteger()

/**
 * The list is cleared at once, then one background thread fetches details by item.type. Each
 * posted update first checks that its load number is still the latest. For example, if A takes
 * load 3 and B takes load 4, A's late answer sees 3 != 4 and adds nothing.
 */
internal fun loadEpg(epgModel: DefaultListModel<String>, item: Channel) {
    epgModel.clear()
    // The number is taken before the thread starts, so every call, even one for the same item,
    // makes earlier pending answers stale.
    val load = epgLoads.incrementAndGet()
    // A new thread per call; the stale check is the only thing that keeps overlapping calls from
    // mixing lines in the list.
    thread {
        try {
            // A type other than the three below adds nothing, so the list stays empty.
            when (item.type) {
                "series" -> {
                    val info = XtreamClient.getSeriesInfo(item.id)
                    SwingUtilities.invokeLater {
                        // Skips adding lines when a newer loadEpg call has started since this one.
                        if (load != epgLoads.get()) return@invokeLater
                        epgModel.addElement(info.plot ?: "No description")
                        info.year?.let { epgModel.addElement("Year: $it") }
                        info.rating?.let { epgModel.addElement("Rating: $it") }
                        info.genre?.let { epgModel.addElement("Genre: $it") }
                        info.cast?.let { epgModel.addElement("Cast: $it") }
                    }
                }
                "vod" -> {
                    val info = XtreamClient.getVodInfo(item.id)
                    SwingUtilities.invokeLater {
                        if (load != epgLoads.get()) return@invokeLater
                        epgModel.addElement(info.plot ?: "No description")
                        info.year?.let { epgModel.addElement("Year: $it") }
                        info.rating?.let { epgModel.addElement("Rating: $it") }
                        info.genre?.let { epgModel.addElement("Genre: $it") }
                        info.duration?.let { epgModel.addElement("Duration: $it") }
                        info.director?.let { epgModel.addElement("Director: $it") }
                        info.cast?.let { epgModel.addElement("Cast: $it") }
                    }
                }
                "live" -> {
                    val programs = XtreamClient.getShortEpg(item.id, 10)
                    SwingUtilities.invokeLater {
                        if (load != epgLoads.get()) return@invokeLater
                        // The formatter is created inside the event-thread block, so no other
                        // thread touches it.
                        val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
                        programs.forEach { p ->
                            val start = timeFormat.format(Date(p.start * 1000))
                            val stop = timeFormat.format(Date(p.stop * 1000))
                            epgModel.addElement("$start - $stop: ${p.title}")
                        }
                    }
                }
            }
        } catch (_: Exception) { /* leave empty */ }
    }
}

// === PLAY FUNCTION ===
fun playItem(
    setUrl: (String) -> Unit,
    setType: (String) -> Unit,
    setEpisode: (XtreamClient.Episode?) -> Unit,
    urlLabel: JLabel,
    refreshEpg: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    mainFrame: JFrame,
    epgModel: DefaultListModel<String>,
    item: Channel
) {
    // Without stored credentials the function returns before changing any state or the label.
    val creds = XtreamClient.creds ?: return
    val url = XtreamClient.streamUrl(item.type, item.id, creds, item.containerExtension)
    setUrl(url)
    setType(item.type)
    // Playing a plain item clears any episode that was set by an earlier series playback.
    setEpisode(null)
    urlLabel.text = "Playing: $url"
    // Loads this item's description or schedule into the shared list and cancels any load still
    // pending.
    loadEpg(epgModel, item)
    refreshEpg.isEnabled = true
    if (mediaPlayerComponent != null) {
        // When no player component exists, the URL, type and label are still updated, and only a
        // warning is shown.
        mediaPlayerComponent.mediaPlayer().media().play(url)
    } else {
        JOptionPane.showMessageDialog(mainFrame, "VLC not found. Install VLC to watch streams.", "VLC Required", JOptionPane.WARNING_MESSAGE)
    }
}

// Escapes the characters that HTML text in a Swing label or tooltip must not hold as they are
internal fun escapeHtml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * An empty slot renders as an empty string. A filled slot shows the escaped title in bold over a
 * smaller start to stop time line.
 */
private fun cellText(timeFmt: SimpleDateFormat, p: XtreamClient.EpgProgram?): String =
    if (p == null) "" else
        "<html><b>${escapeHtml(p.title)}</b><br/><font size=2 color=#9aa4c0>" +
                "${timeFmt.format(Date(p.start * 1000))} - ${timeFmt.format(Date(p.stop * 1000))}" +
                "</font></html>"

/** Fill one model row from already-loaded EPG data for the current window. */
private fun fillRow(
    epgData: ConcurrentHashMap<Int, List<XtreamClient.EpgProgram>>,
    slotCount: Int,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    tableModel: TableModel,
    slotTimes: AtomicReference<List<Long>>,
    slotMinutes: Int,
    timeFmt: SimpleDateFormat,
    mr: Int
) {
    // Rows whose EPG has not arrived are left untouched, and applyWindow fills them in once the
    // data is loaded.
    val epg = epgData[mr] ?: return
    // Every call builds a new array, so programGrid never holds slots from a previous window.
    val slots = arrayOfNulls<XtreamClient.EpgProgram>(slotCount)
    for (col in 0 until slotCount) {
        val slotStart = slotTimes.get()[col]
        // A program belongs to a slot when it overlaps the slot's half-open span. A slot from
        // 20:00 to 20:30 matches a program from 19:45 to 20:15. When two programs overlap one
        // slot, the one listed first wins.
        slots[col] = epg.firstOrNull { it.start < slotStart + slotMinutes * 60 && it.stop > slotStart }
    }
    // The renderer, the selection details and the record actions all read this array, so it has to
    // match the cells written below.
    programGrid[mr] = slots
    // The offset of one skips column 0, which holds the channel name.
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
    slotTimes: AtomicReference<List<Long>>,
    slotMinutes: Int,
    timeFmt: SimpleDateFormat
) {
    // The table has to sit inside a scroll pane's viewport; otherwise nothing is requested.
    val viewport = table.parent as? JViewport ?: return
    val rect = viewport.viewRect
    // Before layout the view height is zero, which is why showGuide requests again after a short
    // timer.
    if (rect.height <= 0 || table.rowCount == 0) return
    // rowAtPoint returns -1 outside the rows, so the first row falls back to 0 and the last falls
    // back to the first.
    val first = table.rowAtPoint(rect.location).let { if (it < 0) 0 else it }
    val last = table.rowAtPoint(Point(rect.x, rect.y + rect.height - 1)).let {
        if (it < 0) first else it
    }
    // With view rows 5 to 20 visible in a table of 100 rows, rows 5 to 30 are requested. Near the
    // bottom, the range is capped at the last row.
    val end = minOf(last + 10, table.rowCount - 1) // small buffer below
    for (vr in first..end) {
        // Requests, stored data and programGrid are all keyed by model row, so the sorted or
        // filtered view index is converted first.
        val mr = modelRow(table, vr)
        // KeySetView.add returns false for a row already in the set. Each row is therefore fetched
        // at most once while the dialog lives, across window changes and even when the fetch
        // returned nothing.
        if (mr in channels.indices && epgRequested.add(mr)) {
            val ch = channels[mr]
            epgExecutor.submit {
                // The full EPG is tried first. An empty result or any exception falls back to the
                // short EPG with a limit of 50, and a second failure leaves an empty list.
                var epg = try { XtreamClient.getEpg(ch.id) } catch (e: Exception) { emptyList() }
                if (epg.isEmpty()) {
                    epg = try { XtreamClient.getShortEpg(ch.id, 50) } catch (e: Exception) { emptyList() }
                }
                // An empty list is stored too, so fillRow still runs and writes blank cells for
                // the row.
                epgData[mr] = epg
                // The count is taken on the worker thread, so the status shows how many rows had
                // finished when this one did.
                val n = epgLoaded.incrementAndGet()
                SwingUtilities.invokeLater {
                    // fillRow touches the table model, so it runs on the event thread.
                    fillRow(epgData, slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt, mr)
                    epgStatusLabel.text = "Guide data: $n channels loaded"
                }
            }
        }
    }
}

/**
 * Both the row and the column selection models call this, because moving to another cell in the
 * same row can change only one of them.
 */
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
    // A cell in column 0 (the channel name) or a row outside channels leaves the detail label as
    // it was.
    val mr = modelRow(table, grid.selectedRow)
    val c = grid.selectedColumn
    if (mr in channels.indices && c > 0) {
        // getOrNull and the null-safe lookup cover both a row with no data yet and a column beyond
        // the slots.
        val p = programGrid[mr]?.getOrNull(c - 1)
        // The description is cut to 160 characters and shown only when it is not blank.
        detailLabel.text = if (p != null)
            "<html><b>${channels[mr].name}</b> — ${escapeHtml(p.title)}<br/>" +
                    "${dayFmt.format(Date(p.start * 1000))} - ${timeFmt.format(Date(p.stop * 1000))}" +
                    (if (p.description.isNotBlank()) "<br/><i>${escapeHtml(p.description.take(160))}</i>" else "") +
                    "</html>"
        else "<html><b>${channels[mr].name}</b> — no program info for this slot</html>"
    }
}

/**
 * Returns a channel and program pair only when a program cell with loaded data is selected, and
 * null otherwise.
 */
private fun selectedProgram(
    table: JTable,
    channels: List<Channel>,
    programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>
): Pair<Channel, XtreamClient.EpgProgram>? {
    // Column 0 is the name column, so c has to be at least 1, and slot c - 1 is read.
    val mr = modelRow(table, table.selectedRow)
    val c = table.selectedColumn
    if (mr !in channels.indices || c <= 0) return null
    val p = programGrid[mr]?.getOrNull(c - 1) ?: return null
    return channels[mr] to p
}

/**
 * Plays the selected row's channel stream whichever program cell is selected, then closes the
 * guide. The setters write through the Ref holders, so the caller's variables see the new URL,
 * type and cleared episode.
 */
private fun onPlayClicked(
    table: JTable,
    channels: List<Channel>,
    dialog: JDialog,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    frame: JFrame,
    epgModel: DefaultListModel<String>,
    e: ActionEvent
) {
    val mr = modelRow(table, table.selectedRow)
    if (mr !in channels.indices) {
        JOptionPane.showMessageDialog(dialog, "Select a channel row first.", "Guide", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    // The row index comes from modelRow, so it matches the order of channels even when the view is
    // filtered.
    playItem({ currentUrl.element = it }, { currentType.element = it }, { currentEpisode.element = it }, urlLabel, refreshEpgButton, mediaPlayerComponent, frame, epgModel, channels[mr])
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
    // When nothing is selected, the message is shown and the function returns. showMessageDialog
    // gives Unit, run turns it into null, and the second elvis then returns.
    val (ch, p) = selectedProgram(table, channels, programGrid)
        ?: return JOptionPane.showMessageDialog(dialog, "Click a program cell in the grid first.",
            "Record Program", JOptionPane.INFORMATION_MESSAGE).run { null } ?: return
    // A program already on air is recorded from now until it ends. For example, a 20:00 to 21:00
    // program picked at 20:20 records from 20:20 to 21:00, while a future program keeps its own
    // start.
    val start = if (p.start > System.currentTimeMillis() / 1000) p.start else System.currentTimeMillis() / 1000
    // A program whose stop is not after the clamped start has already ended, so nothing is
    // scheduled.
    if (p.stop <= start) {
        JOptionPane.showMessageDialog(dialog, "This program has already ended.", "Record Program", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    Recordings.schedule(playlistId, ch, p.title, start, p.stop)
    // The confirmation shows the program's listed times, not the clamped start that was passed to
    // schedule.
    JOptionPane.showMessageDialog(
        dialog,
        "Recording scheduled:\n\n${ch.name} — ${p.title}\n" +
                "${dayFmt.format(Date(p.start * 1000))} - ${timeFmt.format(Date(p.stop * 1000))}" +
                "\n\nYou can schedule as many recordings as you like, even overlapping ones.",
        "Recording Scheduled", JOptionPane.INFORMATION_MESSAGE
    )
}

/**
 * nowSec is taken by the caller at click time, so the current program is matched against the
 * moment of the click.
 */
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
    // Only programs in the slots of the displayed window are searched, so when the window is away
    // from now no match is found.
    val current = programGrid[mr]?.firstOrNull { it != null && it.start <= nowSec && it.stop > nowSec }
    // Without a current program in the grid, the recording is titled with the channel name.
    val title = current?.title ?: ch.name
    Recordings.recordNow(playlistId, ch, title)
    JOptionPane.showMessageDialog(dialog, "Recording ${ch.name} now. Stop it from the Recordings window.",
        "Recording", JOptionPane.INFORMATION_MESSAGE)
}

/** Re-slot the time window and refill every already-loaded row. */
private fun applyWindow(
    slotTimes: AtomicReference<List<Long>>,
    slotCount: Int,
    dateFmt: SimpleDateFormat,
    slotMinutes: Int,
    dayLabel: JLabel,
    earlierBtn: JButton,
    windowStartSec: AtomicReference<Long>,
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
    // Slots start at the window start and step by 30 minutes. A window starting at 20:00 gives
    // 20:00, 20:30 and so on up to 01:30, so twelve slots cover six hours.
    slotTimes.set(List(slotCount) { windowStartSec.get() + it * slotMinutes * 60 })
    val d0 = dateFmt.format(Date(slotTimes.get()[0] * 1000))
    // d1 is the end of the last slot, so a window that crosses midnight shows both day names
    // joined by a dash.
    val d1 = dateFmt.format(Date((slotTimes.get().last() + slotMinutes * 60) * 1000))
    dayLabel.text = if (d0 == d1) d0 else "$d0 – $d1"
    // Stepping six hours from the current slot start reaches a bound 48 hours back in eight steps.
    // The day buttons move 86400 seconds, a whole number of slots, so the start stays on a slot
    // boundary.
    earlierBtn.isEnabled = windowStartSec.get() > minWindowSec
    prevDayBtn.isEnabled = windowStartSec.get() - 86400 >= minWindowSec
    laterBtn.isEnabled = windowStartSec.get() < maxWindowSec
    nextDayBtn.isEnabled = windowStartSec.get() + 86400 <= maxWindowSec
    // Column 0 keeps its "Channel" header, and column i shows the start of slot i - 1.
    for (i in 1 until tableModel.columnCount) {
        table.columnModel.getColumn(i).headerValue = timeFmt.format(Date(slotTimes.get()[i - 1] * 1000))
    }
    // Changing headerValue does not repaint the header by itself.
    table.tableHeader.repaint()
    // Rows are refilled from the cached full EPG without refetching. Rows that are not loaded are
    // filled when their request finishes.
    for (mr in epgData.keys()) fillRow(epgData, slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt, mr)
    // Moving the window does not scroll, but rows in view that were never requested get fetched
    // here.
    requestEpgForVisibleRows(table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel, slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt)
}

// Loads the live channel list in the background, then opens the TV guide dialog with a
// time-slotted programme grid, channel filter, navigation and recording actions.
internal fun showGuide(
    frame: JFrame,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    playlistId: String
) {
    // A non-modal notice, so this call returns while the channel list loads in the background.
    val loading = JDialog(frame, "Loading guide...", false).apply {
        setSize(280, 80)
        setLocationRelativeTo(frame)
        add(JLabel("Loading channel lineup...", SwingConstants.CENTER))
        isVisible = true
    }
    // Channel loading runs off the event thread, and every Swing change after it is posted with
    // invokeLater.
    thread {
        try {
            val channels = XtreamClient.getItems("live")
            // Everything below builds Swing components, so it runs on the event thread.
            SwingUtilities.invokeLater {
                loading.dispose()
                // With no channels, only a message is shown and no guide dialog is built.
                if (channels.isEmpty()) {
                    JOptionPane.showMessageDialog(frame, "No live channels found.", "Guide", JOptionPane.INFORMATION_MESSAGE)
                    return@invokeLater
                }
                val slotMinutes = 30
                val slotCount = 12
                val nowSec = System.currentTimeMillis() / 1000
                // Rounds down to the 30-minute boundary, so 20:47 becomes 20:30.
                val todayStart = nowSec / (slotMinutes * 60) * (slotMinutes * 60)
                val windowStartSec = AtomicReference<Long>(todayStart)
                // Navigation is limited to 2 days back and 30 days ahead
                val minWindowSec = todayStart - 172800L
                // The forward limit is 30 days (2592000 s) past the current slot start.
                val maxWindowSec = todayStart + 2592000L
                // Shared between applyWindow, fillRow and the EPG workers; applyWindow replaces
                // the whole list each time, so readers see one window or the other.
                val slotTimes = AtomicReference<List<Long>>(
                    List(slotCount) { windowStartSec.get() + it * slotMinutes * 60 }
                )
                // The formatters are used only from event-thread code in this dialog.
                val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
                val dayFmt = SimpleDateFormat("EEE h:mm a", Locale.getDefault())
                val dateFmt = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
                // Non-modal, so the main window stays usable while the guide is open.
                val dialog = JDialog(frame, "TV Guide", false)
                dialog.layout = BorderLayout(0, 6)
                val tableModel = GuideTableModel()
                tableModel.addColumn("Channel")
                slotTimes.get().forEach {
                    tableModel.addColumn(timeFmt.format(Date(it * 1000)))
                }
                // Rows are added in channels order, so model row i is channels[i]. Every mr in
                // channels.indices lookup relies on this.
                channels.forEach { ch ->
                    val row = arrayOfNulls<Any>(slotCount + 1)
                    row[0] = ch.name
                    tableModel.addRow(row)
                }
                // Up to six EPG requests run at once; the same executor goes to the close
                // listener.
                val epgExecutor = Executors.newFixedThreadPool(6)
                // Holds the model rows already requested, which stops requestEpgForVisibleRows
                // from submitting the same row twice.
                val epgRequested = ConcurrentHashMap.newKeySet<Int>()
                val epgData = ConcurrentHashMap<Int, List<XtreamClient.EpgProgram>>()
                val programGrid = ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>()
                val epgLoaded = AtomicInteger(0)
                val epgStatusLabel = JLabel("Guide data: loading...")
                val detailLabel = JLabel("Click a program, then choose an action below.", SwingConstants.LEFT).apply {
                    border = BorderFactory.createEmptyBorder(6, 10, 6, 10)
                }
                val table = JTable(tableModel)
                // The sorter lets the view order differ from the model, which is why every handler
                // converts rows with modelRow.
                val sorter = TableRowSorter<GuideTableModel>(tableModel)
                table.rowSorter = sorter
                table.apply {
                    // Auto-resize is off so columns keep their preferred widths and the grid
                    // scrolls sideways.
                    autoResizeMode = JTable.AUTO_RESIZE_OFF
                    rowHeight = 48
                    setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                    // Cell selection lets one program slot be picked instead of a whole row.
                    cellSelectionEnabled = true
                    columnModel.getColumn(0).preferredWidth = 220
                    for (i in 1 until columnCount) {
                        columnModel.getColumn(i).preferredWidth = 200
                    }
                    // The renderer gets the time captured when the guide opened, not a time
                    // updated later.
                    setDefaultRenderer(Any::class.java, GuideCellRenderer(programGrid, nowSec, table))
                    selectionModel.addListSelectionListener { e ->
                        onGuideSelectionChanged(this, channels, programGrid, detailLabel, dayFmt, timeFmt, table, e)
                    }
                    columnModel.selectionModel.addListSelectionListener { e ->
                        onGuideSelectionChanged(this, channels, programGrid, detailLabel, dayFmt, timeFmt, table, e)
                    }
                    // The double-click listener receives the same arguments that the Watch Channel
                    // handler passes to onPlayClicked.
                    addMouseListener(
                        GuideDoubleClickListener(
                            this, channels, dialog, table, currentUrl, currentType, currentEpisode, urlLabel,
                            refreshEpgButton, mediaPlayerComponent, frame, epgModel
                        )
                    )
                }
                val filterField = JTextField(24).apply {
                    putClientProperty("JTextField.placeholderText", "Filter channels...")
                }
                // The filter listener receives everything requestEpgForVisibleRows takes,
                // alongside the sorter and the field.
                filterField.document.addDocumentListener(
                    GuideFilterListener(
                        filterField, sorter, table, channels, epgRequested, epgExecutor, epgData, epgLoaded,
                        epgStatusLabel, slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt
                    )
                )
                val watchBtn = JButton("Watch Channel").also { styleControlButton(it, true) }
                val recProgramBtn = JButton("\u25cf Record This Program").also {
                    styleControlButton(it)
                    it.foreground = Color(239, 68, 68)
                }
                val recNowBtn = JButton("Record Channel Now").also { styleControlButton(it) }
                val manageBtn = JButton("Recordings").also { styleControlButton(it) }
                val closeBtn = JButton("Close").also { styleControlButton(it) }
                watchBtn.addActionListener { e ->
                    onPlayClicked(
                        table, channels, dialog, currentUrl, currentType, currentEpisode, urlLabel,
                        refreshEpgButton, mediaPlayerComponent, frame, epgModel, e
                    )
                }
                recProgramBtn.addActionListener { e ->
                    onRecordProgramClicked(playlistId, dialog, dayFmt, timeFmt, table, channels, programGrid, e)
                }
                // The current time is read at each click and not taken from the guide's opening
                // time.
                recNowBtn.addActionListener { e ->
                    onRecordNowClicked(table, channels, dialog, programGrid, playlistId, System.currentTimeMillis() / 1000, e)
                }
                manageBtn.addActionListener { showRecordingsDialog(frame) }
                closeBtn.addActionListener { dialog.dispose() }
                val scrollPane = JScrollPane(table)
                // Scrolling or resizing fires this listener, and rows already requested are
                // skipped, so repeated calls are cheap.
                scrollPane.viewport.addChangeListener {
                    requestEpgForVisibleRows(
                        table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel,
                        slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt
                    )
                }
                val dayLabel = JLabel("", SwingConstants.CENTER)
                val earlierBtn = JButton("\u25c0 Earlier").also { styleControlButton(it) }
                val nowBtn = JButton("Now").also { styleControlButton(it) }
                val laterBtn = JButton("Later \u25b6").also { styleControlButton(it) }
                val prevDayBtn = JButton("\u25c0 Day").also { styleControlButton(it) }
                val nextDayBtn = JButton("Day \u25b6").also { styleControlButton(it) }
                // 12 slots × 30 minutes × 60 = 21600 s, so Earlier and Later page by six hours.
                val windowSecs = slotCount * slotMinutes * 60L
                earlierBtn.addActionListener {
                    // The same bound check that controls whether the button is enabled, repeated
                    // here before moving.
                    if (windowStartSec.get() > minWindowSec) {
                        windowStartSec.set(windowStartSec.get() - windowSecs)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                nowBtn.addActionListener {
                    // Recomputes the current slot at click time. If the window already starts
                    // there, nothing is redone.
                    val t = System.currentTimeMillis() / 1000 / (slotMinutes * 60) * (slotMinutes * 60)
                    if (windowStartSec.get() != t) {
                        windowStartSec.set(t)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                laterBtn.addActionListener {
                    if (windowStartSec.get() < maxWindowSec) {
                        windowStartSec.set(windowStartSec.get() + windowSecs)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                prevDayBtn.addActionListener {
                    // A day back is allowed only while the new start stays within the 48-hour
                    // limit.
                    if (windowStartSec.get() - 86400L >= minWindowSec) {
                        windowStartSec.set(windowStartSec.get() - 86400L)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                nextDayBtn.addActionListener {
                    // A day forward is allowed only while the new start stays within the 30-day
                    // limit.
                    if (windowStartSec.get() + 86400L <= maxWindowSec) {
                        windowStartSec.set(windowStartSec.get() + 86400L)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                // The navigation buttons, date label and status sit on the left, and the filter
                // field sits on the right.
                val topBar = JPanel(BorderLayout(8, 0)).apply {
                    border = BorderFactory.createEmptyBorder(6, 10, 6, 10)
                    add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                        isOpaque = false
                        add(earlierBtn)
                        add(nowBtn)
                        add(laterBtn)
                        add(Box.createHorizontalStrut(10))
                        add(prevDayBtn)
                        add(nextDayBtn)
                        add(dayLabel)
                        add(Box.createHorizontalStrut(16))
                        add(epgStatusLabel)
                    }, BorderLayout.WEST)
                    add(filterField, BorderLayout.EAST)
                }
                val bottom = JPanel(BorderLayout()).apply {
                    add(detailLabel, BorderLayout.CENTER)
                    add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 6)).apply {
                        isOpaque = false
                        add(watchBtn)
                        add(recProgramBtn)
                        add(recNowBtn)
                        add(manageBtn)
                        add(closeBtn)
                    }, BorderLayout.SOUTH)
                }
                dialog.add(topBar, BorderLayout.NORTH)
                dialog.add(scrollPane, BorderLayout.CENTER)
                dialog.add(bottom, BorderLayout.SOUTH)
                dialog.setSize(1200, 700)
                dialog.setLocationRelativeTo(frame)
                // The close listener receives the EPG executor created for this dialog.
                dialog.addWindowListener(GuideCloseListener(epgExecutor))
                // Sets the day label, button states and slot headers before the dialog is first
                // shown.
                applyWindow(
                    slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                    minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                    timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                    epgStatusLabel
                )
                // Non-modal, so this returns at once and the requests below run right away.
                dialog.isVisible = true
                // The table may not be laid out yet, in which case the zero-height check makes
                // this call do nothing.
                requestEpgForVisibleRows(
                    table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel,
                    slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt
                )
                // Request again once the dialog has been laid out and rows are actually visible
                Timer(500) {
                    // By now the viewport has a size, so the rows on screen are requested.
                    requestEpgForVisibleRows(
                        table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel,
                        slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt
                    )
                }.apply {
                    // One-shot timer; later requests come from scrolling and navigation.
                    isRepeats = false
                    start()
                }
            }
        } catch (e: Exception) {
            // Any failure while fetching the channel list closes the loading notice and shows the
            // exception message.
            SwingUtilities.invokeLater {
                loading.dispose()
                JOptionPane.showMessageDialog(frame, "Failed to load guide: ${e.message}", "Error", JOptionPane.ERROR_MESSAGE)
            }
        }
    }
}
