/*
 * Binds SessionHistoryAdapter rows directly, without a RecyclerView, from four entries of
 * different ages. Every callback is recorded as a line of text. The tests check what each row
 * shows in history mode and in favourites mode, and which callback each gesture fires.
 */
package solvolor.agent.ui.connect

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionHistoryAdapterTest {

    private val calls = mutableListOf<String>()
    private val now = System.currentTimeMillis()
    /**
     * The ages are 0, 150 s, 2 h and 25 h. 150 s truncates to 2 minutes, and 25 h is old enough
     * that the row shows a date.
     */
    private val items = listOf(
        SessionEntry("111", timestamp = now),
        SessionEntry("222", name = "Office", timestamp = now - 150_000),
        SessionEntry("333", timestamp = now - 7_200_000),
        SessionEntry("444", timestamp = now - 90_000_000),
    )

    /**
     * Only "222" counts as starred.
     */
    private fun adapter(favorites: Boolean) = SessionHistoryAdapter(
        items, favorites,
        onSelect = { calls += "select ${it.code}" },
        onDelete = { calls += "delete $it" },
        onToggleStar = { calls += "star $it" },
        onRename = { calls += "rename ${it.code}" },
        isStarred = { it == "222" },
    )

    private fun bind(adapter: SessionHistoryAdapter, position: Int): SessionHistoryAdapter.VH {
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, position)
        return holder
    }

    private fun starRes(holder: SessionHistoryAdapter.VH) = shadowOf(holder.btnStar.drawable).createdFromResId

    @Test
    fun historyRowShowsNameOrCodeRelativeDateAndStar() {
        val adapter = adapter(favorites = false)
        val rows = (0..3).map { bind(adapter, it) }
        // A row shows its name, or its code when the name is empty. A named row also shows the
        // code.
        assertEquals(listOf("111", "Office", "333", "444"), rows.map { it.tvName.text.toString() })
        assertEquals("222", rows[1].tvCode.text.toString())
        assertEquals(
            listOf("только что", "2 мин назад", "2 ч назад", java.text.SimpleDateFormat("dd.MM.yy")
                .format(java.util.Date(now - 90_000_000))),
            rows.map { it.tvDate.text.toString() })
        assertEquals(View.VISIBLE, rows[0].btnStar.visibility)
        // History mode shows the star and hides delete.
        assertEquals(View.GONE, rows[0].btnDelete.visibility)
        assertEquals(android.R.drawable.btn_star_big_off, starRes(rows[0]))
        assertEquals(android.R.drawable.btn_star_big_on, starRes(rows[1]))
    }

    @Test
    fun favouritesRowShowsDeleteAndHidesDateAndStar() {
        val row = bind(adapter(favorites = true), 0)
        assertEquals(View.VISIBLE, row.btnDelete.visibility)
        assertEquals(View.GONE, row.btnStar.visibility)
        assertEquals(View.GONE, row.tvDate.visibility)
    }

    @Test
    fun tapLongPressStarAndDeleteCallBackWithTheRowsSession() {
        val row = bind(adapter(favorites = false), 1)
        row.itemView.performClick()
        assertTrue(row.itemView.performLongClick())
        row.btnStar.performClick()
        // performClick fires the listener even though the delete button is hidden in this mode.
        row.btnDelete.performClick()
        // select and rename receive the entry, which is printed here by its code. star and delete
        // receive the code itself.
        assertEquals(listOf("select 222", "rename 222", "star 222", "delete 222"), calls)
    }
}
