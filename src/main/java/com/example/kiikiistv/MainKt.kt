package com.example.kiikiistv

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JToggleButton
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

// Accent color used for primary buttons
private val ACCENT = Color(99, 102, 241)

// === SERIES DIALOG ===
private fun showSeriesDialog(parent: JFrame, info: XtreamClient.SeriesInfo): XtreamClient.Episode? {
    val seasonModel = DefaultListModel<XtreamClient.Season>().apply {
        info.seasons.forEach { addElement(it) }
    }
    val seasonList: JList<XtreamClient.Season> = JList(seasonModel).apply {
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
                c.text = (value as? XtreamClient.Season)?.name ?: value?.toString()
                return c
            }
        }
    }

    val episodeModel = DefaultListModel<XtreamClient.Episode>()
    val episodeList: JList<XtreamClient.Episode> = JList(episodeModel).apply {
        cellRenderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
                c.text = (value as? XtreamClient.Episode)?.title ?: value?.toString()
                return c
            }
        }
    }

    var selectedSeason: XtreamClient.Season? = null
    // Episode highlighted in the list; only confirmed via "Play"
    var currentEpisode: XtreamClient.Episode? = null
    var selectedEpisode: XtreamClient.Episode? = null

    seasonList.addListSelectionListener { e ->
        if (!e.valueIsAdjusting) {
            selectedSeason = seasonList.selectedValue
            episodeModel.clear()
            currentEpisode = null
            selectedSeason?.let { season ->
                val eps = info.episodes[season.number.toString()] ?: emptyList()
                eps.forEach { episodeModel.addElement(it) }
            }
        }
    }

    episodeList.addListSelectionListener { e ->
        if (!e.valueIsAdjusting) {
            currentEpisode = episodeList.selectedValue
        }
    }

    val playButton = JButton("Play").apply {
        addActionListener {
            if (currentEpisode != null) {
                selectedEpisode = currentEpisode
                SwingUtilities.getWindowAncestor(it.source as? Component)?.dispose()
            } else {
                JOptionPane.showMessageDialog(parent, "Select an episode", "Error", JOptionPane.ERROR_MESSAGE)
            }
        }
    }
    val cancelButton = JButton("Cancel").apply {
        addActionListener {
            selectedEpisode = null
            SwingUtilities.getWindowAncestor(it.source as? Component)?.dispose()
        }
    }

    val dialog = JDialog(parent, "Select Episode", true).apply {
        size = Dimension(500, 600)
        setLocationRelativeTo(parent)
        layout = BorderLayout()

        val splitPane = JSplitPane(JSplitPane.VERTICAL_SPLIT).apply {
            topComponent = JScrollPane(seasonList)
            bottomComponent = JScrollPane(episodeList)
            dividerLocation = 200
        }
        add(splitPane, BorderLayout.CENTER)

        val buttonPanel = JPanel().apply {
            add(playButton)
            add(cancelButton)
        }
        add(buttonPanel, BorderLayout.SOUTH)
    }

    seasonList.selectedIndex = 0

    dialog.isVisible = true  // modal: returns only after the dialog is closed

    return selectedEpisode
}

// === STYLE HELPERS ===
// Rounded control button; primary ones use the accent color
private fun styleControlButton(b: JButton, primary: Boolean = false) {
    b.putClientProperty("JButton.buttonType", "roundRect")
    b.isFocusPainted = false
    if (primary) { b.background = ACCENT; b.foreground = Color.WHITE }
}

// Left-aligned navigation toggle button
private fun styleNavButton(b: JToggleButton) {
    b.alignmentX = Component.LEFT_ALIGNMENT
    b.maximumSize = Dimension(Int.MAX_VALUE, 42)
    b.horizontalAlignment = SwingConstants.LEFT
    b.isFocusPainted = false
    b.font = b.font.deriveFont(Font.PLAIN, 14f)
    b.border = BorderFactory.createEmptyBorder(0, 14, 0, 10)
    b.putClientProperty("JButton.buttonType", "roundRect")
    b.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
}

// Borderless, left-aligned sidebar button
private fun styleSideButton(b: JButton) {
    b.alignmentX = Component.LEFT_ALIGNMENT
    b.maximumSize = Dimension(Int.MAX_VALUE, 36)
    b.horizontalAlignment = SwingConstants.LEFT
    b.isFocusPainted = false
    b.border = BorderFactory.createEmptyBorder(0, 14, 0, 10)
    b.putClientProperty("JButton.buttonType", "borderless")
    b.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
}

// Scale an image to fit inside a box (preserves aspect ratio)
private fun fitIcon(img: Image, areaW: Int, areaH: Int): ImageIcon {
    val w = img.getWidth(null)
    val h = img.getHeight(null)
    if (w > 0 && h > 0) {
        val scale = minOf(areaW.toDouble() / w, areaH.toDouble() / h)
        val newW = (w * scale).toInt().coerceAtLeast(1)
        val newH = (h * scale).toInt().coerceAtLeast(1)
        return ImageIcon(img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH))
    }
    return ImageIcon(img)
}

// Downloads missing channel icons in the background and puts them on their labels
private fun loadIcons(
    prevExecutor: ExecutorService?, iconCache: ConcurrentHashMap<Channel, Image>,
    currentMode: () -> String, cardWidth: () -> Int, cardHeight: () -> Int,
    iconLabels: Map<Channel, JLabel>, items: List<Channel>
): ExecutorService {
    prevExecutor?.shutdownNow()
    val newExecutor = Executors.newFixedThreadPool(8)
    items.forEach { channel ->
        if (!channel.icon.isNullOrBlank() && !iconCache.containsKey(channel)) {
            newExecutor.submit {
                try {
                    val local = ImageIO.read(URL(channel.icon!!))
                    if (local != null) {
                        iconCache[channel] = local
                        // Poster modes fill the card (less 24px in height); other modes use an 80x80 box.
                        val (tw, th) = when (currentMode()) {
                            "series", "vod" -> Pair(cardWidth(), cardHeight() - 24)
                            "live", "favorites" -> Pair(80, 80)
                            else -> Pair(80, 80)
                        }
                        SwingUtilities.invokeLater {
                            iconLabels[channel]?.icon = fitIcon(local, tw, th)
                        }
                    }
                } catch (e: Exception) { /* ignore */ }
            }
        }
    }
    return newExecutor
}

// === EPG LOADER ===
private fun loadEpg(epgModel: DefaultListModel<String>, item: Channel) {
    epgModel.clear()
    thread {
        try {
            when (item.type) {
                "series" -> {
                    val info = XtreamClient.getSeriesInfo(item.id)
                    SwingUtilities.invokeLater {
                        epgModel.addElement(info.plot ?: "No description")
                        info.year?.let { epgModel.addElement("Year: $it") }
                        info.rating?.let { epgModel.addElement("Rating: $it") }
                        info.genre?.let { epgModel.addElement("Genre: $it") }
                        info.cast?.let { epgModel.addElement("Cast: $it") }
                    }
                }
                "vod" -> {
                    val info = XtreamClient.getVodInfo(item.id)
                    SwingUtilities.invokeLater {
                        epgModel.addElement(info.plot ?: "No description")
                        info.year?.let { epgModel.addElement("Year: $it") }
                        info.rating?.let { epgModel.addElement("Rating: $it") }
                        info.genre?.let { epgModel.addElement("Genre: $it") }
                        info.duration?.let { epgModel.addElement("Duration: $it") }
                        info.director?.let { epgModel.addElement("Director: $it") }
                        info.cast?.let { epgModel.addElement("Cast: $it") }
                    }
                }
                "live" -> {
                    val programs = XtreamClient.getShortEpg(item.id, 10)
                    SwingUtilities.invokeLater {
                        val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
                        programs.forEach { p ->
                            val start = timeFormat.format(Date(p.start * 1000))
                            val stop = timeFormat.format(Date(p.stop * 1000))
                            epgModel.addElement("$start - $stop: ${p.title}")
                        }
                    }
                }
            }
        } catch (_: Exception) { /* leave empty */ }
    }
}

// === PLAY FUNCTION ===
fun playItem(
    setUrl: (String) -> Unit,
    setType: (String) -> Unit,
    setEpisode: (XtreamClient.Episode?) -> Unit,
    urlLabel: JLabel,
    refreshEpg: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    mainFrame: JFrame,
    epgModel: DefaultListModel<String>,
    item: Channel
) {
    val creds = XtreamClient.creds ?: return
    val url = XtreamClient.streamUrl(item.type, item.id, creds, item.containerExtension)
    setUrl(url)
    setType(item.type)
    setEpisode(null)
    urlLabel.text = "Playing: $url"
    loadEpg(epgModel, item)
    refreshEpg.isEnabled = true
    if (mediaPlayerComponent != null) {
        mediaPlayerComponent.mediaPlayer().media().play(url)
    } else {
        JOptionPane.showMessageDialog(mainFrame, "VLC not found. Install VLC to watch streams.", "VLC Required", JOptionPane.WARNING_MESSAGE)
    }
}
