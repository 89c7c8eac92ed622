/*
 * Helpers the tests share. setUp wipes the program's folders under user.home and starts
 * XtreamStub; the rest find and drive Swing components. Every check runs on the event thread and
 * is polled by waitFor every 100 ms until it holds or 30 s pass. click and clickCard post their
 * action and return at once, so callers follow them with a wait such as message or label.
 */
package com.example.kiikiistv

import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.MouseEvent
import java.io.File
import java.net.ServerSocket
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import stubs.XtreamStub

// Test helpers: the stand-in server, a clean home, and driving the program's real Swing windows.
object Ui {
    val home = File(System.getProperty("user.home"))
    lateinit var host: String

    /** Cleans the test home, starts the stand-in on a free port; with [savedPlaylist], saves it as the active one. */
    fun setUp(savedPlaylist: Boolean) {
        File(home, ".kiikiistv").deleteRecursively()
        File(home, "Videos").deleteRecursively()
        File(home, ".kiikiistv").mkdirs()
        // A free port is found by binding port 0 and closing that socket before XtreamStub binds
        // the port.
        val port = ServerSocket(0).use { it.localPort }
        XtreamStub.start(port)
        host = "http://127.0.0.1:$port"
        if (savedPlaylist) {
            Playlists.add(Playlist("$host|demo", "demo@$host", host, "demo", "demo123"))
            Playlists.setActive("$host|demo")
        }
    }

    fun <T> edt(block: () -> T): T {
        // invokeAndWait can't be called from the event thread itself, so a block already there
        // runs in place.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // runCatching carries any exception out of the event thread, and getOrThrow rethrows it in
        // the caller.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!edt(cond)) {
            // The condition is checked at least once before the deadline; a timeout throws
            // IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    fun <T> waitForValue(what: String, timeoutMs: Long = 30_000, get: () -> T?): T {
        var v: T? = null
        waitFor(what, timeoutMs) { v = get(); v != null }
        return v!!
    }

    fun window(title: String, message: Boolean = false): Window = waitForValue("window '$title'") {
        Window.getWindows().firstOrNull {
            // With message set, only a window holding a JOptionPane counts, which tells a
            // "Recordings" message apart from the Recordings window of the same title.
            it.isShowing && ((it as? JDialog)?.title ?: (it as? JFrame)?.title) == title && (!message || all<JOptionPane>(it).isNotEmpty())
        }
    }

    fun mainFrame(): JFrame = window("Kiikii TV") as JFrame

    /** Waits for a JOptionPane dialog with [title], returns its message and closes it with OK. */
    fun message(title: String): String {
        val d = window(title, message = true)
        val pane = edt { all<JOptionPane>(d).first() }
        val text = edt { pane.message.toString() }
        click(d, "OK")
        // Waiting for the close keeps a later lookup of the same title from finding this dialog
        // again.
        waitFor("'$title' to close") { !d.isShowing }
        return text
    }

    inline fun <reified T : Component> all(root: Component): List<T> = tree(root).filterIsInstance<T>()

    fun tree(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { tree(it) } ?: emptyList())

    /**
     * Text is trimmed and buttons not showing are skipped, so a button toggled out of view doesn't
     * match.
     */
    fun shownButton(root: Component, text: String): AbstractButton? = all<AbstractButton>(root).firstOrNull { it.text.trim() == text && it.isShowing }

    fun button(root: Component, text: String): AbstractButton = waitForValue("button '$text'") { shownButton(root, text) }

    /** Clicks later on the event thread, so that a modal dialog it opens doesn't block the test. */
    fun click(root: Component, text: String) {
        val b = button(root, text)
        SwingUtilities.invokeLater { b.doClick() }
    }

    /** The cards now in the main window: panels laid out by hand holding badge, icon and name. */
    fun cards(): Map<String, Container> = edt {
        all<javax.swing.JPanel>(mainFrame()).filter { it.isShowing && it.layout == null && it.componentCount == 3 }
            .associateBy { (it.getComponent(2) as JLabel).text.removePrefix("<html><center>").removeSuffix("</center></html>") }
    }

    fun card(name: String): Container = waitForValue("card '$name'") { cards()[name] }

    fun clickCard(name: String) {
        val c = card(name)
        SwingUtilities.invokeLater {
            // A single click, count 1, at (5, 5); the event is posted rather than run here, so the
            // test isn't blocked.
            c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false))
        }
    }

    fun selectCategory(name: String) {
        val list = waitForValue("category '$name'") {
            all<javax.swing.JList<*>>(mainFrame()).firstOrNull { l -> (0 until l.model.size).any { l.model.getElementAt(it).toString() == name } }
        }
        // setSelectedValue needs the model's own element, not its text, so the element with that
        // text is looked up first.
        edt { list.setSelectedValue((0 until list.model.size).map { list.model.getElementAt(it) }.first { it.toString() == name }, true) }
    }

    fun label(startsWith: String): JLabel = waitForValue("label '$startsWith'") {
        all<JLabel>(mainFrame()).firstOrNull { it.text?.startsWith(startsWith) == true }
    }
}
