/*
 * Checks RemoteSurfaceView's drawing by laying the view out at a chosen size, drawing it into a
 * bitmap under native graphics, and reading pixels with a per-channel tolerance, since JPEG shifts
 * colours. frame builds each message as a type byte, x and y as shorts, and the JPEG length as an
 * int, followed by the JPEG data. The tests cover full and region frames, cursor painting, reset,
 * and when the H.264 decoder starts and stops.
 */
package solvolor.agent.ui.connect

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteSurfaceViewTest {

    private val view = RemoteSurfaceView(RuntimeEnvironment.getApplication())

    /** A 64x32 JPEG frame, red on the left half and blue on the right. */
    private val full = frame(0x01, 0, 0, image(64, 32) { x, _ -> if (x < 32) Color.RED else Color.BLUE })

    private fun image(w: Int, h: Int, color: (Int, Int) -> Int): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) bmp.setPixel(x, y, color(x, y))
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
    }

    private fun frame(type: Int, x: Int, y: Int, jpeg: ByteArray): ByteArray {
        // Type 0x01 uses a 9-byte header: 1 + 2 + 2 + 4. Other types use 13 bytes, leaving four
        // zero bytes between y and the length.
        val header = if (type == 0x01) 9 else 13
        // ByteBuffer writes in big-endian order by default.
        return ByteBuffer.allocate(header + jpeg.size).put(type.toByte()).putShort(x.toShort()).putShort(y.toShort())
            .position(header - 4).putInt(jpeg.size).put(jpeg).array()
    }

    /** Lays the view out at w x h and draws it; returns a pixel reader. */
    private fun draw(w: Int, h: Int): (Int, Int) -> Int {
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(out))
        return { x, y -> out.getPixel(x, y) }
    }

    /**
     * Each of the red, green and blue channels must differ by less than 40; alpha is ignored. For
     * example, 0xFFF00808 passes as red.
     */
    private fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) < 40 }

    private fun assertColor(expected: Int, actual: Int) =
        assertTrue("expected %08x, was %08x".format(expected, actual), near(expected, actual))

    @Test
    fun fullFrameShowsItsColoursAndARegionFrameChangesOnlyItsRectangle() {
        view.onFrame(full, 64, 32, 0x01)
        var pixel = draw(64, 32)
        assertColor(Color.RED, pixel(8, 16))
        assertColor(Color.BLUE, pixel(56, 16))

        // The green 16x16 region at (8, 8) covers x and y from 8 to 23. (16, 16) lies inside it,
        // while (4, 4) and (16, 28) lie outside and must stay red.
        view.onFrame(frame(0x02, 8, 8, image(16, 16) { _, _ -> Color.GREEN }), 64, 32, 0x02)
        pixel = draw(64, 32)
        assertColor(Color.GREEN, pixel(16, 16))
        assertColor(Color.RED, pixel(4, 4))
        assertColor(Color.RED, pixel(16, 28))
        assertColor(Color.BLUE, pixel(56, 16))
    }

    @Test
    fun visibleCursorPaintsAtItsMappedPositionAndAnInvisibleOneDoesNot() {
        view.onFrame(full, 64, 32, 0x01)
        view.panX = 10f
        view.cursorX = 10
        view.cursorY = 5
        // 128x80 view: scale 2, centred 8 px down, panned 10 px right; the arrow's body at (+2, +8).
        assertColor(Color.RED, draw(128, 80)(32, 26))
        // With the cursor hidden, that pixel was the frame's red. With the cursor shown, it is the
        // arrow's white.
        view.cursorVisible = true
        assertColor(Color.WHITE, draw(128, 80)(32, 26))
        view.cursorShape = RemoteSurfaceView.CURSOR_CROSSHAIR
        // The cross's centre lies at (+12, +12); the arrow left that pixel red.
        assertColor(Color.WHITE, draw(128, 80)(42, 30))
    }

    @Test
    fun resetLeavesTheViewBlack() {
        view.onFrame(full, 64, 32, 0x01)
        view.cursorVisible = true
        // Reset is called after a frame and a visible cursor, and it must leave only black.
        view.reset()
        val pixel = draw(64, 32)
        assertColor(Color.BLACK, pixel(8, 16))
        assertColor(Color.BLACK, pixel(2, 2))
    }

    @Test
    fun h264InterFramesBeforeTheFirstKeyframeAreDroppedAndAKeyframeStartsTheDecoder() {
        // The decoder is detected by looking for a live thread with this name.
        fun decoderRunning() = Thread.getAllStackTraces().keys.any { it.name == "H264Decoder" && it.isAlive }
        // A non-keyframe that arrives first is dropped. No video size is recorded and no decoder
        // thread starts.
        view.onH264Frame(byteArrayOf(0, 0, 0, 1, 0x41), 640, 480, keyframe = false)
        assertEquals(0, view.videoSrcWidth)
        assertFalse(decoderRunning())
        // A keyframe records the source width and starts the decoder. reset stops the decoder
        // again.
        view.onH264Frame(byteArrayOf(0, 0, 0, 1, 0x65), 640, 480, keyframe = true)
        assertEquals(640, view.videoSrcWidth)
        assertTrue(decoderRunning())
        view.reset()
        assertFalse(decoderRunning())
    }
}
