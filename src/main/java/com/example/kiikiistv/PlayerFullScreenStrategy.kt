/*
 * Adapts the main window layout around vlcj's adaptive full-screen switch. Before entering full
 * screen it hides the toolbar, URL label, lower right panel and channel list, collapses and locks
 * the split pane, and adds an exit panel north of the right panel; after exiting it undoes those
 * steps. Both hooks call the superclass first and end with revalidate and repaint so the changed
 * layout is applied.
 */
package com.example.kiikiistv

import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSplitPane
import uk.co.caprica.vlcj.player.embedded.fullscreen.adaptive.AdaptiveFullScreenStrategy

class PlayerFullScreenStrategy(
    private val frame: JFrame,
    private val toolBar: JPanel,
    private val urlLabel: JLabel,
    private val rightBottom: JPanel,
    private val rightPanel: JPanel,
    private val exitPanel: JPanel,
    private val mainSplit: JSplitPane,
    private val fullScreenToggle: JButton,
    private val exitFullScreenButton: JButton,
) : AdaptiveFullScreenStrategy(frame) {

    override fun onBeforeEnterFullScreen() {
        super.onBeforeEnterFullScreen()

        // Hide everything except video
        toolBar.isVisible = false
        urlLabel.isVisible = false
        rightBottom.isVisible = false

        // Show exit panel at top of right panel
        rightPanel.add(exitPanel, BorderLayout.NORTH)
        exitPanel.isVisible = true

        // Collapse channel list
        mainSplit.leftComponent.isVisible = false
        // A divider size of 0 and a disabled split pane stop the user dragging the hidden list
        // back.
        mainSplit.dividerLocation = 0
        mainSplit.dividerSize = 0
        mainSplit.isEnabled = false

        // Update labels
        fullScreenToggle.text = "Exit Full Screen"
        exitFullScreenButton.text = "Exit Full Screen"

        frame.revalidate()
        frame.repaint()
    }

    override fun onAfterExitFullScreen() {
        super.onAfterExitFullScreen()

        // Remove exit panel
        rightPanel.remove(exitPanel)

        // Restore UI
        rightBottom.isVisible = true
        toolBar.isVisible = true
        urlLabel.isVisible = true

        // Restore channel list
        mainSplit.leftComponent.isVisible = true
        // Exiting restores fixed values (divider at 600, size 10), not the ones in use before
        // entering.
        mainSplit.dividerLocation = 600
        mainSplit.dividerSize = 10
        mainSplit.isEnabled = true

        // Update labels
        fullScreenToggle.text = "Full Screen"

        frame.revalidate()
        frame.repaint()
    }
}
