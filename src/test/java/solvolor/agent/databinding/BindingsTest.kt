/*
 * Checks the generated view-binding classes against the real layouts, inflated under the app
 * theme. The file-manager binding's root must be the overlay view itself. An optional view that is
 * missing must come back null, and a missing required view must make bind throw a
 * NullPointerException whose message ends with that view's id name.
 */
package solvolor.agent.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import solvolor.agent.R

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    private val inflater =
        LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Agent))

    /**
     * Removes the view from its parent so that the next bind on the same root cannot find it. The
     * parent must be a ViewGroup.
     */
    private fun detach(view: View) = (view.parent as ViewGroup).removeView(view)

    @Test
    fun fileManagerBindsTheRealLayoutAndNamesAMissingRequiredView() {
        val binding = IncludeFileManagerBinding.inflate(inflater)
        assertSame(binding.root, binding.fileManagerOverlay)
        assertEquals(R.id.fileManagerOverlay, binding.root.id)
        // These two fields are nullable, so both are checked for presence in the real layout.
        assertTrue(binding.btnDownloadFile != null && binding.fmRemotePane != null)
        assertEquals(View.GONE, binding.fmLocalProgress.visibility)

        detach(binding.btnDownloadFile!!)
        // Without btnDownloadFile, bind still succeeds and leaves that field null.
        assertNull(IncludeFileManagerBinding.bind(binding.root).btnDownloadFile)
        detach(binding.fmLocalList)
        // fmLocalList is required, so its absence makes bind fail rather than return a binding.
        val e = assertThrows(NullPointerException::class.java) { IncludeFileManagerBinding.bind(binding.root) }
        assertTrue(e.message!!, e.message!!.endsWith("id/fmLocalList"))
    }

    @Test
    fun sessionRowBindsTheRealLayoutAndNamesAMissingView() {
        val binding = ItemSessionHistoryBinding.inflate(inflater)
        assertEquals(R.id.btnStar, binding.btnStar.id)
        detach(binding.tvItemName)
        val e = assertThrows(NullPointerException::class.java) { ItemSessionHistoryBinding.bind(binding.root) }
        assertTrue(e.message!!, e.message!!.endsWith("id/tvItemName"))
    }
}
