package com.example.kiikiistv

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.Scrollable
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.border.TitledBorder
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

// The main window lays out the player, channel list, navigation and controls and wires their actions.

private val ACCENT = Color(99, 102, 241)
private val BG_DARK = Color(15, 17, 22)
private val BG_PANEL = Color(22, 25, 32)
private val BORDER_COLOR = Color(45, 49, 60)

private fun openMainWindow() {
    // Make sure an active playlist exists and set its credentials.
    val active = Playlists.active()
    if (active == null) {
        // No active playlist — back to the login dialog.
        showLoginDialog()
        return
    }
    val playlistId = active.id

    XtreamClient.setCreds(
        XtreamClient.Creds(active.host, active.user, active.pass)
    )
    Recordings.init()

    val frame = JFrame("Kiikii TV")
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    frame.size = Dimension(1400, 860)
    frame.setLocationRelativeTo(null)
    frame.extendedState = frame.extendedState or Frame.MAXIMIZED_BOTH
    frame.background = BG_DARK

    // Point JNA at the first bundled VLC directory that contains libvlc.dll.
    val bundledVlcDir: File? =
        listOf(
            File("vlc"),
            File(System.getProperty("java.home")).parentFile?.let { File(it, "vlc") },
            System.getProperty("jpackage.app-path")?.let { File(it).parentFile?.let { p -> File(p, "vlc") } },
        ).filterNotNull().firstOrNull { File(it, "libvlc.dll").exists() }
    if (bundledVlcDir != null) {
        System.setProperty("jna.library.path", bundledVlcDir.absolutePath)
    }

    val hasVlc = NativeDiscovery().discover()
    val mediaPlayerComponent: EmbeddedMediaPlayerComponent? = if (hasVlc) EmbeddedMediaPlayerComponent() else null
    val playerPanel: JPanel = mediaPlayerComponent ?: JPanel()
    // Shared state, read and updated by the window's helper functions.
    val currentMode = AtomicReference<String?>("live")
    val allItems = AtomicReference<List<Channel>?>(emptyList())
    val currentUrl = AtomicReference<String?>()
    val currentType = AtomicReference<String?>()
    val iconCache = ConcurrentHashMap<String, Icon>()
    val missingIcon = BufferedImage(100, 80, BufferedImage.TYPE_INT_ARGB).apply {
        val g = createGraphics()
        g.color = Color.DARK_GRAY
        g.fillRect(0, 0, 100, 80)
        g.color = Color.WHITE
        g.drawString("No image", 18, 42)
        g.dispose()
    }
    val iconLoader = AtomicReference<SwingWorker<Void, Void>?>()
    val categoryModel = DefaultListModel<Channel>()
    val categoryList = JList<Channel>(categoryModel)
    val selectedChannel = AtomicReference<Channel?>()
    val currentEpisode = AtomicReference<Channel?>()
    val cardWidth = AtomicReference<Int?>(200)
    val cardHeight = AtomicReference<Int?>(100)
    val iconLabels = LinkedHashMap<Channel, JLabel>()

    val wrapLayout = WrapLayout(FlowLayout.LEFT, 14, 14)
    class ChannelPanel(wrap: WrapLayout) : JPanel(wrap), Scrollable {
        init {
            isOpaque = true
            background = BG_DARK
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        }
        override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
        override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 20
        override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 100
        override fun getScrollableTracksViewportWidth(): Boolean = true
        override fun getScrollableTracksViewportHeight(): Boolean = false
    }
    val channelPanel = ChannelPanel(wrapLayout)
    val channelScroll = JScrollPane(channelPanel)
    channelScroll.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    channelScroll.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    channelScroll.border = BorderFactory.createEmptyBorder()
    channelScroll.verticalScrollBar.unitIncrement = 16

    val urlLabel = JLabel("Select a channel")
    urlLabel.border = BorderFactory.createEmptyBorder(8, 10, 8, 10)
    urlLabel.foreground = Color(160, 165, 180)
    urlLabel.font = urlLabel.font.deriveFont(Font.PLAIN, 12f)

    val playPauseButton = JButton("Play")
    styleControlButton(playPauseButton, true)
    val stopButton = JButton("Stop")
    styleControlButton(stopButton)
    val rewindButton = JButton("<< 10s")
    styleControlButton(rewindButton)
    val forwardButton = JButton("10s >>")
    styleControlButton(forwardButton)
    val fullScreenToggle = JButton("Full Screen")
    styleControlButton(fullScreenToggle)
    val downloadButton = JButton("Download")
    styleControlButton(downloadButton)
    val recordButton = JButton("\u25CF Record")
    styleControlButton(recordButton)
    recordButton.foreground = Color(239, 68, 68)
    val scheduleButton = JButton("Schedule Rec")
    styleControlButton(scheduleButton)
    val recordingsButton = JButton("Recordings")
    styleControlButton(recordingsButton)
    val refreshEpgButton = JButton("Refresh EPG")
    styleControlButton(refreshEpgButton)
    refreshEpgButton.isEnabled = false

    val buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 6)).apply {
        isOpaque = false
        add(playPauseButton)
        add(stopButton)
        add(rewindButton)
        add(forwardButton)
        add(fullScreenToggle)
        add(downloadButton)
        add(recordButton)
        add(scheduleButton)
        add(recordingsButton)
        add(refreshEpgButton)
    }

    val epgModel = DefaultListModel<EpgItem>()
    val epgList = JList<EpgItem>(epgModel)
    epgList.selectionMode = ListSelectionModel.SINGLE_SELECTION

    val epgPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 8, 8, 8),
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(BORDER_COLOR), "Up Next", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color(160, 165, 180))
        )
        isOpaque = false
    }
    epgPanel.add(JScrollPane(epgList).apply { border = BorderFactory.createEmptyBorder() }, BorderLayout.CENTER)
    epgPanel.preferredSize = Dimension(400, 130)
    epgPanel.maximumSize = Dimension(Int.MAX_VALUE, 130)

    val controlsPanel = JPanel(BorderLayout()).apply {
        add(urlLabel, BorderLayout.NORTH)
        add(buttonPanel, BorderLayout.SOUTH)
    }

    val rightBottom = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(controlsPanel)
        add(epgPanel)
    }

    playerPanel.background = Color.BLACK
    val rightPanel = JPanel(BorderLayout()).apply {
        background = BG_DARK
        add(playerPanel, BorderLayout.CENTER)
        add(rightBottom, BorderLayout.SOUTH)
    }

    categoryList.background = BG_PANEL
    categoryList.border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
    categoryList.fixedCellHeight = 36
    categoryList.font = categoryList.font.deriveFont(14f)
    val categoryScroll = JScrollPane(categoryList).apply {
        border = BorderFactory.createEmptyBorder()
    }

    val listSplit = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, categoryScroll, channelScroll).apply {
        dividerLocation = 200
        resizeWeight = 0.0
        border = BorderFactory.createEmptyBorder()
    }

    val searchField = JTextField(15).apply {
        putClientProperty("JTextField.placeholderText", "Search channels, movies, series...")
        preferredSize = Dimension(preferredSize.width, 34)
    }

    val addFavButton = JButton("+ Favorite")
    styleControlButton(addFavButton)
    val removeFavButton = JButton("- Favorite")
    styleControlButton(removeFavButton)

    val leftTop = JPanel(BorderLayout(10, 0)).apply {
        background = BG_DARK
        border = BorderFactory.createEmptyBorder(10, 12, 10, 12)
        add(searchField, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            isOpaque = false
            add(addFavButton)
            add(removeFavButton)
        }, BorderLayout.EAST)
    }

    val leftPanel = JPanel(BorderLayout()).apply {
        background = BG_DARK
        add(leftTop, BorderLayout.NORTH)
        add(listSplit, BorderLayout.CENTER)
    }

    val mainSplit = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel).apply {
        dividerLocation = 640
        resizeWeight = 1.0
        border = BorderFactory.createEmptyBorder()
    }

    val liveButton = JToggleButton("  Live TV")
    styleNavButton(liveButton)
    val moviesButton = JToggleButton("  Movies")
    styleNavButton(moviesButton)
    val seriesButton = JToggleButton("  Series")
    styleNavButton(seriesButton)
    val favoritesButton = JToggleButton("  Favorites")
    styleNavButton(favoritesButton)
    val guideButton = JButton("  TV Guide")
    styleSideButton(guideButton)
    val recordSideButton = JButton("  \u25CF Record")
    styleSideButton(recordSideButton)
    recordSideButton.foreground = Color(239, 68, 68)
    val scheduleSideButton = JButton("  Schedule Rec")
    styleSideButton(scheduleSideButton)
    val recordingsSideButton = JButton("  Recordings")
    styleSideButton(recordingsSideButton)
    val fullScreenButton = JButton("  Full Screen")
    styleSideButton(fullScreenButton)
    val exitFullScreenButton = JButton("Exit Full Screen")
    styleControlButton(exitFullScreenButton)
    val exitPanel = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        isOpaque = false
        add(exitFullScreenButton)
        isVisible = false
    }

    val refreshButton = JButton("  Refresh")
    styleSideButton(refreshButton)

    ButtonGroup().apply {
        add(liveButton)
        add(moviesButton)
        add(seriesButton)
        add(favoritesButton)
    }
    liveButton.isSelected = true

    val toolBar = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = BG_PANEL
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR),
            BorderFactory.createEmptyBorder(18, 10, 14, 10)
        )
        preferredSize = Dimension(190, 0)
    }
    val title = JLabel("KIIKII TV").apply {
        font = font.deriveFont(Font.BOLD, 22f)
        foreground = ACCENT
        alignmentX = Component.LEFT_ALIGNMENT
        border = BorderFactory.createEmptyBorder(0, 12, 22, 0)
    }
    toolBar.add(title)
    toolBar.add(liveButton)
    toolBar.add(Box.createVerticalStrut(6))
    toolBar.add(moviesButton)
    toolBar.add(Box.createVerticalStrut(6))
    toolBar.add(seriesButton)
    toolBar.add(Box.createVerticalStrut(6))
    toolBar.add(favoritesButton)
    toolBar.add(Box.createVerticalStrut(6))
    toolBar.add(Box.createVerticalGlue())
    toolBar.add(guideButton)
    toolBar.add(Box.createVerticalStrut(4))
    toolBar.add(recordSideButton)
    toolBar.add(Box.createVerticalStrut(4))
    toolBar.add(scheduleSideButton)
    toolBar.add(Box.createVerticalStrut(4))
    toolBar.add(recordingsSideButton)
    toolBar.add(Box.createVerticalStrut(4))
    toolBar.add(refreshButton)
    toolBar.add(Box.createVerticalStrut(4))
    toolBar.add(fullScreenButton)

    frame.add(toolBar, BorderLayout.WEST)
    frame.add(mainSplit, BorderLayout.CENTER)

    mediaPlayerComponent?.mediaPlayer()?.fullScreen()?.strategy(
        MainOpenMainWindowClosure3(
            frame, toolBar, urlLabel, rightBottom, rightPanel, exitPanel, mainSplit, fullScreenToggle, exitFullScreenButton
        )
    )

    mediaPlayerComponent?.mediaPlayer()?.events()?.addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
        override fun playing(mediaPlayer: MediaPlayer) {
            SwingUtilities.invokeLater { playPauseButton.text = "Pause" }
        }
        override fun paused(mediaPlayer: MediaPlayer) {
            SwingUtilities.invokeLater { playPauseButton.text = "Play" }
        }
        override fun stopped(mediaPlayer: MediaPlayer) {
            SwingUtilities.invokeLater { playPauseButton.text = "Play" }
        }
        override fun finished(mediaPlayer: MediaPlayer) {
            SwingUtilities.invokeLater { playPauseButton.text = "Play" }
        }
    })

    frame.isVisible = true

    val selectedCard = AtomicReference<JPanel?>()

    playerPanel.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            if (e?.clickCount == 2) toggleFullScreen(mediaPlayerComponent, frame)
        }
    })

    liveButton.addActionListener {
        currentMode.set("live")
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
        showGuide(frame, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, playlistId)
    }
    moviesButton.addActionListener {
        currentMode.set("vod")
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
    }
    seriesButton.addActionListener {
        currentMode.set("series")
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
    }
    favoritesButton.addActionListener {
        currentMode.set("favorites")
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
    }
    guideButton.addActionListener { showGuide(frame, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, playlistId) }
    fullScreenButton.addActionListener { toggleFullScreen(mediaPlayerComponent, frame) }
    refreshButton.addActionListener {
        refreshCurrent(currentMode, categoryList, categoryModel, allItems, urlLabel, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
    }

    playPauseButton.addActionListener { mediaPlayerComponent?.let { if (it.mediaPlayer().status().isPlaying) it.mediaPlayer().controls().pause() else it.mediaPlayer().controls().play() } }
    stopButton.addActionListener { mediaPlayerComponent?.mediaPlayer()?.controls()?.stop() }
    rewindButton.addActionListener { mediaPlayerComponent?.mediaPlayer()?.controls()?.skipTime(-10_000L) }
    forwardButton.addActionListener { mediaPlayerComponent?.mediaPlayer()?.controls()?.skipTime(10_000L) }
    fullScreenToggle.addActionListener { toggleFullScreen(mediaPlayerComponent, frame) }
    exitFullScreenButton.addActionListener { toggleFullScreen(mediaPlayerComponent, frame) }
    downloadButton.addActionListener { downloadCurrent(currentUrl, frame, currentType) }
    recordButton.addActionListener { recordSelected(selectedChannel, frame, playlistId) }
    scheduleButton.addActionListener { showScheduleDialog(selectedChannel, frame, playlistId) }
    recordingsButton.addActionListener { showRecordingsDialog(frame) }
    recordSideButton.addActionListener { recordSelected(selectedChannel, frame, playlistId) }
    scheduleSideButton.addActionListener { showScheduleDialog(selectedChannel, frame, playlistId) }
    recordingsSideButton.addActionListener { showRecordingsDialog(frame) }
    refreshEpgButton.addActionListener { selectedChannel.get()?.let { loadEpg(epgModel, it) } }
    addFavButton.addActionListener { addFavoriteAction(selectedChannel, playlistId, frame, it) }
    removeFavButton.addActionListener { removeFavoriteAction(selectedChannel, playlistId, currentMode, frame, allItems, categoryModel, urlLabel, searchField, channelScroll, listSplit, mainSplit, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, it) }

    searchField.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent?) { filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader) }
        override fun removeUpdate(e: DocumentEvent?) { filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader) }
        override fun changedUpdate(e: DocumentEvent?) { filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader) }
    })

    frame.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "toggleFullScreen")
    frame.rootPane.actionMap.put("toggleFullScreen", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) { toggleFullScreen(mediaPlayerComponent, frame) }
    })
    frame.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "exitFullScreen")
    frame.rootPane.actionMap.put("exitFullScreen", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            mediaPlayerComponent?.mediaPlayer()?.fullScreen()?.let { if (it.isFullScreen) it.set(false) }
        }
    })

    applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
    loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)

    categoryList.addListSelectionListener {
        if (!it.valueIsAdjusting) {
            val category = categoryList.selectedValue ?: return@addListSelectionListener
            allItems.set(emptyList())
            SwingUtilities.invokeLater { selectCategoryChannel(allItems, currentMode, category, frame, searchField, channelScroll, listSplit, mainSplit, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader) }
        }
    }
}
