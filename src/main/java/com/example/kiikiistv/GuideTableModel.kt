/*
 * Guide table model that refuses all edits, so cells are read-only.
 */
package com.example.kiikiistv

import javax.swing.table.DefaultTableModel

class GuideTableModel : DefaultTableModel() {
    override fun isCellEditable(row: Int, column: Int): Boolean = false
}
