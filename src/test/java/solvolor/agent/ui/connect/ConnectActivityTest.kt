/*
 * Drives ConnectActivity through its real views against a local relay on fixed port 8765 that
 * serves one session. Socket callbacks reach the activity as tasks posted to the main looper, so
 * waitFor idles that looper repeatedly until a condition holds. Some tests seed SessionHistory
 * through a separate instance before the lazily created activity exists, so the activity's first
 * refreshLists already shows the seeded rows. Other tests check the connect flow, the rejection
 * and failure texts, and the file manager overlay.
 */
package solvolor.agent.ui.connect

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import relay.RelayStub
import solvolor.agent.R

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {

    private val relay = RelayStub(8765, listOf(RelayStub.Agent("123456", "secret", "Office-PC")))
    private val controller = Robolectric.buildActivity(ConnectActivity::class.java)
    /**
     * Set up on first access. Seeding SessionHistory before that access puts the seeded rows into
     * the lists built in onCreate.
     */
    private val activity by lazy { controller.setup().get() }

    @Before
    fun startRelay() {
        relay.start()
        relay.started.await(5, SECONDS)
    }

    @After
    fun stop() {
        // Destroying the activity runs onDestroy, which disconnects any client still open.
        controller.destroy()
        relay.stop(1000)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun status() = view<TextView>(R.id.tvStatus).text.toString()

    /** Runs what the socket's thread posted until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // 500 rounds of a 10 ms sleep give about five seconds, plus the time spent idling the
        // looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        // The current status text is put into the failure message, to show where the flow stopped.
        throw AssertionError("timed out; status: ${status()}")
    }

    private fun connect(code: String, password: String) {
        view<EditText>(R.id.etCode).setText(code)
        view<EditText>(R.id.etPassword).setText(password)
        view<View>(R.id.btnConnect).performClick()
    }

    private fun join() {
        connect("123456", "secret")
        waitFor { view<View>(R.id.remoteScreen).visibility == View.VISIBLE }
    }

    /** The row at position in a list, laid out as the screen shows it. */
    private fun row(listId: Int, position: Int): SessionHistoryAdapter.VH {
        // Idling first lets pending layout passes run, so view holders exist for the positions
        // asked for.
        shadowOf(Looper.getMainLooper()).idle()
        return view<RecyclerView>(listId).findViewHolderForAdapterPosition(position) as SessionHistoryAdapter.VH
    }

    private fun count(listId: Int) = view<RecyclerView>(listId).adapter!!.itemCount

    @Test
    fun goodCodeAndPasswordShowTheHostAndTheRemoteScreenAndRecordTheSession() {
        join()
        // The joined status names the host that the relay sent in JOINED.
        assertEquals("Подключено к Office-PC", status())
        assertEquals(View.GONE, view<View>(R.id.connectForm).visibility)
        assertEquals(1, count(R.id.rvHistory))
        // A fresh SessionHistory reads back the stored list, which shows that the join was
        // persisted and not only displayed.
        assertEquals("123456", SessionHistory(activity).getHistory().single().code)
    }

    @Test
    fun emptyCodeConnectsNothing() {
        // The code is a single space, which trims to empty.
        connect(" ", "secret")
        assertNotNull(view<EditText>(R.id.etCode).error)
        // Gives any socket that was wrongly opened time to reach the relay before the relay's
        // connections are checked.
        Thread.sleep(300)
        assertTrue(relay.connections.isEmpty())
    }

    @Test
    fun wrongPasswordShowsTheRejection() {
        connect("123456", "wrong")
        waitFor { status() == "Подключение отклонено" }
        assertEquals(View.GONE, view<View>(R.id.remoteScreen).visibility)
    }

    @Test
    fun failedConnectionShowsTheFailure() {
        // With the relay stopped first, the connection attempt fails.
        relay.stop(1000)
        connect("123456", "secret")
        waitFor { status() == "Не удалось подключиться" }
        // Waits and idles again, so any later state from the failed client is processed. The
        // failure text must still be shown, because onState cleared signaling on FAILED.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Не удалось подключиться", status())
    }

    @Test
    fun starMovesASessionIntoFavouritesAndDeleteTakesItOut() {
        SessionHistory(RuntimeEnvironment.getApplication()).add(SessionEntry("123456", "secret"))
        // The star tap refreshes both lists. The history row is fetched again afterwards so that
        // its star drawable reflects the new state.
        row(R.id.rvHistory, 0).btnStar.performClick()
        assertEquals(1, count(R.id.rvFavorites))
        assertEquals(android.R.drawable.btn_star_big_on,
            shadowOf(row(R.id.rvHistory, 0).btnStar.drawable).createdFromResId)
        row(R.id.rvFavorites, 0).btnDelete.performClick()
        assertEquals(0, count(R.id.rvFavorites))
    }

    @Test
    fun renameShowsTheNewNameInBothLists() {
        SessionHistory(RuntimeEnvironment.getApplication()).add(SessionEntry("123456", "secret"))
        row(R.id.rvHistory, 0).btnStar.performClick()
        // A long press on a row opens the rename dialog, whose content view is the EditText.
        row(R.id.rvFavorites, 0).itemView.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Офис")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The rename is stored by code, so the history row and the favourites row both show the
        // new name.
        assertEquals("Офис", row(R.id.rvHistory, 0).tvName.text.toString())
        assertEquals("Офис", row(R.id.rvFavorites, 0).tvName.text.toString())
    }

    @Test
    fun disconnectHidesTheRemoteScreen() {
        join()
        view<View>(R.id.btnDisconnect).performClick()
        // Checked straight after the click, with no looper idle in between.
        assertEquals(View.GONE, view<View>(R.id.remoteScreen).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.connectForm).visibility)
    }

    @Test
    fun fileManagerListsTheFilesFolderWithSizesAndOpensASubfolder() {
        val files = activity.filesDir
        // 1536 bytes is shown as "1 KB" because sizes are truncated. The folder shows a folder
        // marker instead of a size.
        File(files, "a.txt").writeBytes(ByteArray(1536))
        File(files, "sub").mkdir()
        File(files, "sub/b.bin").writeBytes(ByteArray(10))
        join()
        view<View>(R.id.btnFiles).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.fileManagerOverlay).visibility)
        // The remote pane shows its empty marker, since the remote list is given no items.
        assertEquals(View.VISIBLE, view<View>(R.id.fmRemoteEmpty).visibility)

        fun rows(): List<String> {
            shadowOf(Looper.getMainLooper()).idle()
            val list = view<RecyclerView>(R.id.fmLocalList)
            return (0 until list.adapter!!.itemCount).map {
                val vh = list.findViewHolderForAdapterPosition(it) as FileListAdapter.VH
                "${vh.text1.text} ${vh.text2.text}"
            }
        }
        assertEquals(listOf("a.txt 1 KB", "sub 📁"), rows())
        assertEquals(files.path, view<TextView>(R.id.fmLocalPath).text.toString())
        // Position 1 is "sub". Tapping it lists that folder and updates the path shown.
        view<RecyclerView>(R.id.fmLocalList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf("b.bin 10 B"), rows())
        assertEquals(File(files, "sub").path, view<TextView>(R.id.fmLocalPath).text.toString())

        view<View>(R.id.btnCloseFileManager).performClick()
        assertEquals(View.GONE, view<View>(R.id.fileManagerOverlay).visibility)
    }
}
