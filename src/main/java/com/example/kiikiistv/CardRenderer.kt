/*
 * Renders each Channel in a JList as a card: one panel holds an icon label, a name label and a
 * rating-badge label, each placed by hand. The list's fixed cell size and currentMode pick one of
 * two layouts: a row with an 80-pixel icon left of the name, or a poster with the image above a
 * 24-pixel title strip. Images come from iconCache or missingIcon and are scaled by fitIcon.
 */
package com.example.kiikiistv

import java.awt.Color
import java.awt.Component
import java.awt.Image
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants
import kotlin.math.min

internal class CardRenderer(
    val iconCache: Map<Channel, Image>,
    val missingIcon: Image
) : ListCellRenderer<Channel> {

    private val iconLabel = JLabel("", null, SwingConstants.CENTER).apply { isOpaque = false }
    private val nameLabel = JLabel("", SwingConstants.CENTER).apply { isOpaque = true }
    private val badgeLabel = JLabel("", SwingConstants.CENTER).apply {
        foreground = Color.DARK_GRAY
        background = Color(0xFFD700)
        isOpaque = true
        border = BorderFactory.createEmptyBorder(1, 3, 1, 3)
        font = font.deriveFont(10f)
    }
    private val titleHeight = 24
    /**
     * Read on each render: "live" and "favorites" give the row layout, any other value gives the
     * poster layout, and only "vod" and "series" can show the rating badge.
     */
    var currentMode: String = "live"
    /**
     * The panel has no layout manager, so each child is placed only by the setBounds calls in
     * getListCellRendererComponent.
     */
    private val card = JPanel(null).apply { isOpaque = true }

    init {
        card.add(iconLabel)
        card.add(nameLabel)
        card.add(badgeLabel)
    }

    // Scales the image to fit the area while keeping its aspect ratio
    private fun fitIcon(img: Image, areaW: Int, areaH: Int): ImageIcon {
        val w = img.getWidth(null)
        val h = img.getHeight(null)
        // A non-positive size means the image's dimensions are not yet known, so it is wrapped
        // unscaled.
        if (w <= 0 || h <= 0) return ImageIcon(img)
        // The smaller ratio fits both sides: a 200x100 image in an 80x80 area gets scale 0.4 and
        // becomes 80x40.
        val scale = min(areaW.toDouble() / w, areaH.toDouble() / h)
        val newW = (w * scale).toInt().coerceAtLeast(1)
        val newH = (h * scale).toInt().coerceAtLeast(1)
        return ImageIcon(img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH))
    }

    override fun getListCellRendererComponent(
        list: JList<out Channel>, value: Channel, index: Int,
        isSelected: Boolean, cellHasFocus: Boolean
    ): Component {
        val w = list.fixedCellWidth
        val h = list.fixedCellHeight
        val img = iconCache[value] ?: missingIcon
        if (currentMode == "live" || currentMode == "favorites") {
            val iconW = 80
            val iconH = 80
            iconLabel.setBounds(0, (h - iconH) / 2, iconW, iconH)
            nameLabel.setBounds(iconW, 0, w - iconW, h)
            nameLabel.horizontalAlignment = SwingConstants.LEFT
            nameLabel.verticalAlignment = SwingConstants.CENTER
            iconLabel.icon = fitIcon(img, iconW, iconH)
            nameLabel.text = value.name
            badgeLabel.isVisible = false
        } else {
            // Keeps the image area at least one pixel high when the cell is no taller than the
            // title strip.
            val iconH = maxOf(h - titleHeight, 1)
            iconLabel.setBounds(0, 0, w, iconH)
            nameLabel.setBounds(0, iconH, w, titleHeight)
            nameLabel.horizontalAlignment = SwingConstants.CENTER
            nameLabel.verticalAlignment = SwingConstants.CENTER
            iconLabel.icon = fitIcon(img, w, iconH)
            // The HTML markup lets a long name wrap and stay centred within the strip.
            nameLabel.text = "<html><center>${value.name}</center></html>"
            if (currentMode == "vod" || currentMode == "series") {
                if (!value.rating.isNullOrBlank()) {
                    badgeLabel.text = value.rating
                    badgeLabel.isVisible = true
                } else {
                    badgeLabel.isVisible = false
                }
            } else {
                badgeLabel.isVisible = false
            }
        }
        badgeLabel.setBounds(2, 2, 36, 16)
        nameLabel.foreground = if (isSelected) list.selectionForeground else list.foreground
        nameLabel.background = if (isSelected) list.selectionBackground else list.background

        val bg = if (isSelected) list.selectionBackground else list.background
        val fg = if (isSelected) list.selectionForeground else list.foreground
        card.background = bg
        card.foreground = fg

        // The same panel is returned for every cell, so each branch resets the badge visibility
        // and the label alignments a previous cell may have changed.
        return card
    }
}
