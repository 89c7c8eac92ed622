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

        val categories = Ui.edt { Ui.all<JList<*>>(frame).first { it.model.size > 0 && it.model.getElementAt(0) is Channel } }
        Ui.click(frame, "Refresh")
        Ui.waitFor("Mystery selected again") { categories.selectedValue?.toString() == "Mystery" && Ui.cards().size == 2 }
        assertTrue(stubs.XtreamStub.requests.count { it.contains("action=get_series_categories") } >= 2)

        XtreamClient.creds = XtreamClient.Creds(Ui.host, "demo", "refused")
        Ui.edt { categories.clearSelection() }
        Ui.selectCategory("Mystery")
        assertTrue(Ui.message("Error").startsWith("Failed to load items: "))
    }
}
