/*
 * Exercises SessionHistory's two lists. The recent list keeps at most fifteen entries, newest
 * first, and moves a repeated code to the front with its new values. Favourites toggle by code,
 * copying the password and name from history, and are replaced in place by code. updateName
 * renames an entry in both lists.
 */
package solvolor.agent.ui.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionHistoryTest {

    private val history = SessionHistory(RuntimeEnvironment.getApplication())

    private fun codes(list: List<SessionEntry>) = list.map { it.code }

    @Test
    fun recentListIsNewestFirstMovesARepeatAndKeepsFifteen() {
        for (i in 1..15) history.add(SessionEntry("c$i"))
        // Re-adding c3 moves it to the front with the new password. The list stays at 15, because
        // the old c3 is replaced rather than kept.
        history.add(SessionEntry("c3", "pw"))
        assertEquals(listOf("c3", "c15", "c14"), codes(history.getHistory()).take(3))
        assertEquals(15, history.getHistory().size)
        assertEquals("pw", history.getHistory()[0].password)

        // A sixteenth distinct code pushes out the oldest one, c1.
        history.add(SessionEntry("c16"))
        assertEquals(15, history.getHistory().size)
        assertFalse("c1" in codes(history.getHistory()))

        // Removing the front entry makes c3 the newest again.
        history.remove("c16")
        assertEquals("c3", history.getHistory()[0].code)
    }

    @Test
    fun favouritesToggleFromHistoryAndAreReplacedOrRemovedByCode() {
        history.add(SessionEntry("a", "pw", "Office"))
        assertTrue(history.toggleFavorite("a"))
        assertTrue(history.isFavorite("a"))
        val fav = history.getFavorites().single()
        assertEquals("pw" to "Office", fav.password to fav.name)
        assertFalse(history.toggleFavorite("a"))
        assertFalse(history.isFavorite("a"))

        // A code that is not in history still becomes a favourite, with an empty password and
        // name.
        assertTrue(history.toggleFavorite("unknown"))
        assertEquals("" to "", history.getFavorites().single().let { it.password to it.name })

        // Adding a code that is already a favourite replaces it in place. The order stays a,
        // unknown, and the password is updated to "new".
        history.addToFavorites(SessionEntry("a"))
        history.addToFavorites(SessionEntry("unknown", "new"))
        assertEquals(listOf("a", "unknown"), codes(history.getFavorites()))
        assertEquals("new", history.getFavorites()[1].password)

        history.removeFromFavorites("a")
        assertEquals(listOf("unknown"), codes(history.getFavorites()))
    }

    @Test
    fun updateNameRenamesInBothListsAndIgnoresAnUnknownCode() {
        history.add(SessionEntry("a", "pw", "Old"))
        history.toggleFavorite("a")
        history.updateName("a", "New")
        // A code in neither list changes nothing.
        history.updateName("none", "Other")
        assertEquals(listOf("New"), history.getHistory().map { it.name })
        assertEquals(listOf("New"), history.getFavorites().map { it.name })
    }
}
