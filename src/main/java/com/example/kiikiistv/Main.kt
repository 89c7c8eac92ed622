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

private val ACCENT = Color(99, 102, 241)
private val BG_DARK = Color(15, 17, 22)
private val BG_PANEL = Color(22, 25, 32)
private val BG_CARD = Color(28, 31, 40)
private val BORDER_COLOR = Color(45, 49, 60)

fun main() {
    FlatDarkLaf.setup()
    SwingUtilities.invokeLater {
        UIManager.put("Component.focusWidth", 1)
        UIManager.put("Component.arc", 12)
        UIManager.put("Button.arc", 12)
        UIManager.put("TextComponent.arc", 10)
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

    val result = JOptionPane.showConfirmDialog(
        null, panel, "Kiikii TV - Login",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
    )

    if (result != JOptionPane.OK_OPTION) System.exit(0)

    val host = hostField.text.trim()
    val user = userField.text.trim()
    val pass = String(passField.password).trim()

    if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) {
        JOptionPane.showMessageDialog(null, "All fields are required", "Error", JOptionPane.ERROR_MESSAGE)
        System.exit(0)
    }

    // Save playlist and make it active
    val id = "$host|$user"
    val playlist = Playlist(id, "$user@$host", host, user, pass)
    Playlists.add(playlist)
    Playlists.setActive(id)

    openMainWindow()
}
