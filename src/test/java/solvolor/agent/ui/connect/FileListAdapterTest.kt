/*
 * Checks FileItem.displaySize, which truncates each size to whole units, and FileListAdapter's
 * rows, which show a name and a size and pass the bound item to the click callback.
 */
package solvolor.agent.ui.connect

import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileListAdapterTest {

    @Test
    fun displaySizeTruncatesToWholeUnitsAndMarksFolders() {
        // 1023 stays in bytes. 1536 / 1024 = 1.5 truncates to 1 KB. 5 MiB + 1 truncates to 5 MB,
        // and 3 GiB gives 3 GB.
        val sizes = listOf(1023L, 1536L, 5L * 1024 * 1024 + 1, 3L * 1024 * 1024 * 1024)
        assertEquals(listOf("1023 B", "1 KB", "5 MB", "3 GB"), sizes.map { FileItem("f", it, false).displaySize })
        // A directory shows the folder marker whatever its length is.
        assertEquals("📁", FileItem("d", 4096, true).displaySize)
    }

    @Test
    fun rowsShowNameAndSizeAndClickThroughToTheirItem() {
        val clicked = mutableListOf<FileItem>()
        val adapter = FileListAdapter { clicked += it }
        val items = listOf(FileItem("a.txt", 1536, false), FileItem("sub", 0, true))
        adapter.updateItems(items)
        assertEquals(2, adapter.itemCount)
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        // Binds position 1 directly, without a RecyclerView, to the folder item.
        adapter.onBindViewHolder(holder, 1)
        assertEquals("sub" to "📁", holder.text1.text.toString() to holder.text2.text.toString())
        // The click hands over the bound item itself.
        holder.itemView.performClick()
        assertEquals(listOf(items[1]), clicked)
    }
}
