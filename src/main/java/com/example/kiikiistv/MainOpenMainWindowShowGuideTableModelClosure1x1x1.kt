package com.example.kiikiistv

import javax.swing.table.DefaultTableModel

class MainOpenMainWindowShowGuideTableModelClosure1x1x1 : DefaultTableModel() {
    override fun isCellEditable(row: Int, column: Int): Boolean = false
}
