package com.example.kiikiistv

import java.awt.BorderLayout
import java.awt.Image
import java.util.concurrent.ConcurrentHashMap
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent

private fun showScheduleDialog(selectedChannel: Ref.ObjectRef<Channel?>, frame: JFrame, playlistId: String) {
    val ch = selectedChannel.element ?: run {
        JOptionPane.showMessageDialog(frame, "Select a live channel first.", "Schedule Recording", JOptionPane.INFORMATION_MESSAGE)
        return
    }
    if (ch.type != "live") {
        JOptionPane.showMessageDialog(frame, "Scheduling is only available for live TV channels.", "Schedule Recording", JOptionPane.INFORMATION_MESSAGE)
        return
    }

    val loading = JDialog(frame, "Loading...", false)
    loading.setSize(220, 70)
    loading.setLocationRelativeTo(frame)
    loading.add(JLabel("Loading programs...", SwingConstants.CENTER))
    loading.isVisible = true

    // Fetch the guide off the UI thread, then build the dialog back on the EDT
    thread {
        val programs = try {
            XtreamClient.getShortEpg(ch.id, 20)
        } catch (e: Exception) {
            emptyList()
        }

        SwingUtilities.invokeLater {
            loading.dispose()

            val now = System.currentTimeMillis() / 1000
            val upcoming = programs.filter { it.stop > now }
            val fmt = java.text.SimpleDateFormat("EEE h:mm a", java.util.Locale.getDefault())
            val items = upcoming.map { "${fmt.format(java.util.Date(it.start * 1000))} - ${fmt.format(java.util.Date(it.stop * 1000))}: ${it.title}" }.toTypedArray()
            val programList = JList(items)
            programList.selectionMode = ListSelectionModel.SINGLE_SELECTION

            val dateFmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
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

            val ok = JOptionPane.showConfirmDialog(frame, tabs, "Schedule Recording - ${ch.name}", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            if (ok != JOptionPane.OK_OPTION) return@invokeLater

            if (tabs.selectedIndex == 0) {
                val idx = programList.selectedIndex
                if (idx < 0) {
                    JOptionPane.showMessageDialog(frame, "Pick a program first.", "Schedule Recording", JOptionPane.INFORMATION_MESSAGE)
                    return@invokeLater
                }
                val p = upcoming[idx]
                Recordings.schedule(playlistId, ch, p.title, p.start, p.stop)
            } else {
                val start = try { dateFmt.parse(startField.text.trim()).time / 1000 } catch (e: Exception) {
                    JOptionPane.showMessageDialog(frame, "Invalid start time.", "Schedule Recording", JOptionPane.ERROR_MESSAGE)
                    return@invokeLater
                }
                val end = try { dateFmt.parse(endField.text.trim()).time / 1000 } catch (e: Exception) {
                    JOptionPane.showMessageDialog(frame, "Invalid end time.", "Schedule Recording", JOptionPane.ERROR_MESSAGE)
                    return@invokeLater
                }
                if (end <= start) {
                    JOptionPane.showMessageDialog(frame, "End time must be after start time.", "Schedule Recording", JOptionPane.ERROR_MESSAGE)
                    return@invokeLater
                }
                Recordings.schedule(playlistId, ch, ch.name, start, end)
            }

            showRecordingsDialog(frame)
        }
    }
}

private fun toggleFullScreen(mediaPlayerComponent: EmbeddedMediaPlayerComponent?, frame: JFrame) {
    if (mediaPlayerComponent == null) {
        JOptionPane.showMessageDialog(frame, "VLC not found. Cannot enter full screen.", "VLC Required", JOptionPane.WARNING_MESSAGE)
        return
    }
    mediaPlayerComponent.mediaPlayer().fullScreen().toggle()
}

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
    categoryList.minimumSize = java.awt.Dimension(0, 0)
    listSplit.resizeWeight = 1.0
    mainSplit.resizeWeight = 1.0
    iconCache.clear()
}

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

private fun removeFromFavorites(
    selectedChannel: Ref.ObjectRef<Channel?>,
    playlistId: String,
    currentMode: Ref.ObjectRef<String>,
    frame: JFrame,
    allItems: Ref.ObjectRef<List<Channel>>,
    categoryModel: DefaultListModel<*>,
    urlLabel: JLabel,
    searchField: JTextField,
    channelScroll: JScrollPane,
    listSplit: JSplitPane,
    mainSplit: JSplitPane,
    channelPanel: ChannelPanel,
    iconLabels: Map<*, *>,
    selectedCard: Ref.ObjectRef<javax.swing.JComponent?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: java.awt.image.BufferedImage,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    currentUrl: Ref.ObjectRef<String?>,
    currentType: Ref.ObjectRef<String?>,
    currentEpisode: Ref.ObjectRef<Episode?>,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<*>,
    iconLoader: Ref.ObjectRef<Thread?>,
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
        loadFavorites(allItems, playlistId, categoryModel, urlLabel, searchField, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader)
    } else {
        JOptionPane.showMessageDialog(frame, "Removed from favorites", "Favorites", JOptionPane.INFORMATION_MESSAGE)
    }
}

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
    iconLabels: Map<*, *>,
    selectedCard: Ref.ObjectRef<javax.swing.JComponent?>,
    iconCache: ConcurrentHashMap<Channel, Image>,
    missingIcon: java.awt.image.BufferedImage,
    cardHeight: Ref.IntRef,
    cardWidth: Ref.IntRef,
    selectedChannel: Ref.ObjectRef<Channel?>,
    currentUrl: Ref.ObjectRef<String?>,
    currentType: Ref.ObjectRef<String?>,
    currentEpisode: Ref.ObjectRef<Episode?>,
    urlLabel: JLabel,
    refreshEpgButton: JButton,
    mediaPlayerComponent: EmbeddedMediaPlayerComponent?,
    epgModel: DefaultListModel<*>,
    iconLoader: Ref.ObjectRef<Thread?>
) {
    try {
        allItems.element = XtreamClient.getItems(currentMode.element, selected.id)
        filter(searchField, allItems, channelScroll, listSplit, mainSplit, frame, channelPanel, iconLabels, selectedCard, iconCache, missingIcon, currentMode, cardHeight, cardWidth, selectedChannel, currentUrl, currentType, currentEpisode, urlLabel, refreshEpgButton, mediaPlayerComponent, epgModel, iconLoader)
    } catch (ex: Exception) {
        JOptionPane.showMessageDialog(frame, "Failed to load items: ${ex.message}", "Error", JOptionPane.ERROR_MESSAGE)
    }
}
