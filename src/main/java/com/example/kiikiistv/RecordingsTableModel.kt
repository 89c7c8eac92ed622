/*
 * Read-only table model built from the given column names, starting with zero rows.
 */
package com.example.kiikiistv

import javax.swing.table.DefaultTableModel

class RecordingsTableModel(columnNames: Array<String>) : DefaultTableModel(columnNames, 0) {
    override fun isCellEditable(row: Int, column: Int): Boolean = false
}
