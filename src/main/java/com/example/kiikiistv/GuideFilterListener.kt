/*
 * Filters the guide's channel column as the user types, then asks for EPG data for the rows now
 * visible. Every kind of document change reruns applyFilter. It passes the shared maps, counters,
 * executor and slot settings unchanged to requestEpgForVisibleRows.
 */
package com.example.kiikiistv

import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.RowFilter
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.TableRowSorter

/**
 * Document listener for the filter field.
 * Applies a case-insensitive regex row filter and fetches EPG for visible rows.
 */
class GuideFilterListener(
    private val filterField: JTextField,
    private val sorter: TableRowSorter<GuideTableModel>,
    private val table: JTable,
    private val channels: List<Channel>,
    private val epgRequested: ConcurrentHashMap.KeySetView<Int, Boolean>,
    private val epgExecutor: ExecutorService,
    private val epgData: ConcurrentHashMap<Int, List<XtreamClient.EpgProgram>>,
    private val epgLoaded: AtomicInteger,
    private val epgStatusLabel: JLabel,
    private val slotCount: Int,
    private val programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    private val tableModel: GuideTableModel,
    private val slotTimes: AtomicReference<List<Long>>,
    private val slotMinutes: Int,
    private val timeFmt: SimpleDateFormat
) : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = applyFilter()
    override fun removeUpdate(e: DocumentEvent) = applyFilter()
    override fun changedUpdate(e: DocumentEvent) = applyFilter()

    fun applyFilter() {
        val q = filterField.text.trim()
        // A blank or all-space query clears the filter. Otherwise the text is quoted so characters
        // like . or * match literally, and (?i) makes it case-insensitive, matching anywhere in
        // column 0: typing news keeps BBC News. The filter is set before the EPG request so that
        // request sees the new visible rows.
        sorter.rowFilter = if (q.isEmpty()) null else
            RowFilter.regexFilter("(?i)" + Pattern.quote(q), 0)
        requestEpgForVisibleRows(
            table, channels, epgRequested, epgExecutor, epgData, epgLoaded, epgStatusLabel,
            slotCount, programGrid, tableModel, slotTimes, slotMinutes, timeFmt
        )
    }
}
