package com.example.kiikiistv

import java.awt.BorderLayout
import java.awt.Image
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

private fun openMainWindowLoadFavorites(
    searchField: JTextField,
    allItems: AtomicReference<List<Channel>?>,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    frame: JFrame,
    channelPanel: ChannelPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: AtomicReference<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    currentMode: AtomicReference<String?>,
    cardHeight: AtomicInteger,
    cardWidth: AtomicInteger,
    selectedChannel: AtomicReference<Channel?>,
    currentUrl: AtomicReference<String?>,
    currentType: AtomicReference<String?>,
    currentEpisode: AtomicReference<XtreamClient.Episode?>,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent,
    epgModel: DefaultListModel<String>,
    iconLoader: AtomicReference<ExecutorService?>,
    categoryModel: DefaultListModel<Channel>,
    urlLabel: JLabel,
    playlistId: String,
) {
    val favManager = Favorites
    allItems.set(favManager.list(playlistId).map { Channel(it.id, it.name, it.type) })
    categoryModel.clear()
    openMainWindowFilter(
        searchField,
        allItems,
        channelScroll,
        listSplit,
        mainSplit,
        frame,
        channelPanel,
        iconLabels,
        selectedCard,
        iconCache,
        missingIcon,
        currentMode,
        cardHeight,
        cardWidth,
        selectedChannel,
        currentUrl,
        currentType,
        currentEpisode,
        urlLabel,
        refreshEpgButton,
        mediaPlayerComponent,
        epgModel,
        iconLoader,
    )
    urlLabel.text = "Favorites"
}
private fun openMainWindowLoadCategories(
    categoryModel: DefaultListModel<Channel>,
    allItems: AtomicReference<List<Channel>?>,
    urlLabel: JLabel,
    currentMode: AtomicReference<String?>,
    searchField: JTextField,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    frame: JFrame,
    channelPanel: ChannelPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: AtomicReference<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    cardHeight: AtomicInteger,
    cardWidth: AtomicInteger,
    selectedChannel: AtomicReference<Channel?>,
    currentUrl: AtomicReference<String?>,
    currentType: AtomicReference<String?>,
    currentEpisode: AtomicReference<XtreamClient.Episode?>,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent,
    epgModel: DefaultListModel<String>,
    iconLoader: AtomicReference<ExecutorService?>,
    playlistId: String,
) {
    categoryModel.clear()
    allItems.set(emptyList())
    openMainWindowFilter(
        searchField,
        allItems,
        channelScroll,
        listSplit,
        mainSplit,
        frame,
        channelPanel,
        iconLabels,
        selectedCard,
        iconCache,
        missingIcon,
        currentMode,
        cardHeight,
        cardWidth,
        selectedChannel,
        currentUrl,
        currentType,
        currentEpisode,
        urlLabel,
        refreshEpgButton,
        mediaPlayerComponent,
        epgModel,
        iconLoader,
    )
    urlLabel.text = "Loading..."

    if (currentMode.get() == "favorites") {
        openMainWindowLoadFavorites(
            searchField,
            allItems,
            channelScroll,
            listSplit,
            mainSplit,
            frame,
            channelPanel,
            iconLabels,
            selectedCard,
            iconCache,
            missingIcon,
            currentMode,
            cardHeight,
            cardWidth,
            selectedChannel,
            currentUrl,
            currentType,
            currentEpisode,
            refreshEpgButton,
            mediaPlayerComponent,
            epgModel,
            iconLoader,
            categoryModel,
            urlLabel,
            playlistId,
        )
        return
    }

    SwingUtilities.invokeLater {
        try {
            categoryModel.addAll(XtreamClient.getCategories(currentMode.get()!!))
            urlLabel.text = "Select a category"
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(frame, "Failed to load categories: ${e.message}", "Error", JOptionPane.ERROR_MESSAGE)
        }
    }
}
private fun openMainWindowRefreshCurrent(
    categoryModel: DefaultListModel<Channel>,
    allItems: AtomicReference<List<Channel>?>,
    urlLabel: JLabel,
    currentMode: AtomicReference<String?>,
    searchField: JTextField,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    frame: JFrame,
    channelPanel: ChannelPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: AtomicReference<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    cardHeight: AtomicInteger,
    cardWidth: AtomicInteger,
    selectedChannel: AtomicReference<Channel?>,
    currentUrl: AtomicReference<String?>,
    currentType: AtomicReference<String?>,
    currentEpisode: AtomicReference<XtreamClient.Episode?>,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent,
    epgModel: DefaultListModel<String>,
    iconLoader: AtomicReference<ExecutorService?>,
    playlistId: String,
    categoryList: JList<Channel>,
) {
    val selected = if (currentMode.get() == "favorites") null else categoryList.selectedValue
    openMainWindowLoadCategories(
        categoryModel,
        allItems,
        urlLabel,
        currentMode,
        searchField,
        channelScroll,
        listSplit,
        mainSplit,
        frame,
        channelPanel,
        iconLabels,
        selectedCard,
        iconCache,
        missingIcon,
        cardHeight,
        cardWidth,
        selectedChannel,
        currentUrl,
        currentType,
        currentEpisode,
        refreshEpgButton,
        mediaPlayerComponent,
        epgModel,
        iconLoader,
        playlistId,
    )
    if (selected != null) SwingUtilities.invokeLater {
        val idx = categoryModel.indexOf(selected)
        if (idx >= 0) categoryList.selectedIndex = idx
    }
}
private fun openMainWindowShowRecordingsDialogRebuild(
    table: JTable,
    model: MainOpenMainWindowShowRecordingsDialogModelClosure,
    fmt: SimpleDateFormat,
) {
    val selectedRow = table.selectedRow
    model.rowCount = 0
    for (job in Recordings.all().sortedBy { it.startSec }) {
        val size = if (job.bytesWritten > 0) String.format("%.1f MB", job.bytesWritten / 1048576.0) else "-"
        val status = if (job.status == Recordings.Status.FAILED && job.error != null)
            "Failed: ${job.error}"
        else
            job.status.name.lowercase().replaceFirstChar { it.uppercase() }
        model.addRow(arrayOf(
            job.channelName,
            job.programTitle,
            status,
            fmt.format(Date(job.startSec * 1000)),
            if (job.endSec > 0) fmt.format(Date(job.endSec * 1000)) else "Until stopped",
            size,
            job.filePath,
        ))
    }
    if (selectedRow in 0 until model.rowCount) table.setRowSelectionInterval(selectedRow, selectedRow)
}
private fun openMainWindowShowRecordingsDialogSelectedJob(
    table: JTable,
    model: MainOpenMainWindowShowRecordingsDialogModelClosure,
): Recordings.Job? {
    val row = table.selectedRow
    if (row < 0) return null
    val filePath = model.getValueAt(row, 6) as? String ?: return null
    return Recordings.all().firstOrNull { it.filePath == filePath }
}
private fun openMainWindowShowRecordingsDialog(frame: JFrame) {
    val dialog = JDialog(frame, "Recordings", false)
    val columns = arrayOf("Channel", "Program", "Status", "Start", "End", "Size", "File")
    val model = MainOpenMainWindowShowRecordingsDialogModelClosure(columns)
    val table = JTable(model)
    table.rowHeight = 26
    table.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
    val fmt = SimpleDateFormat("EEE MMM d, h:mm a", Locale.getDefault())

    val stopBtn = JButton("Stop / Cancel")
    val removeBtn = JButton("Remove")
    val clearBtn = JButton("Clear Finished")
    val openFolderBtn = JButton("Open Folder")
    val refreshBtn = JButton("Refresh")

    stopBtn.addActionListener {
        openMainWindowShowRecordingsDialogSelectedJob(table, model)
            ?.let { Recordings.stop(it.id) }
            ?: JOptionPane.showMessageDialog(dialog, "Select a recording first.", "Recordings", JOptionPane.INFORMATION_MESSAGE)
    }

    removeBtn.addActionListener {
        openMainWindowShowRecordingsDialogSelectedJob(table, model)
            ?.let { Recordings.remove(it.id) }
            ?: JOptionPane.showMessageDialog(dialog, "Select a recording first.", "Recordings", JOptionPane.INFORMATION_MESSAGE)
    }

    clearBtn.addActionListener { Recordings.clearFinished() }

    openFolderBtn.addActionListener {
        try {
            java.awt.Desktop.getDesktop().open(Recordings.outputDir)
        } catch (ex: Exception) {
            JOptionPane.showMessageDialog(dialog, Recordings.outputDir.absolutePath, "Recordings Folder", JOptionPane.INFORMATION_MESSAGE)
        }
    }

    refreshBtn.addActionListener { openMainWindowShowRecordingsDialogRebuild(table, model, fmt) }

    val listener: () -> Unit = { openMainWindowShowRecordingsDialogRebuild(table, model, fmt) }
    Recordings.addListener(listener)
    val refreshTimer = Timer(2000) { openMainWindowShowRecordingsDialogRebuild(table, model, fmt) }
    refreshTimer.start()
    dialog.addWindowListener(MainOpenMainWindowShowRecordingsDialogClosure6(listener, refreshTimer))

    dialog.layout = BorderLayout(8, 8)
    dialog.add(JScrollPane(table), BorderLayout.CENTER)
    val btnPanel = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 6))
    btnPanel.add(stopBtn); btnPanel.add(removeBtn); btnPanel.add(clearBtn)
    btnPanel.add(openFolderBtn); btnPanel.add(refreshBtn)
    dialog.add(btnPanel, BorderLayout.SOUTH)
    dialog.setSize(900, 400)
    dialog.setLocationRelativeTo(frame)
    openMainWindowShowRecordingsDialogRebuild(table, model, fmt)
    dialog.isVisible = true
}
// Maps a view row of the guide table to its model row, or -1 when no row is given.
internal fun openMainWindowShowGuideModelRow(table: JTable, viewRow: Int): Int =
    if (viewRow >= 0) table.convertRowIndexToModel(viewRow) else -1
