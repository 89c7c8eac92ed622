/*
 * Fills in and submits the real login dialog. A good password is expected to save and activate the
 * playlist and list live categories, while a wrong one still opens the main window after an error.
 */
package com.example.kiikiistv

import javax.swing.JList
import javax.swing.JPasswordField
import javax.swing.JTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Issue 4: log in through the real dialog; a wrong password still opens the window, with the code's own error.
internal fun login(pass: String) {
    main()
    val dialog = Ui.window("Kiikii TV - Login")
    Ui.edt {
        // JPasswordField extends JTextField, so this list holds the host, user and password fields
        // in window order.
        val fields = Ui.all<JTextField>(dialog)
        fields[0].text = Ui.host
        fields[1].text = "demo"
        (fields.first { it is JPasswordField }).text = pass
    }
    Ui.click(dialog, "OK")
}

class LoginTest {
    @Test
    fun loginSavesPlaylistAndListsLiveCategories() {
        Ui.setUp(savedPlaylist = false)
        login("demo123")
        val frame = Ui.mainFrame()
        Ui.waitFor("live categories") {
            Ui.all<JList<*>>(frame).any { l -> (0 until l.model.size).map { l.model.getElementAt(it).toString() } == listOf("News", "Sports") }
        }
        assertEquals(XtreamClient.Creds(Ui.host, "demo", "demo123"), XtreamClient.creds)
        assertEquals("demo@${Ui.host}", Playlists.active()?.name)
        // The saved playlist file is expected to hold the password as written.
        assertTrue(java.io.File(Ui.home, ".kiikiistv/playlists.json").readText().contains("demo123"))
    }
}

class WrongPasswordTest {
    @Test
    fun wrongPasswordShowsFailedToLoadCategories() {
        Ui.setUp(savedPlaylist = false)
        login("nope")
        assertTrue(Ui.message("Error").startsWith("Failed to load categories: "))
        assertTrue(Ui.mainFrame().isShowing)
    }
}
