package com.example.kiikiistv

import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter
import kotlin.concurrent.thread
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

// Loads the live channel list in the background, then opens the TV guide dialog with a
// time-slotted programme grid, channel filter, navigation and recording actions.
private fun showGuide(
    frame: JFrame,
    currentUrl: AtomicReference<String?>,
    currentType: AtomicReference<String?>,
    currentEpisode: AtomicReference<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent,
    epgModel: DefaultListModel<String>,
    playlistId: String
) {
    val loading = JDialog(frame, "Loading guide...", false).apply {
        setSize(280, 80)
        setLocationRelativeTo(frame)
        add(JLabel("Loading channel lineup...", SwingConstants.CENTER))
        isVisible = true
    }
    thread(start = true) {
        try {
            val channels = XtreamClient.getItems("live")
            SwingUtilities.invokeLater {
                loading.dispose()
                if (channels.isEmpty()) {
                    JOptionPane.showMessageDialog(frame, "No live channels found.", "Guide", JOptionPane.INFORMATION_MESSAGE)
                    return@invokeLater
                }
                val slotMinutes = 30
                val slotCount = 12
                val nowSec = System.currentTimeMillis() / 1000
                val todayStart = nowSec / (slotMinutes * 60) * (slotMinutes * 60)
                val windowStartSec = AtomicReference<Long?>(todayStart)
                // Navigation is limited to 2 days back and 30 days ahead
                val minWindowSec = todayStart - 172800L
                val maxWindowSec = todayStart + 2592000L
                val slotTimes = AtomicReference<List<Long>?>(
                    List(slotCount) { windowStartSec.get()!! + it * slotMinutes * 60 }
                )
                val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
                val dayFmt = SimpleDateFormat("EEE h:mm a", Locale.getDefault())
                val dateFmt = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
                val dialog = JDialog(frame, "TV Guide", false)
                dialog.layout = BorderLayout(0, 6)
                val tableModel = MainOpenMainWindowShowGuideTableModelClosure1x1x1()
                tableModel.addColumn("Channel")
                slotTimes.get()!!.forEach {
                    tableModel.addColumn(timeFmt.format(Date(it * 1000)))
                }
                channels.forEach { ch ->
                    val row = arrayOfNulls<Any>(slotCount + 1)
                    row[0] = ch.name
                    tableModel.addRow(row)
                }
                val epgExecutor = Executors.newFixedThreadPool(6)
                val epgRequested = ConcurrentHashMap.newKeySet<String>()
                val epgData = ConcurrentHashMap<String, Any>()
                val programGrid = ConcurrentHashMap<String, Any>()
                val epgLoaded = AtomicInteger(0)
                val epgStatusLabel = JLabel("Guide data: loading...")
                val detailLabel = JLabel("Click a program, then choose an action below.", SwingConstants.LEFT).apply {
                    border = BorderFactory.createEmptyBorder(6, 10, 6, 10)
                }
                val table = JTable(tableModel)
                val sorter = TableRowSorter<TableModel>(tableModel)
                table.rowSorter = sorter
                table.apply {
                    autoResizeMode = JTable.AUTO_RESIZE_OFF
                    rowHeight = 48
                    setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                    cellSelectionEnabled = true
                    columnModel.getColumn(0).preferredWidth = 220
                    for (i in 1 until columnCount) {
                        columnModel.getColumn(i).preferredWidth = 200
                    }
                    setDefaultRenderer(Any::class.java, MainOpenMainWindowShowGuideClosure1x1x3x1(programGrid, nowSec, table))
                    selectionModel.addListSelectionListener { e ->
                        onChannelSelectionChanged(this, channels, programGrid, detailLabel, dayFmt, timeFmt, table, e)
                    }
                    addMouseListener(
                        MainOpenMainWindowShowGuideClosure1x1x3x3(
                            this, channels, dialog, table, currentUrl, currentType, currentEpisode, urlLabel,
                            refreshEpgButton, mediaPlayerComponent, frame, epgModel
                        )
                    )
                }
                val filterField = JTextField(24).apply {
                    putClientProperty("JTextField.placeholderText", "Filter channels...")
                }
                filterField.document.addDocumentListener(
                    MainOpenMainWindowShowGuideClosure1x1x4(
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
                    watchSelectedChannel(
                        table, channels, dialog, currentUrl, currentType, currentEpisode, urlLabel,
                        refreshEpgButton, mediaPlayerComponent, frame, epgModel, e
                    )
                }
                recProgramBtn.addActionListener { e ->
                    recordSelectedProgram(playlistId, dialog, dayFmt, timeFmt, table, channels, programGrid, e)
                }
                recNowBtn.addActionListener { e ->
                    recordChannelNow(table, channels, dialog, programGrid, playlistId, nowSec, e)
                }
                manageBtn.addActionListener { showRecordingsDialog(frame) }
                closeBtn.addActionListener { dialog.dispose() }
                val scrollPane = JScrollPane(table)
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
                val windowSecs = slotCount * slotMinutes * 60L
                earlierBtn.addActionListener {
                    if (windowStartSec.get()!! > minWindowSec) {
                        windowStartSec.set(windowStartSec.get()!! - windowSecs)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                nowBtn.addActionListener {
                    val t = System.currentTimeMillis() / 1000 / (slotMinutes * 60) * (slotMinutes * 60)
                    if (windowStartSec.get()!! != t) {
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
                    if (windowStartSec.get()!! < maxWindowSec) {
                        windowStartSec.set(windowStartSec.get()!! + windowSecs)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                prevDayBtn.addActionListener {
                    if (windowStartSec.get()!! - 86400L >= minWindowSec) {
                        windowStartSec.set(windowStartSec.get()!! - 86400L)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
                nextDayBtn.addActionListener {
                    if (windowStartSec.get()!! + 86400L <= maxWindowSec) {
                        windowStartSec.set(windowStartSec.get()!! + 86400L)
                        applyWindow(
                            slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                            minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                            timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                            epgStatusLabel
                        )
                    }
                }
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
                dialog.addWindowListener(MainOpenMainWindowShowGuideClosure1x1x16(epgExecutor))
                applyWindow(
                    slotTimes, slotCount, dateFmt, slotMinutes, dayLabel, earlierBtn, windowStartSec,
                    minWindowSec, prevDayBtn, laterBtn, maxWindowSec, nextDayBtn, tableModel, table,
                    timeFmt, epgData, programGrid, channels, epgRequested, epgExecutor, epgLoaded,
                    epgStatusLabel
                )
                dialog.isVisible = true
                requestEpgForVisibleRows(
                    table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel,
                    slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt
                )
                // Request again once the dialog has been laid out and rows are actually visible
                Timer(500) {
                    requestEpgForVisibleRows(
                        table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel,
                        slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt
                    )
                }.apply {
                    isRepeats = false
                    start()
                }
            }
        } catch (e: Exception) {
            SwingUtilities.invokeLater {
                loading.dispose()
                JOptionPane.showMessageDialog(frame, "Failed to load guide: ${e.message}", "Error", JOptionPane.ERROR_MESSAGE)
            }
        }
    }
}
