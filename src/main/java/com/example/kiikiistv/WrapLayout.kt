/*
 * Computes a preferred size for a container whose visible children wrap onto new rows, using the
 * parent's width (or its own) as the limit, with row heights set by each row's tallest child.
 */
package com.example.kiikiistv

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Insets

// FlowLayout that wraps to multiple lines.
internal class WrapLayout(align: Int = FlowLayout.LEFT, hgap: Int = 10, vgap: Int = 10) : FlowLayout(align, hgap, vgap) {
    override fun preferredLayoutSize(target: Container): Dimension {
        synchronized(target.treeLock) {
            val insets = target.insets ?: Insets(0, 0, 0, 0)
            // Negative widths become 0, which turns off wrapping.
            val maxWidth = (target.parent?.width ?: target.width).let { if (it > 0) it else 0 }
            var x = insets.left
            var y = insets.top
            var rowHeight = 0
            var width = insets.left + insets.right
            for (i in 0 until target.componentCount) {
                val c = target.getComponent(i)
                if (!c.isVisible) continue
                val d = c.preferredSize
                // Example: maxWidth 100, no insets, x 70, child width 40 gives 110 > 100, so a new
                // row starts.
                if (maxWidth > 0 && x + d.width > maxWidth - insets.right) {
                    y += rowHeight
                    // The gap is added only once rows above have some height.
                    if (y > insets.top) y += vgap
                    rowHeight = 0
                    x = insets.left
                }
                x += d.width + hgap
                rowHeight = maxOf(rowHeight, d.height)
                // Without a width limit, all children stay on one row and width follows its right
                // edge, minus the trailing hgap.
                if (maxWidth <= 0) width = maxOf(width, x - hgap + insets.right)
            }
            y += rowHeight
            return Dimension(if (maxWidth > 0) maxWidth else width, y + insets.bottom)
        }
    }
}
