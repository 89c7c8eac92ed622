package com.example.kiikiistv

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextField
import javax.swing.SwingConstants
import kotlin.jvm.internal.Ref
import kotlin.math.max
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

private val BG_CARD = Color(28, 31, 40)

private val ACCENT = Color(99, 102, 241)

private val BORDER_COLOR = Color(45, 49, 60)

private fun playSeries(
    frame: JFrame,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    series: Channel
) {
    try {
        val info = XtreamClient.getSeriesInfo(series.id)
        val episode = showSeriesDialog(frame, info)
        if (episode != null) {
            val url = XtreamClient.streamUrl("series", episode.id, XtreamClient.creds ?: return, episode.containerExtension)
            currentUrl.element = url
            currentType.element = "series"
            currentEpisode.element = episode
            urlLabel.text = "Playing: $url"
            loadEpg(epgModel, series)
            refreshEpgButton.isEnabled = true
            if (mediaPlayerComponent != null) {
                mediaPlayerComponent.mediaPlayer().media().play(url)
            } else {
                JOptionPane.showMessageDialog(frame, "VLC not found. Install VLC to watch streams.", "VLC Required", JOptionPane.WARNING_MESSAGE)
            }
        }
    } catch (e: Exception) {
        JOptionPane.showMessageDialog(frame, "Failed to load series: ${e.message}", "Error", JOptionPane.ERROR_MESSAGE)
    }
}

private fun createCard(
    iconLabels: MutableMap<Channel, JLabel>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    currentMode: Ref.ObjectRef<String>,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    selectedChannel: Ref.ObjectRef<Channel?>,
    selectedCard: Ref.ObjectRef<JPanel?>,
    frame: JFrame,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    item: Channel
): JPanel {
    val card = JPanel(null).apply {
        preferredSize = Dimension(cardWidth.element, cardHeight.element)
        maximumSize = Dimension(cardWidth.element, cardHeight.element)
        minimumSize = Dimension(cardWidth.element, cardHeight.element)
        isOpaque = true
        background = BG_CARD
        foreground = Color.WHITE
        border = BorderFactory.createLineBorder(BORDER_COLOR)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }
    val iconLabel = JLabel("", null, SwingConstants.CENTER).apply {
        isOpaque = false
    }
    val nameLabel = JLabel("", SwingConstants.CENTER).apply {
        isOpaque = true
        foreground = card.foreground
        background = card.background
    }
    val badgeLabel = JLabel("", SwingConstants.CENTER).apply {
        foreground = Color.WHITE
        background = ACCENT
        isOpaque = true
        border = BorderFactory.createEmptyBorder(1, 4, 1, 4)
        font = font.deriveFont(Font.BOLD, 10f)
    }
    iconLabels.put(item, iconLabel)
    val img = iconCache.get(item) ?: missingIcon
    if (currentMode.element != "live" && currentMode.element != "favorites") {
        val iconH = max(cardHeight.element - 24, 1)
        iconLabel.setBounds(0, 0, cardWidth.element, iconH)
        nameLabel.setBounds(0, iconH, cardWidth.element, 24)
        nameLabel.setHorizontalAlignment(SwingConstants.CENTER)
        nameLabel.setVerticalAlignment(SwingConstants.CENTER)
        iconLabel.icon = fitIcon(img, cardWidth.element, iconH)
        nameLabel.text = "<html><center>${item.name}</center></html>"
        if ((currentMode.element == "vod" || currentMode.element == "series") && !item.rating.isNullOrBlank()) {
            badgeLabel.text = item.rating
            badgeLabel.isVisible = true
        } else {
            badgeLabel.isVisible = false
        }
    } else {
        val iconW = 80
        val iconH = 80
        iconLabel.setBounds(0, (cardHeight.element - iconH) / 2, iconW, iconH)
        nameLabel.setBounds(iconW, 0, cardWidth.element - iconW, cardHeight.element)
        nameLabel.setHorizontalAlignment(SwingConstants.LEFT)
        nameLabel.setVerticalAlignment(SwingConstants.CENTER)
        iconLabel.icon = fitIcon(img, iconW, iconH)
        nameLabel.text = item.name
        badgeLabel.isVisible = false
    }
    badgeLabel.setBounds(2, 2, 36, 16)
    card.add(iconLabel)
    card.add(nameLabel)
    card.add(badgeLabel)
    // Tooltip with HTML-escaped plot, year and rating
    val tooltip = listOfNotNull(
        item.plot?.takeIf { it.isNotBlank() }?.let {
            it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        } ?: "No description",
        item.year?.takeIf { it.isNotBlank() }?.let {
            "Year: " + it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        },
        item.rating?.takeIf { it.isNotBlank() }?.let {
            "Rating: " + it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        }
    ).let { parts ->
        if (parts.size == 1) "<html>${parts[0]}</html>" else "<html>${parts.joinToString("<br>")}</html>"
    }

    card.toolTipText = tooltip
    iconLabel.toolTipText = tooltip
    nameLabel.toolTipText = tooltip
    badgeLabel.toolTipText = tooltip
    val clickHandler = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            selectedChannel.element = item
            selectedCard.element?.border = BorderFactory.createLineBorder(BORDER_COLOR)
            card.border = BorderFactory.createLineBorder(ACCENT, 2)
            selectedCard.element = card
            if (item.type == "series") {
                playSeries(
                    frame,
                    currentUrl,
                    currentType,
                    currentEpisode,
                    urlLabel,
                    refreshEpgButton,
                    mediaPlayerComponent,
                    epgModel,
                    item
                )
            } else {
                playItem(
                    currentUrl,
                    currentType,
                    currentEpisode,
                    urlLabel,
                    refreshEpgButton,
                    mediaPlayerComponent,
                    frame,
                    epgModel,
                    item
                )
            }
        }

        override fun mouseEntered(e: MouseEvent?) {
            if (card !== selectedCard.element) {
                card.border = BorderFactory.createLineBorder(Color(90, 96, 115))
            }
        }

        override fun mouseExited(e: MouseEvent?) {
            if (card !== selectedCard.element) {
                card.border = BorderFactory.createLineBorder(BORDER_COLOR)
            }
        }

    }
    card.addMouseListener(clickHandler)
    iconLabel.addMouseListener(clickHandler)
    nameLabel.addMouseListener(clickHandler)
    badgeLabel.addMouseListener(clickHandler)
    return card
}

private fun refreshChannelCards(
    channelPanel: JPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: Ref.ObjectRef<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    currentMode: Ref.ObjectRef<String>,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    selectedChannel: Ref.ObjectRef<Channel?>,
    frame: JFrame,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    items: List<Channel>
) {
    channelPanel.removeAll()
    iconLabels.clear()
    selectedCard.element = null
    for (item in items) {
        channelPanel.add(
            createCard(
                iconLabels,
                iconCache,
                missingIcon,
                currentMode,
                cardHeight,
                cardWidth,
                selectedChannel,
                selectedCard,
                frame,
                currentUrl,
                currentType,
                currentEpisode,
                urlLabel,
                refreshEpgButton,
                mediaPlayerComponent,
                epgModel,
                item
            )
        )
    }
    channelPanel.revalidate()
    channelPanel.repaint()
}

private fun filter(
    searchField: JTextField,
    allItems: Ref.ObjectRef<List<Channel>>,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    frame: JFrame,
    channelPanel: JPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: Ref.ObjectRef<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    currentMode: Ref.ObjectRef<String>,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    selectedChannel: Ref.ObjectRef<Channel?>,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    iconLoader: Ref.ObjectRef<ExecutorService?>
) {
    val query = searchField.text.lowercase()
    val filtered = allItems.element.filter { it.name.lowercase().contains(query) }
    refreshChannelCards(
        channelPanel,
        iconLabels,
        selectedCard,
        iconCache,
        missingIcon,
        currentMode,
        cardHeight,
        cardWidth,
        selectedChannel,
        frame,
        currentUrl,
        currentType,
        currentEpisode,
        urlLabel,
        refreshEpgButton,
        mediaPlayerComponent,
        epgModel,
        filtered
    )
    loadIcons(iconLoader, iconCache, currentMode, cardWidth, cardHeight, iconLabels, filtered)
    channelScroll.revalidate()
    channelScroll.repaint()
    listSplit.revalidate()
    mainSplit.revalidate()
    frame.revalidate()
}
