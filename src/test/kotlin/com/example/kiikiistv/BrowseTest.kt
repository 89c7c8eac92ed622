/*
 * Drives the main window against XtreamStub through the Ui helpers. It browses live, movie and
 * series categories by their cards, searches and refreshes. It checks that failed or silent
 * servers end in error dialogs while the window keeps answering, and a second test checks
 * WrapLayout's preferred size.
 */
package com.example.kiikiistv

import javax.swing.JList
import javax.swing.JTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Issue 5: categories of each kind show their items as cards; search narrows them; Refresh keeps the category.
class BrowseTest {
    @Test
    fun categoriesShowCardsSearchNarrowsAndRefreshKeepsCategory() {
        Ui.setUp(savedPlaylist = true)
        main()
        val frame = Ui.mainFrame()
        Ui.selectCategory("News")
        Ui.waitFor("news cards") { Ui.cards().keys == setOf("Kiikii News", "Kiikii World") }
        // icons come from the server in the background, replacing the "No image" placeholder
        Ui.waitFor("an icon") { ((Ui.cards().getValue("Kiikii News").getComponent(1) as javax.swing.JLabel).icon.iconHeight) == 80 }

        Ui.click(frame, "Movies")
        Ui.selectCategory("Drama")
        Ui.waitFor("movie cards") { Ui.cards().keys == setOf("The Long Road", "Quiet Harbour") }
        val movie = Ui.card("The Long Road")
        Ui.edt {
            // Component 0 is the card's badge, which the test expects to carry the movie's rating.
            assertEquals("7.4", (movie.getComponent(0) as javax.swing.JLabel).text)
            assertEquals("<html>Two brothers drive across the country to bury their father.<br>Year: 2019<br>Rating: 7.4</html>", (movie as javax.swing.JComponent).toolTipText)
        }

        val search = Ui.edt { Ui.all<JTextField>(frame).first() }
        Ui.edt { search.text = "quiet" }
        Ui.waitFor("search result") { Ui.cards().keys == setOf("Quiet Harbour") }
        Ui.edt { search.text = "" }

        Ui.click(frame, "Series")
        Ui.selectCategory("Mystery")
        Ui.waitFor("series cards") { Ui.cards().keys == setOf("Harbour Lights", "Night Ferry") }

        // The category list is told apart from other lists by holding Channel objects.
        val categories = Ui.edt { Ui.all<JList<*>>(frame).first { it.model.size > 0 && it.model.getElementAt(0) is Channel } }
        Ui.click(frame, "Refresh")
        Ui.waitFor("Mystery selected again") { categories.selectedValue?.toString() == "Mystery" && Ui.cards().size == 2 }
        // XtreamStub logs every request, so two or more series category calls show that Refresh
        // asked the server again.
        assertTrue(stubs.XtreamStub.requests.count { it.contains("action=get_series_categories") } >= 2)

        XtreamClient.creds = XtreamClient.Creds(Ui.host, "demo", "refused")
        // Clearing first makes the next selection of Mystery a change, so the items load again,
        // now with the wrong password.
        Ui.edt { categories.clearSelection() }
        Ui.selectCategory("Mystery")
        assertTrue(Ui.message("Error").startsWith("Failed to load items: "))

        // while a server is silent, the window still answers; the load fails once the server goes away
        fun silentServer(step: () -> Unit) = java.net.ServerSocket(0).use { silent ->
            XtreamClient.creds = XtreamClient.Creds("http://127.0.0.1:${silent.localPort}", "demo", "demo123")
            // The listening socket is never accepted on, so the program's request connects but
            // gets no reply.
            step()
            Thread.sleep(500)
            val asked = System.currentTimeMillis()
            // An empty block on the event thread returns only once that thread is free, so this
            // measures whether the stuck load blocks the window.
            Ui.edt { }
            assertTrue(System.currentTimeMillis() - asked < 3000, "the window answers")
        }
        // Leaving silentServer closes the socket, which is expected to make the stuck load fail
        // and show the error below.
        silentServer { Ui.edt { categories.clearSelection() }; Ui.selectCategory("Mystery") }
        assertTrue(Ui.message("Error").startsWith("Failed to load items: "))
        silentServer { Ui.click(frame, "Movies") }
        assertTrue(Ui.message("Error").startsWith("Failed to load categories: "))
    }

    @Test
    fun cardsStayInOneRowBeforeThePanelHasAWidth() {
        val panel = javax.swing.JPanel(WrapLayout(java.awt.FlowLayout.LEFT, 14, 14))
        repeat(3) { panel.add(javax.swing.JLabel().apply { preferredSize = java.awt.Dimension(200, 100) }) }
        // Three 200-pixel labels plus the two 14-pixel gaps between them give 600 + 28 = 628 wide
        // and 100 high, with no gap counted around the row.
        assertEquals(java.awt.Dimension(3 * 200 + 2 * 14, 100), panel.preferredSize)
    }
}
