/*
 * Highlights guide program cells whose program is airing at nowSec, which is fixed when the
 * renderer is built. Selected cells and the first column keep the default look, and column n reads
 * slot n - 1 of the row's array in programGrid, keyed by the row index modelRow returns.
 */
package com.example.kiikiistv

import java.awt.Color
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/**
 * Renderer for program cells — highlights currently airing programs.
 */
class GuideCellRenderer(
    private val programGrid: ConcurrentHashMap<Int, Array<XtreamClient.EpgProgram?>>,
    private val nowSec: Long,
    private val table: JTable,
) : DefaultTableCellRenderer() {
    override fun getTableCellRendererComponent(
        t: JTable,
        v: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int,
    ): Component {
        val c = super.getTableCellRendererComponent(t, v, isSelected, hasFocus, row, column)
        if (!isSelected && column > 0) {
            val modelRow = modelRow(table, row)
            val slots = programGrid[modelRow]
            val prog = slots?.getOrNull(column - 1)
            // Stop is exclusive: start 100, stop 200 highlights at nowSec 100 but not at 200.
            c.background = if (prog != null && prog.start <= nowSec && prog.stop > nowSec) {
                Color(52, 68, 110)
            } else {
                t.background
            }
        }
        return c
    }
}
