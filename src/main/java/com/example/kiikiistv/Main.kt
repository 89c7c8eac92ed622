/*
 * Builds and runs a Swing desktop client that logs into a playlist server through XtreamClient,
 * browses live channels, movies, series and favorites as a grid of cards, plays them in an
 * embedded VLC player, and downloads or records streams. main applies the FlatLaf theme and then
 * either asks for credentials or opens the window. openMainWindow creates every component and
 * keeps the shared state in local Ref boxes and maps, which it passes explicitly to the top-level
 * helpers. Browsing runs from a mode button through applyModeSettings and loadCategories to a
 * category selection, then through loadItemsForChannel and filter to refreshChannelCards, which
 * builds each card with createCard. Server calls run on background threads and hand their results
 * back with SwingUtilities.invokeLater; loadCategories and loadItemsForChannel drop any result
 * whose mode or category is no longer selected.
 */
package com.example.kiikiistv

import com.formdev.flatlaf.FlatDarkLaf
import java.awt.Color
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.UIManager
import java.awt.BorderLayout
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
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.Scrollable
import javax.swing.ScrollPaneConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.border.TitledBorder
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent
import java.awt.Cursor
import java.awt.Image
import java.util.concurrent.ExecutorService
import javax.swing.SwingConstants
import kotlin.jvm.internal.Ref
import kotlin.math.max
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.swing.JDialog
import javax.swing.JTable
import javax.swing.Timer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.swing.JFileChooser
import javax.swing.JProgressBar
import kotlin.concurrent.thread
import javax.swing.JTabbedPane

/**
 * Shared dark palette: ACCENT marks selection, badges and the title, the BG_ shades run from the
 * window fill to the card fill, and BORDER_COLOR outlines cards, panels, scroll thumbs and table
 * grids.
 */
private val ACCENT = Color(99, 102, 241)
private val BG_DARK = Color(15, 17, 22)
private val BG_PANEL = Color(22, 25, 32)
private val BG_CARD = Color(28, 31, 40)
private val BORDER_COLOR = Color(45, 49, 60)

fun main() {
    // FlatDarkLaf.setup installs the look and feel before any component exists. The UIManager keys
    // below are set inside invokeLater but before showLoginDialog or openMainWindow creates
    // components, because Swing components read these defaults when they are built.
    FlatDarkLaf.setup()
    SwingUtilities.invokeLater {
        UIManager.put("Component.focusWidth", 1)
        UIManager.put("Component.arc", 12)
        UIManager.put("Button.arc", 12)
        UIManager.put("TextComponent.arc", 10)
        // A thumb arc far larger than the 10 px bar width rounds both ends of the scroll thumb
        // fully.
        UIManager.put("ScrollBar.thumbArc", 999)
        UIManager.put("ScrollBar.width", 10)
        UIManager.put("ScrollBar.track", BG_DARK)
        UIManager.put("ScrollBar.thumb", BORDER_COLOR)
        UIManager.put("SplitPane.dividerSize", 4)
        UIManager.put("SplitPaneDivider.gripDotCount", 0)
        UIManager.put("ToggleButton.selectedBackground", ACCENT)
        UIManager.put("ToggleButton.selectedForeground", Color.WHITE)
        UIManager.put("List.selectionBackground", Color(45, 49, 70))
        UIManager.put("Table.selectionBackground", Color(45, 49, 70))
        UIManager.put("Table.gridColor", BORDER_COLOR)
        UIManager.put("TableHeader.background", BG_PANEL)
        UIManager.put("Separator.foreground", BORDER_COLOR)
        UIManager.put("ToolTip.background", BG_PANEL)
        UIManager.put("ToolTip.foreground", Color.WHITE)
        // Show login dialog if no playlist is active
        if (Playlists.active() == null) {
            showLoginDialog()
        } else {
            openMainWindow()
        }
    }
}

/**
 * Collects host, user name and password in a modal OK/Cancel dialog, stores them as a playlist,
 * marks it active and opens the main window. openMainWindow calls back here when no playlist is
 * active.
 */
private fun showLoginDialog() {
    // Create login panel
    val hostField = JTextField(30)
    val userField = JTextField(15)
    val passField = JPasswordField(15)

    val panel = JPanel()
    panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
    panel.add(JLabel("Host (e.g. http://example.com:8080)"))
    panel.add(hostField)
    panel.add(Box.createVerticalStrut(5))
    panel.add(JLabel("Username"))
    panel.add(userField)
    panel.add(Box.createVerticalStrut(5))
    panel.add(JLabel("Password"))
    panel.add(passField)

    // showConfirmDialog blocks until the user closes it; the null parent centers it on the screen
    // because no frame exists yet.
    val result = JOptionPane.showConfirmDialog(
        null, panel, "Kiikii TV - Login",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
    )

    // Cancel, closing the dialog and Escape all give a result other than OK_OPTION and end the
    // process.
    if (result != JOptionPane.OK_OPTION) System.exit(0)

    val host = hostField.text.trim()
    val user = userField.text.trim()
    // The password is trimmed like the other fields, so a password made only of spaces counts as
    // empty.
    val pass = String(passField.password).trim()

    // An empty field ends the process after the message instead of asking again.
    if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) {
        JOptionPane.showMessageDialog(null, "All fields are required", "Error", JOptionPane.ERROR_MESSAGE)
        System.exit(0)
    }

    // Save playlist and make it active
    val id = "$host|$user"
    // The id joins host and user with a bar, so the same host and user always produce the same id;
    // for user "u" and host "h" the id is "h|u" and the display name is "u@h".
    val playlist = Playlist(id, "$user@$host", host, user, pass)
    Playlists.add(playlist)
    // setActive runs after add, so the Playlists.active() call in openMainWindow sees this
    // playlist; if it returned null there, the login dialog would open again.
    Playlists.setActive(id)

    openMainWindow()
}

/**
 * Card grid container. Tracking the viewport width makes the scroll pane size it to the visible
 * width, so WrapLayout wraps the cards into rows. Not tracking the height lets it grow taller than
 * the viewport and scroll vertically.
 */
private class ChannelPanel(wrap: WrapLayout) : JPanel(wrap), Scrollable {
    init {
        isOpaque = true
        background = BG_DARK
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
    }
    /**
     * The preferred viewport size is the panel's preferred size, which grows with the number of
     * card rows WrapLayout lays out.
     */
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    /**
     * 20 px per arrow step and 100 px per page step, the same in both orientations.
     */
    override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 20
    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 100
    override fun getScrollableTracksViewportWidth(): Boolean = true
    override fun getScrollableTracksViewportHeight(): Boolean = false
}

// The main window lays out the player, channel list, navigation and controls and wires their actions.
private fun openMainWindow() {
    // Make sure an active playlist exists and set its credentials.
    val active = Playlists.active()
    if (active == null) {
        // No active playlist — back to the login dialog.
        showLoginDialog()
        return
    }
    // Captured once; favorites, recording and scheduling below all key their data by this id.
    val playlistId = active.id

    // The credentials are assigned before the first category request at the end of this function;
    // playSeries returns without effect if XtreamClient.creds is null.
    XtreamClient.creds =
        XtreamClient.Creds(active.host, active.user, active.pass)
    Recordings.init()

    val frame = JFrame("Kiikii TV")
    // EXIT_ON_CLOSE calls System.exit, which ends the process even while download threads started
    // with thread {} are still running.
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    // The 1400x860 centered size gives the bounds of the restored window. OR-ing MAXIMIZED_BOTH
    // keeps the other state bits and opens the frame maximized.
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
    // jna.library.path has to be set before NativeDiscovery runs on the next line. When no
    // candidate directory holds libvlc.dll, the property is left untouched.
    if (bundledVlcDir != null) {
        System.setProperty("jna.library.path", bundledVlcDir.absolutePath)
    }

    // When discovery fails, mediaPlayerComponent stays null and a plain JPanel takes the player's
    // place. Every player call below goes through ?. or a null check, so the transport buttons do
    // nothing, and full screen and playSeries show a "VLC not found" message.
    val hasVlc = NativeDiscovery().discover()
    val mediaPlayerComponent: EmbeddedMediaPlayerComponent? = if (hasVlc) EmbeddedMediaPlayerComponent() else null
    val playerPanel: JPanel = mediaPlayerComponent ?: JPanel()
    // Shared state, read and updated by the window's helper functions.
    val currentMode = Ref.ObjectRef<String>().apply { element = "live" }
    // Unfiltered items of the current category; filter derives the visible cards from it on every
    // search change.
    val allItems = Ref.ObjectRef<List<Channel>>().apply { element = emptyList() }
    // currentUrl and currentType hold null until something plays; downloadCurrent treats a null
    // URL as "No video is playing".
    val currentUrl = Ref.ObjectRef<String>()
    val currentType = Ref.ObjectRef<String>()
    // Keyed by Channel. createCard falls back to missingIcon for any item that is not cached, and
    // applyModeSettings empties the cache on every mode switch.
    val iconCache = ConcurrentHashMap<Channel, Image>()
    // A 100x80 dark gray placeholder with a "No image" caption, drawn once and shared by all
    // cards.
    val missingIcon = BufferedImage(100, 80, BufferedImage.TYPE_INT_ARGB).apply {
        val g = createGraphics()
        g.color = Color.DARK_GRAY
        g.fillRect(0, 0, 100, 80)
        g.color = Color.WHITE
        g.drawString("No image", 18, 42)
        g.dispose()
    }
    // Holds the executor returned by the latest loadIcons call; filter passes the previous value
    // back in when it starts a new batch.
    val iconLoader = Ref.ObjectRef<ExecutorService?>()
    val categoryModel = DefaultListModel<Channel>()
    val categoryList = JList<Channel>(categoryModel)
    // The item last clicked. The record, schedule, favorite and refresh-EPG actions act on it, and
    // rebuilding the card grid does not reset it.
    val selectedChannel = Ref.ObjectRef<Channel?>()
    val currentEpisode = Ref.ObjectRef<XtreamClient.Episode?>()
    // 200x100 is the live and favorites size; applyModeSettings overwrites both values on every
    // mode change.
    val cardWidth = Ref.IntRef().apply { element = 200 }
    val cardHeight = Ref.IntRef().apply { element = 100 }
    // Insertion-ordered map from each item to the icon label inside its card. It is rebuilt with
    // the grid and handed to loadIcons so that a loaded image lands on the right label.
    val iconLabels = LinkedHashMap<Channel, JLabel>()

    // Left-aligned rows with 14 px horizontal and vertical gaps between cards.
    val wrapLayout = WrapLayout(FlowLayout.LEFT, 14, 14)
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
    // Starts disabled; playSeries enables it after playing an episode and loading its EPG.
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

    val epgModel = DefaultListModel<String>()
    val epgList = JList<String>(epgModel)
    epgList.selectionMode = ListSelectionModel.SINGLE_SELECTION

    val epgPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 8, 8, 8),
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(BORDER_COLOR), "Up Next", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color(160, 165, 180))
        )
        isOpaque = false
    }
    epgPanel.add(JScrollPane(epgList).apply { border = BorderFactory.createEmptyBorder() }, BorderLayout.CENTER)
    // A preferred and maximum height of 130 px keeps the "Up Next" list from growing in the
    // vertical BoxLayout, while the unlimited maximum width lets it stretch sideways.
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

    // Black shows behind the video, or fills the placeholder panel when VLC is missing.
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

    // Categories sit on the left and the card grid on the right. The zero resize weight lasts only
    // until applyModeSettings runs before the first load and sets it to 1.0.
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

    // A resize weight of 1.0 gives all extra width from window resizing to the left browsing side,
    // so the player side keeps its current width.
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
        // Hidden at start; the panel and its button are handed to the full-screen strategy below.
        isVisible = false
    }

    val refreshButton = JButton("  Refresh")
    styleSideButton(refreshButton)

    // The ButtonGroup keeps exactly one of the four mode toggles selected at a time.
    ButtonGroup().apply {
        add(liveButton)
        add(moviesButton)
        add(seriesButton)
        add(favoritesButton)
    }
    // Matches the initial "live" value of currentMode; no action listener is attached yet, so no
    // load is triggered here.
    liveButton.isSelected = true

    val toolBar = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = BG_PANEL
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR),
            BorderFactory.createEmptyBorder(18, 10, 14, 10)
        )
        // Width 190 with height 0 lets BorderLayout.WEST stretch the bar to the full frame height.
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
    // The glue pushes every button added after it to the bottom of the bar.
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

    // Installs a full-screen strategy built from the frame and the panels around the video. F11,
    // double-click and both full-screen buttons all go through fullScreen().toggle() and so
    // through this strategy.
    mediaPlayerComponent?.mediaPlayer()?.fullScreen()?.strategy(
        PlayerFullScreenStrategy(
            frame, toolBar, urlLabel, rightBottom, rightPanel, exitPanel, mainSplit, fullScreenToggle, exitFullScreenButton
        )
    )

    // vlcj reports these events on its own native thread, so the label changes go through
    // invokeLater onto the EDT: playing shows "Pause", and paused, stopped and finished show
    // "Play".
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

    // The frame appears before the handlers are attached and before the first load, so it opens
    // with empty lists while the categories load.
    frame.isVisible = true

    // The card currently outlined in ACCENT; refreshChannelCards sets it back to null whenever the
    // grid is rebuilt.
    val selectedCard = Ref.ObjectRef<JPanel?>()

    (mediaPlayerComponent?.videoSurfaceComponent() ?: playerPanel).addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            // A double-click on the video surface, or on the placeholder panel without VLC,
            // toggles full screen; single clicks are ignored.
            if (e?.clickCount == 2) toggleFullScreen(mediaPlayerComponent, frame)
        }
    })

    // Each mode button sets the mode first, because applyModeSettings and loadCategories both read
    // it; Live TV also opens the guide after starting the category load.
    liveButton.addActionListener {
        currentMode.element = "live"
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
        showGuide(frame, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, playlistId)
    }
    moviesButton.addActionListener {
        currentMode.element = "vod"
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
    }
    seriesButton.addActionListener {
        currentMode.element = "series"
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
    }
    favoritesButton.addActionListener {
        currentMode.element = "favorites"
        applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
        loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)
    }
    guideButton.addActionListener { showGuide(frame, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, playlistId) }
    fullScreenButton.addActionListener { toggleFullScreen(mediaPlayerComponent, frame) }
    // Reloads the categories of the current mode and reselects the category that was selected
    // before, once the new list arrives.
    refreshButton.addActionListener {
        refreshCurrent(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId, categoryList)
    }

    // One button does both jobs: it pauses when the player reports that it is playing and
    // otherwise calls play on the current media.
    playPauseButton.addActionListener { mediaPlayerComponent?.let { if (it.mediaPlayer().status().isPlaying) it.mediaPlayer().controls().pause() else it.mediaPlayer().controls().play() } }
    stopButton.addActionListener { mediaPlayerComponent?.mediaPlayer()?.controls()?.stop() }
    // skipTime takes milliseconds, so -10_000 and 10_000 move ten seconds back or forward.
    rewindButton.addActionListener { mediaPlayerComponent?.mediaPlayer()?.controls()?.skipTime(-10_000L) }
    forwardButton.addActionListener { mediaPlayerComponent?.mediaPlayer()?.controls()?.skipTime(10_000L) }
    fullScreenToggle.addActionListener { toggleFullScreen(mediaPlayerComponent, frame) }
    exitFullScreenButton.addActionListener { toggleFullScreen(mediaPlayerComponent, frame) }
    // The Ref elements are read at click time, so the download uses the URL and type of whatever
    // played last.
    downloadButton.addActionListener { downloadCurrent(currentUrl.element, frame, currentType.element) }
    // recordSelected receives the channel as it is at click time, while showScheduleDialog
    // receives the Ref and reads it itself.
    recordButton.addActionListener { recordSelected(selectedChannel.element, frame, playlistId) }
    scheduleButton.addActionListener { showScheduleDialog(selectedChannel, frame, playlistId) }
    recordingsButton.addActionListener { showRecordingsDialog(frame) }
    recordSideButton.addActionListener { recordSelected(selectedChannel.element, frame, playlistId) }
    scheduleSideButton.addActionListener { showScheduleDialog(selectedChannel, frame, playlistId) }
    recordingsSideButton.addActionListener { showRecordingsDialog(frame) }
    // Does nothing until a card has been clicked.
    refreshEpgButton.addActionListener { selectedChannel.element?.let { loadEpg(epgModel, it) } }
    addFavButton.addActionListener { addToFavorites(selectedChannel, playlistId, frame, it) }
    removeFavButton.addActionListener { removeFromFavorites(selectedChannel, playlistId, currentMode, frame, allItems, categoryModel, urlLabel, searchField, channelScroll, listSplit, mainSplit, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, it) }

    // Every insertion, removal or attribute change in the search text rebuilds the whole card grid
    // from allItems and starts a new icon batch.
    searchField.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent?) { filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader) }
        override fun removeUpdate(e: DocumentEvent?) { filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader) }
        override fun changedUpdate(e: DocumentEvent?) { filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader) }
    })

    // WHEN_IN_FOCUSED_WINDOW bindings on the root pane fire whichever child currently has focus.
    frame.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "toggleFullScreen")
    frame.rootPane.actionMap.put("toggleFullScreen", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) { toggleFullScreen(mediaPlayerComponent, frame) }
    })
    // Escape only leaves full screen and does nothing outside it, whereas F11 toggles in both
    // directions.
    frame.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "exitFullScreen")
    frame.rootPane.actionMap.put("exitFullScreen", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            mediaPlayerComponent?.mediaPlayer()?.fullScreen()?.let { if (it.isFullScreen) it.set(false) }
        }
    })

    // The initial load for the "live" mode runs after every button handler is attached.
    applyModeSettings(currentMode, cardWidth, cardHeight, categoryList, listSplit, mainSplit, iconCache)
    loadCategories(categoryModel, allItems, urlLabel, currentMode, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, playlistId)

    // Attached after the initial load has started; the categories arrive asynchronously, so the
    // first selection comes from the user or from a refresh reselect.
    categoryList.addListSelectionListener {
        // Skips the intermediate events fired while a mouse drag is still changing the selection.
        if (!it.valueIsAdjusting) {
            // Clearing categoryModel during a reload also fires this listener with no selection;
            // the null check ends those events here.
            val category = categoryList.selectedValue ?: return@addListSelectionListener
            // Empties the item list at once, so a search typed before the new items arrive has no
            // items from the old category to filter.
            allItems.element = emptyList()
            // invokeLater lets the selection event finish first; loadItemsForChannel then starts
            // the network request on its own thread.
            SwingUtilities.invokeLater { loadItemsForChannel(allItems, currentMode, category, frame, searchField, channelScroll, listSplit, mainSplit, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, categoryList) }
        }
    }
}

/**
 * Fetches the series info, lets the user pick an episode in showSeriesDialog and plays it. A null
 * episode, as from a cancelled dialog, leaves the current playback and state untouched. The info
 * request runs on the calling thread, which is the EDT when the call comes from a card click. Any
 * exception from the request, the dialog or the player ends in a single error message.
 */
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
            // The URL is built from the episode id and its container extension; without
            // credentials the function returns before changing any state.
            val url = XtreamClient.streamUrl("series", episode.id, XtreamClient.creds ?: return, episode.containerExtension)
            currentUrl.element = url
            currentType.element = "series"
            currentEpisode.element = episode
            urlLabel.text = "Playing: $url"
            // The EPG is loaded for the series item, not for the chosen episode.
            loadEpg(epgModel, series)
            refreshEpgButton.isEnabled = true
            // The URL, type and label are set before the VLC check, so without VLC the episode
            // cannot be watched but downloadCurrent still has its URL.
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

/**
 * Builds one fixed-size card for an item with absolutely positioned children, registers its icon
 * label in iconLabels for later image loading, and attaches a mouse handler that selects,
 * highlights and plays the item. The layout depends on currentMode and the card size on cardWidth
 * and cardHeight, so applyModeSettings has to run before cards are built.
 */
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
    // With a null layout every child is placed by setBounds below; equal minimum, preferred and
    // maximum sizes keep WrapLayout from stretching the card.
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
    // Registering the label lets loadIcons swap in the real image later; an item equal to an
    // earlier one replaces that entry.
    iconLabels.put(item, iconLabel)
    val img = iconCache.get(item) ?: missingIcon
    // The vod and series poster layout. For a 150x220 card, iconH = 196, so the poster fills
    // 150x196 and the name strip sits at y = 196 with a height of 24; max(..., 1) keeps the icon
    // height positive if a card is ever 24 px tall or less.
    if (currentMode.element != "live" && currentMode.element != "favorites") {
        val iconH = max(cardHeight.element - 24, 1)
        iconLabel.setBounds(0, 0, cardWidth.element, iconH)
        nameLabel.setBounds(0, iconH, cardWidth.element, 24)
        nameLabel.setHorizontalAlignment(SwingConstants.CENTER)
        nameLabel.setVerticalAlignment(SwingConstants.CENTER)
        iconLabel.icon = fitIcon(img, cardWidth.element, iconH)
        // The HTML wrapper lets a long title wrap and stay centered inside the strip.
        nameLabel.text = "<html><center>${item.name}</center></html>"
        // Of the modes that reach this branch, the rating badge shows only for "vod" and "series"
        // items with a non-blank rating.
        if ((currentMode.element == "vod" || currentMode.element == "series") && !item.rating.isNullOrBlank()) {
            badgeLabel.text = item.rating
            badgeLabel.isVisible = true
        } else {
            badgeLabel.isVisible = false
        }
    } else {
        // The live and favorites layout puts an 80x80 icon on the left, vertically centered: in a
        // 100 px card it sits at y = (100 - 80) / 2 = 10, and the name fills the remaining 120x100
        // to its right.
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
    // The badge bounds are set in both layouts, even when the badge is hidden.
    badgeLabel.setBounds(2, 2, 36, 16)
    card.add(badgeLabel) // first added is drawn on top: the badge over the poster
    card.add(iconLabel)
    card.add(nameLabel)
    // Tooltip with HTML-escaped plot, year and rating
    val tooltip = listOfNotNull(
        item.plot?.takeIf { it.isNotBlank() }?.let {
            escapeHtml(it)
        } ?: "No description",
        item.year?.takeIf { it.isNotBlank() }?.let {
            "Year: " + escapeHtml(it)
        },
        item.rating?.takeIf { it.isNotBlank() }?.let {
            "Rating: " + escapeHtml(it)
        }
    ).let { parts ->
        if (parts.size == 1) "<html>${parts[0]}</html>" else "<html>${parts.joinToString("<br>")}</html>"
    }

    // The plot part falls back to "No description", so the tooltip has one to three lines joined
    // by <br>. For example, plot "P", year "Y" and a blank rating give "<html>P<br>Year:
    // Y</html>". Each child label gets the same text because a component shows only its own
    // tooltip.
    card.toolTipText = tooltip
    iconLabel.toolTipText = tooltip
    nameLabel.toolTipText = tooltip
    badgeLabel.toolTipText = tooltip
    // The labels carry tooltips and listeners, so mouse events over them reach the labels rather
    // than the card. Attaching this one handler to all four makes the whole card area respond
    // alike.
    val clickHandler = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            // The previous card gets its plain border back before this card receives the 2 px
            // accent outline and becomes selectedCard.
            selectedChannel.element = item
            selectedCard.element?.border = BorderFactory.createLineBorder(BORDER_COLOR)
            card.border = BorderFactory.createLineBorder(ACCENT, 2)
            selectedCard.element = card
            // Items of type "series" open the episode picker. Everything else goes to playItem,
            // which receives setters for the URL, the type and the episode.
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
                    { currentUrl.element = it },
                    { currentType.element = it },
                    { currentEpisode.element = it },
                    urlLabel,
                    refreshEpgButton,
                    mediaPlayerComponent,
                    frame,
                    epgModel,
                    item
                )
            }
        }

        // The hover outline applies only to unselected cards, so hovering never erases the
        // selection outline.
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

/**
 * Replaces every card in the panel with new ones built for items, in list order. iconLabels and
 * selectedCard are cleared first so no label or outline from the old grid survives;
 * selectedChannel is left unchanged. revalidate makes WrapLayout lay out the new cards, and
 * repaint clears the removed ones.
 */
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

/**
 * Shows the items of allItems whose name contains the search text, ignoring case, then starts icon
 * loading for exactly those items. An empty query matches every item; for example "news" matches
 * "World NEWS HD". Kotlin's lowercase() is locale-independent, so the match does not change with
 * the system language.
 */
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
    // The lambdas read mode and card size whenever loadIcons calls them, not at this moment.
    iconLoader.element = loadIcons(iconLoader.element, iconCache, { currentMode.element }, { cardWidth.element }, { cardHeight.element }, iconLabels, filtered)
    // The scroll pane, both splits and the frame are revalidated so the grid's new preferred
    // height reaches the viewport.
    channelScroll.revalidate()
    channelScroll.repaint()
    listSplit.revalidate()
    mainSplit.revalidate()
    frame.revalidate()
}

/**
 * Replaces allItems with the playlist's favorites, rebuilt as Channel objects from their stored
 * id, name and type, empties the category list, and shows them through filter, so the current
 * search text still applies. No network request is made on this path.
 */
private fun loadFavorites(
    searchField: JTextField,
    allItems: Ref.ObjectRef<List<Channel>>,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    frame: JFrame,
    channelPanel: ChannelPanel,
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
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    iconLoader: Ref.ObjectRef<ExecutorService?>,
    categoryModel: DefaultListModel<Channel>,
    urlLabel: JLabel,
    playlistId: String,
) {
    allItems.element = Favorites.list(playlistId).map { Channel(it.id, it.name, it.type) }
    categoryModel.clear()
    filter(
        searchField,
        allItems,
        channelScroll,
        listSplit,
        mainSplit,
        frame,
        channelPanel,
        iconLabels,
        selectedCard,
        iconCache,
        missingIcon,
        currentMode,
        cardHeight,
        cardWidth,
        selectedChannel,
        currentUrl,
        currentType,
        currentEpisode,
        urlLabel,
        refreshEpgButton,
        mediaPlayerComponent,
        epgModel,
        iconLoader,
    )
    urlLabel.text = "Favorites"
}
/**
 * Clears the categories and the card grid, shows "Loading...", and then fills the category list
 * for the current mode. Favorites are handled synchronously by loadFavorites, and onLoaded is not
 * called on that path. Other modes fetch categories on a new thread and apply them only if
 * currentMode still equals the mode captured at the start; pressing Movies and then Series quickly
 * drops the movie categories. onLoaded runs right after the categories are added. On failure an
 * error message appears and "Loading..." stays in the label.
 */
private fun loadCategories(
    categoryModel: DefaultListModel<Channel>,
    allItems: Ref.ObjectRef<List<Channel>>,
    urlLabel: JLabel,
    currentMode: Ref.ObjectRef<String>,
    searchField: JTextField,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    frame: JFrame,
    channelPanel: ChannelPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: Ref.ObjectRef<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    selectedChannel: Ref.ObjectRef<Channel?>,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    iconLoader: Ref.ObjectRef<ExecutorService?>,
    playlistId: String,
    onLoaded: () -> Unit = {},
) {
    // Clearing the model fires the category selection listener with no selection, which ignores
    // it.
    categoryModel.clear()
    allItems.element = emptyList()
    // Filtering the empty list empties the card grid before any request is made.
    filter(
        searchField,
        allItems,
        channelScroll,
        listSplit,
        mainSplit,
        frame,
        channelPanel,
        iconLabels,
        selectedCard,
        iconCache,
        missingIcon,
        currentMode,
        cardHeight,
        cardWidth,
        selectedChannel,
        currentUrl,
        currentType,
        currentEpisode,
        urlLabel,
        refreshEpgButton,
        mediaPlayerComponent,
        epgModel,
        iconLoader,
    )
    urlLabel.text = "Loading..."

    if (currentMode.element == "favorites") {
        loadFavorites(
            searchField,
            allItems,
            channelScroll,
            listSplit,
            mainSplit,
            frame,
            channelPanel,
            iconLabels,
            selectedCard,
            iconCache,
            missingIcon,
            currentMode,
            cardHeight,
            cardWidth,
            selectedChannel,
            currentUrl,
            currentType,
            currentEpisode,
            refreshEpgButton,
            mediaPlayerComponent,
            epgModel,
            iconLoader,
            categoryModel,
            urlLabel,
            playlistId,
        )
        return
    }

    // Captured before the thread starts, so the check inside invokeLater compares against the mode
    // at request time.
    val mode = currentMode.element
    thread {
        try {
            val categories = XtreamClient.getCategories(mode)
            SwingUtilities.invokeLater {
                if (currentMode.element != mode) return@invokeLater // another mode was chosen meanwhile
                categoryModel.clear()
                categoryModel.addAll(categories)
                urlLabel.text = "Select a category"
                onLoaded()
            }
        } catch (e: Exception) {
            SwingUtilities.invokeLater { JOptionPane.showMessageDialog(frame, "Failed to load categories: ${e.message}", "Error", JOptionPane.ERROR_MESSAGE) }
        }
    }
}
/**
 * Remembers the selected category, or none in favorites mode, and reloads the categories. Once
 * they arrive, onLoaded looks the old value up in the new list by equality and reselects it, which
 * fires the selection listener and reloads its items. If the category is gone, indexOf returns -1
 * and nothing is selected.
 */
private fun refreshCurrent(
    categoryModel: DefaultListModel<Channel>,
    allItems: Ref.ObjectRef<List<Channel>>,
    urlLabel: JLabel,
    currentMode: Ref.ObjectRef<String>,
    searchField: JTextField,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    frame: JFrame,
    channelPanel: ChannelPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: Ref.ObjectRef<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: BufferedImage,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    selectedChannel: Ref.ObjectRef<Channel?>,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    iconLoader: Ref.ObjectRef<ExecutorService?>,
    playlistId: String,
    categoryList: JList<Channel>,
) {
    val selected = if (currentMode.element == "favorites") null else categoryList.selectedValue
    loadCategories(
        categoryModel,
        allItems,
        urlLabel,
        currentMode,
        searchField,
        channelScroll,
        listSplit,
        mainSplit,
        frame,
        channelPanel,
        iconLabels,
        selectedCard,
        iconCache,
        missingIcon,
        cardHeight,
        cardWidth,
        selectedChannel,
        currentUrl,
        currentType,
        currentEpisode,
        refreshEpgButton,
        mediaPlayerComponent,
        epgModel,
        iconLoader,
        playlistId,
    ) {
        val idx = categoryModel.indexOf(selected)
        if (idx >= 0) categoryList.selectedIndex = idx
    }
}
/**
 * Clears and refills the table from Recordings.all(), sorted by start time, then reselects the
 * same row index if it is still in range. Because the index is kept, not the job, a reordered or
 * shortened list can leave a different job selected. The Refresh button, the Recordings listener
 * and the 2-second timer all call it.
 */
private fun rebuildRecordingsTable(
    table: JTable,
    model: RecordingsTableModel,
    fmt: SimpleDateFormat,
) {
    val selectedRow = table.selectedRow
    model.rowCount = 0
    for (job in Recordings.all().sortedBy { it.startSec }) {
        // Bytes are shown as MiB with one decimal: 5,242,880 bytes give "5.0 MB", and zero or
        // fewer bytes give "-".
        val size = if (job.bytesWritten > 0) String.format("%.1f MB", job.bytesWritten / 1048576.0) else "-"
        // A FAILED job with an error shows the error. Any other status shows its enum name in
        // lower case with a capital first letter, so FAILED without an error reads "Failed".
        val status = if (job.status == Recordings.Status.FAILED && job.error != null)
            "Failed: ${job.error}"
        else
            job.status.name.lowercase().replaceFirstChar { it.uppercase() }
        // Cell order must match the column names in showRecordingsDialog. The file path is column
        // 6, which selectedRecordingJob reads back. Start and end are seconds since the epoch
        // multiplied by 1000 for Date, and an endSec of 0 or less reads "Until stopped".
        model.addRow(arrayOf(
            job.channelName,
            job.programTitle,
            status,
            fmt.format(Date(job.startSec * 1000)),
            if (job.endSec > 0) fmt.format(Date(job.endSec * 1000)) else "Until stopped",
            size,
            job.filePath,
        ))
    }
    if (selectedRow in 0 until model.rowCount) table.setRowSelectionInterval(selectedRow, selectedRow)
}
/**
 * Finds the selected job by matching the file path in column 6, not by row position. It returns
 * null when no row is selected, the cell is not a String, or no job has that path. This table has
 * no sorter, so view rows equal model rows.
 */
private fun selectedRecordingJob(
    table: JTable,
    model: RecordingsTableModel,
): Recordings.Job? {
    val row = table.selectedRow
    if (row < 0) return null
    val filePath = model.getValueAt(row, 6) as? String ?: return null
    return Recordings.all().firstOrNull { it.filePath == filePath }
}
/**
 * Opens a modeless recordings window over the frame. Each call builds a new dialog with its own
 * Recordings listener and refresh timer, and both stay active until the dialog's window listener
 * handles them.
 */
internal fun showRecordingsDialog(frame: JFrame) {
    val dialog = JDialog(frame, "Recordings", false)
    val columns = arrayOf("Channel", "Program", "Status", "Start", "End", "Size", "File")
    val model = RecordingsTableModel(columns)
    val table = JTable(model)
    table.rowHeight = 26
    table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION)
    // The pattern gives weekday, month, day and 12-hour time in the default locale.
    val fmt = SimpleDateFormat("EEE MMM d, h:mm a", Locale.getDefault())

    val stopBtn = JButton("Stop / Cancel")
    val removeBtn = JButton("Remove")
    val clearBtn = JButton("Clear Finished")
    val openFolderBtn = JButton("Open Folder")
    val refreshBtn = JButton("Refresh")

    // The elvis branch runs whenever the let yields null, which includes the case where no job is
    // selected.
    stopBtn.addActionListener {
        selectedRecordingJob(table, model)
            ?.let { Recordings.stop(it.id) }
            ?: JOptionPane.showMessageDialog(dialog, "Select a recording first.", "Recordings", JOptionPane.INFORMATION_MESSAGE)
    }

    removeBtn.addActionListener {
        selectedRecordingJob(table, model)
            ?.let { Recordings.remove(it.id) }
            ?: JOptionPane.showMessageDialog(dialog, "Select a recording first.", "Recordings", JOptionPane.INFORMATION_MESSAGE)
    }

    clearBtn.addActionListener { Recordings.clearFinished() }

    // Desktop.open throws when opening is unsupported or fails; the fallback shows the folder path
    // instead.
    openFolderBtn.addActionListener {
        try {
            java.awt.Desktop.getDesktop().open(Recordings.outputDir)
        } catch (ex: Exception) {
            JOptionPane.showMessageDialog(dialog, Recordings.outputDir.absolutePath, "Recordings Folder", JOptionPane.INFORMATION_MESSAGE)
        }
    }

    refreshBtn.addActionListener { rebuildRecordingsTable(table, model, fmt) }

    // The same rebuild runs from three sources: Recordings notifications through this listener, a
    // Swing Timer firing every 2000 ms on the EDT, and the Refresh button.
    val listener: () -> Unit = { rebuildRecordingsTable(table, model, fmt) }
    Recordings.addListener(listener)
    val refreshTimer = Timer(2000) { rebuildRecordingsTable(table, model, fmt) }
    refreshTimer.start()
    // RecordingsCloseListener receives both the listener and the timer, so the dialog's window
    // events can reach them.
    dialog.addWindowListener(RecordingsCloseListener(listener, refreshTimer))

    dialog.layout = BorderLayout(8, 8)
    dialog.add(JScrollPane(table), BorderLayout.CENTER)
    val btnPanel = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 6))
    btnPanel.add(stopBtn); btnPanel.add(removeBtn); btnPanel.add(clearBtn)
    btnPanel.add(openFolderBtn); btnPanel.add(refreshBtn)
    dialog.add(btnPanel, BorderLayout.SOUTH)
    dialog.setSize(900, 400)
    dialog.setLocationRelativeTo(frame)
    // The table is filled before the dialog becomes visible.
    rebuildRecordingsTable(table, model, fmt)
    dialog.isVisible = true
}
// Maps a view row of the guide table to its model row, or -1 when no row is given.
internal fun modelRow(table: JTable, viewRow: Int): Int =
    if (viewRow >= 0) table.convertRowIndexToModel(viewRow) else -1

/**
 * Prepares a GET connection with a 30 s connect timeout, a 60 s read timeout and fixed User-Agent
 * and Accept headers. Automatic redirects are off, so the loop in downloadCurrent handles each
 * hop, including switches between http and https that HttpURLConnection does not follow by itself.
 * No request is sent until responseCode or inputStream is first read.
 */
private fun openConnection(u: String): HttpURLConnection {
    val c = URL(u).openConnection() as HttpURLConnection
    c.requestMethod = "GET"
    c.connectTimeout = 30_000
    c.readTimeout = 60_000
    c.instanceFollowRedirects = false
    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
    c.setRequestProperty("Accept", "*/*")
    return c
}

/**
 * Saves the last played movie or episode to a file the user picks, streaming it on a background
 * thread while a modeless dialog shows the megabytes copied. Live streams and an empty URL are
 * refused before any dialog opens. Success or failure ends with the progress dialog disposed and a
 * message on the EDT.
 */
private fun downloadCurrent(currentUrl: String?, frame: JFrame, currentType: String?) {
    val url = currentUrl ?: run {
        JOptionPane.showMessageDialog(frame, "No video is playing", "Download", JOptionPane.WARNING_MESSAGE)
        return
    }
    if (currentType == "live") {
        JOptionPane.showMessageDialog(frame, "Cannot download live streams", "Download", JOptionPane.WARNING_MESSAGE)
        return
    }
    // The file name comes from the last URL segment. "123.mkv" gives base "123" and extension
    // "mkv". A name with no dot gets "mp4". "video.mp4?x=abcdef" gives the 12-character extension
    // "mp4?x=abcdef", which is longer than 5, so it becomes "video.mp4". An empty last segment
    // becomes "download.mp4".
    val name = url.substringAfterLast("/")
        .let { if (it.isEmpty()) "download" else it }
    val base = name.substringBeforeLast(".", name)
    val ext = name.substringAfterLast(".", "mp4").let { if (it.length > 5) "mp4" else it }
    val fileName = "$base.$ext"

    // Creates Videos/Kiikii under the user's home directory when it does not exist.
    val dir = File(System.getProperty("user.home"), "Videos/Kiikii").also { it.mkdirs() }
    val fc = JFileChooser(dir)
    fc.selectedFile = File(dir, fileName)
    // Cancelling the chooser returns before any file is created or any request is sent.
    if (fc.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return
    val out = fc.selectedFile
    val label = JLabel("Starting download...")
    val bar = JProgressBar().apply { isIndeterminate = true }
    val dlg = JDialog(frame, "Downloading", false).apply {
        layout = BorderLayout(10, 10)
        add(label.apply { border = BorderFactory.createEmptyBorder(12, 12, 0, 12) }, BorderLayout.NORTH)
        add(bar.apply { border = BorderFactory.createEmptyBorder(0, 12, 12, 12) }, BorderLayout.CENTER)
        setSize(360, 110)
        setLocationRelativeTo(frame)
    }
    SwingUtilities.invokeLater { dlg.isVisible = true }

    thread {
        var conn = openConnection(url)
        try {
            // Follow redirects by hand, at most 8 hops.
            var hops = 0
            // Reading responseCode sends the request. Each Location header is resolved against the
            // current URL, so relative redirects work; for example 302, 302, 200 takes two hops.
            // The loop stops after 8 hops or at a missing Location, and any non-2xx code left at
            // that point throws.
            while (conn.responseCode in intArrayOf(301, 302, 303, 307, 308) && hops < 8) {
                val loc = conn.getHeaderField("Location") ?: break
                conn.disconnect()
                conn = openConnection(URL(conn.url, loc).toString())
                hops++
            }
            if (conn.responseCode !in 200..299)
                throw IOException("Server returned HTTP ${conn.responseCode}")
            // A missing or unparsable Content-Length gives a null total, and the label then shows
            // only the megabytes copied.
            val total = conn.getHeaderField("Content-Length")?.toLongOrNull()
            var copied = 0L
            conn.inputStream.use { input ->
                out.outputStream().buffered().use { output ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        copied += n
                        val copiedMb = copied / (1024.0 * 1024.0)
                        val text = if (total != null && total > 0) {
                            val totalMb = total / (1024.0 * 1024.0)
                            "Downloaded %.1f MB of %.1f MB".format(copiedMb, totalMb)
                        } else {
                            "Downloaded %.1f MB".format(copiedMb)
                        }
                        SwingUtilities.invokeLater { label.text = text }
                    }
                }
            }
            val got = out.length()
            // The size check runs only when the server sent a length; a mismatch throws, and the
            // catch deletes the partial file.
            if (total != null && got != total) {
                throw IllegalStateException("Download incomplete: got $got of $total bytes")
            }
            SwingUtilities.invokeLater {
                dlg.dispose()
                JOptionPane.showMessageDialog(
                    frame, "Saved to ${out.absolutePath}", "Download",
                    JOptionPane.INFORMATION_MESSAGE
                )
            }
        } catch (e: Exception) {
            // Any failure, including an HTTP error or a short download, deletes the output file.
            out.delete()
            SwingUtilities.invokeLater {
                dlg.dispose()
                JOptionPane.showMessageDialog(
                    frame, "Download failed: ${e.message}", "Error",
                    JOptionPane.ERROR_MESSAGE
                )
            }
        } finally {
            // Runs after both success and failure and closes the last connection of the redirect
            // chain.
            conn.disconnect()
        }
    }
}

/** Start recording the selected live channel immediately. */
private fun recordSelected(item: Channel?, frame: JFrame, playlistId: String) {
    // A null item means no card has been clicked yet.
    if (item == null) {
        JOptionPane.showMessageDialog(frame, "Select a live channel first.", "Record", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    if (item.type != "live") {
        JOptionPane.showMessageDialog(
            frame,
            "Recording is only available for live TV. Use Download for movies/series.",
            "Record", JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }
    // Only one recording per channel: a second request while one is running shows this message
    // instead.
    if (Recordings.isRecordingChannel(item.id)) {
        JOptionPane.showMessageDialog(
            frame,
            "Already recording ${item.name}.",
            "Record", JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }
    // The EPG lookup runs off the EDT; the recording itself starts back on the EDT.
    thread {
        val nowSec = System.currentTimeMillis() / 1000
        val current = try {
            XtreamClient.getShortEpg(item.id, 3).firstOrNull {
                // The program on air covers now with start <= now < stop: at now = 1000 a 900–1000
                // program does not match, but a 1000–1100 program does.
                it.start <= nowSec && it.stop > nowSec
            }
        } catch (e: Exception) {
            // A failed lookup, like no match, falls back to the channel name as the title below.
            null
        }
        SwingUtilities.invokeLater {
            val title = current?.title ?: item.name
            // The job's program title and file path are read back for the confirmation message.
            val job = Recordings.recordNow(playlistId, item, title)
            JOptionPane.showMessageDialog(
                frame,
                buildString {
                    append("Recording started.\n\n")
                    append(job.programTitle)
                    append("\nSaving to: ")
                    append(job.filePath)
                    append("\n\nRecording continues in the background even if you change channels or minimize the app. ")
                    append("Stop it from the Recordings window.")
                },
                "Recording", JOptionPane.INFORMATION_MESSAGE,
            )
        }
    }
}

/**
 * Schedules a recording for the selected live channel, either from an upcoming guide entry or from
 * typed start and end times. The guide is fetched on a background thread behind a small modeless
 * "Loading..." window, and the tabbed dialog is then built on the EDT. After a successful schedule
 * the recordings window opens.
 */
private fun showScheduleDialog(selectedChannel: Ref.ObjectRef<Channel?>, frame: JFrame, playlistId: String) {
    val ch = selectedChannel.element ?: run {
        JOptionPane.showMessageDialog(frame, "Select a live channel first.", "Schedule Recording", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    if (ch.type != "live") {
        JOptionPane.showMessageDialog(frame, "Scheduling is only available for live TV channels.", "Schedule Recording", JOptionPane.INFORMATION_MESSAGE)
        return
    }

    // Modeless, so it does not block this call; it is disposed once the programs arrive.
    val loading = JDialog(frame, "Loading...", false)
    loading.setSize(220, 70)
    loading.setLocationRelativeTo(frame)
    loading.add(JLabel("Loading programs...", SwingConstants.CENTER))
    loading.isVisible = true

    // Fetch the guide off the UI thread, then build the dialog back on the EDT
    thread {
        // Up to 20 guide entries are requested. On failure the list is empty, and only the Manual
        // tab can schedule anything.
        val programs = try {
            XtreamClient.getShortEpg(ch.id, 20)
        } catch (e: Exception) {
            emptyList()
        }

        SwingUtilities.invokeLater {
            loading.dispose()

            val now = System.currentTimeMillis() / 1000
            // stop > now keeps the program currently on air. The list rows and upcoming share
            // indices, so a selected row idx maps to upcoming[idx].
            val upcoming = programs.filter { it.stop > now }
            val fmt = java.text.SimpleDateFormat("EEE h:mm a", java.util.Locale.getDefault())
            val items = upcoming.map { "${fmt.format(java.util.Date(it.start * 1000))} - ${fmt.format(java.util.Date(it.stop * 1000))}: ${it.title}" }.toTypedArray()
            val programList = JList(items)
            programList.selectionMode = ListSelectionModel.SINGLE_SELECTION

            val dateFmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
            // The manual fields default to now and one hour later, at minute precision.
            val startField = JTextField(dateFmt.format(java.util.Date(now * 1000)), 16)
            val endField = JTextField(dateFmt.format(java.util.Date((now + 3600) * 1000)), 16)

            val tabs = JTabbedPane()
            val guidePanel = JPanel(BorderLayout())
            val guideLabel = JLabel("Pick a program to record:", SwingConstants.LEFT)
            guideLabel.border = BorderFactory.createEmptyBorder(6, 6, 6, 6)
            guidePanel.add(guideLabel, BorderLayout.NORTH)
            guidePanel.add(JScrollPane(programList), BorderLayout.CENTER)
            tabs.addTab("From Guide", guidePanel)

            val manualPanel = JPanel()
            manualPanel.layout = BoxLayout(manualPanel, BoxLayout.Y_AXIS)
            manualPanel.border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
            manualPanel.add(JLabel("Start (yyyy-MM-dd HH:mm)"))
            manualPanel.add(startField)
            manualPanel.add(Box.createVerticalStrut(8))
            manualPanel.add(JLabel("End (yyyy-MM-dd HH:mm)"))
            manualPanel.add(endField)
            tabs.addTab("Manual", manualPanel)

            // Blocks until the dialog closes; the tab that is showing at that moment decides which
            // inputs are used.
            val ok = JOptionPane.showConfirmDialog(frame, tabs, "Schedule Recording - ${ch.name}", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            if (ok != JOptionPane.OK_OPTION) return@invokeLater

            // Index 0 is the "From Guide" tab, the first one added.
            if (tabs.selectedIndex == 0) {
                val idx = programList.selectedIndex
                if (idx < 0) {
                    JOptionPane.showMessageDialog(frame, "Pick a program first.", "Schedule Recording", JOptionPane.INFORMATION_MESSAGE)
                    return@invokeLater
                }
                val p = upcoming[idx]
                Recordings.schedule(playlistId, ch, p.title, p.start, p.stop)
            } else {
                // Parsing uses the default time zone, and SimpleDateFormat is lenient by default,
                // so an out-of-range field rolls over instead of failing. Text that does not match
                // the pattern throws and shows the error. The milliseconds are divided by 1000 to
                // give seconds.
                val start = try { dateFmt.parse(startField.text.trim()).time / 1000 } catch (e: Exception) {
                    JOptionPane.showMessageDialog(frame, "Invalid start time.", "Schedule Recording", JOptionPane.ERROR_MESSAGE)
                    return@invokeLater
                }
                val end = try { dateFmt.parse(endField.text.trim()).time / 1000 } catch (e: Exception) {
                    JOptionPane.showMessageDialog(frame, "Invalid end time.", "Schedule Recording", JOptionPane.ERROR_MESSAGE)
                    return@invokeLater
                }
                // A zero-length range is rejected as well.
                if (end <= start) {
                    JOptionPane.showMessageDialog(frame, "End time must be after start time.", "Schedule Recording", JOptionPane.ERROR_MESSAGE)
                    return@invokeLater
                }
                // Manual recordings take the channel name as their program title.
                Recordings.schedule(playlistId, ch, ch.name, start, end)
            }

            showRecordingsDialog(frame)
        }
    }
}

/**
 * Toggles full screen through the installed strategy, or warns when VLC was not found.
 */
private fun toggleFullScreen(mediaPlayerComponent: EmbeddedMediaPlayerComponent?, frame: JFrame) {
    if (mediaPlayerComponent == null) {
        JOptionPane.showMessageDialog(frame, "VLC not found. Cannot enter full screen.", "VLC Required", JOptionPane.WARNING_MESSAGE)
        return
    }
    mediaPlayerComponent.mediaPlayer().fullScreen().toggle()
}

/**
 * Sets the card size for the current mode: vod and series get 150x220 poster cards, while live,
 * favorites and any other value get 200x100 cards. It also sets both split weights to 1.0 and
 * empties the icon cache, so new cards show missingIcon until loadIcons fills the cache again. It
 * must run before loadCategories, because createCard reads these sizes.
 */
private fun applyModeSettings(
    currentMode: Ref.ObjectRef<String>,
    cardWidth: Ref.IntRef,
    cardHeight: Ref.IntRef,
    categoryList: JList<Channel>,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    iconCache: ConcurrentHashMap<Channel, Image>
) {
    when (currentMode.element) {
        "favorites" -> { cardWidth.element = 200; cardHeight.element = 100 }
        "live" -> { cardWidth.element = 200; cardHeight.element = 100 }
        "vod" -> { cardWidth.element = 150; cardHeight.element = 220 }
        "series" -> { cardWidth.element = 150; cardHeight.element = 220 }
        else -> { cardWidth.element = 200; cardHeight.element = 100 }
    }
    // A zero minimum size lets the divider shrink the category list fully.
    categoryList.minimumSize = java.awt.Dimension(0, 0)
    listSplit.resizeWeight = 1.0
    mainSplit.resizeWeight = 1.0
    iconCache.clear()
}

/**
 * Stores the selected item's id, name and type as a favorite of this playlist and confirms it. The
 * confirmation appears whatever Favorites.add does with an entry that already exists.
 */
private fun addToFavorites(
    selectedChannel: Ref.ObjectRef<Channel?>,
    playlistId: String,
    frame: JFrame,
    event: java.awt.event.ActionEvent
) {
    val channel = selectedChannel.element
    if (channel == null) {
        JOptionPane.showMessageDialog(frame, "Select a channel first.", "Favorites", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    Favorites.add(Favorite(playlistId, channel.id, channel.name, channel.type))
    JOptionPane.showMessageDialog(frame, "Added to favorites", "Favorites", JOptionPane.INFORMATION_MESSAGE)
}

/**
 * Removes the selected item from this playlist's favorites by its id. In favorites mode it reloads
 * the view instead of confirming, so the removed card disappears at once.
 */
private fun removeFromFavorites(
    selectedChannel: Ref.ObjectRef<Channel?>,
    playlistId: String,
    currentMode: Ref.ObjectRef<String>,
    frame: JFrame,
    allItems: Ref.ObjectRef<List<Channel>>,
    categoryModel: DefaultListModel<Channel>,
    urlLabel: JLabel,
    searchField: JTextField,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    channelPanel: ChannelPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: Ref.ObjectRef<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: java.awt.image.BufferedImage,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    currentUrl: Ref.ObjectRef<String>,
    currentType: Ref.ObjectRef<String>,
    currentEpisode: Ref.ObjectRef<XtreamClient.Episode?>,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<String>,
    iconLoader: Ref.ObjectRef<ExecutorService?>,
    event: java.awt.event.ActionEvent
) {
    val channel = selectedChannel.element
    if (channel == null) {
        JOptionPane.showMessageDialog(frame, "Select a channel first.", "Favorites", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    Favorites.remove(playlistId, channel.id)
    if (currentMode.element == "favorites") {
        // Refresh favorites view
        loadFavorites(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader, categoryModel, urlLabel, playlistId)
    } else {
        JOptionPane.showMessageDialog(frame, "Removed from favorites", "Favorites", JOptionPane.INFORMATION_MESSAGE)
    }
}

/**
 * Fetches the items of the selected category on a background thread, using the mode captured at
 * call time. The result is applied only if the category list still selects the same category by
 * equality; a quicker click on another category discards it. The items then go through filter, so
 * the current search text applies. On failure an error message appears, and the grid stays as the
 * last filter left it.
 */
private fun loadItemsForChannel(
    allItems: Ref.ObjectRef<List<Channel>>,
    currentMode: Ref.ObjectRef<String>,
    selected: Channel,
    frame: JFrame,
    searchField: JTextField,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    channelPanel: ChannelPanel,
    iconLabels: MutableMap<Channel, JLabel>,
    selectedCard: Ref.ObjectRef<JPanel?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: java.awt.image.BufferedImage,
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
    iconLoader: Ref.ObjectRef<ExecutorService?>,
    categoryList: JList<Channel>
) {
    val mode = currentMode.element
    thread {
        try {
            val items = XtreamClient.getItems(mode, selected.id)
            SwingUtilities.invokeLater {
                if (categoryList.selectedValue != selected) return@invokeLater // another category was chosen meanwhile
                allItems.element = items
                filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader)
            }
        } catch (ex: Exception) {
            SwingUtilities.invokeLater { JOptionPane.showMessageDialog(frame, "Failed to load items: ${ex.message}", "Error", JOptionPane.ERROR_MESSAGE) }
        }
    }
}
