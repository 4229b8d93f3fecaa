/*
 * Displays a remote screen inside a FrameLayout from one of two streams: H.264 NAL units, or JPEG
 * full frames and region patches. onH264Frame gates and queues NAL units under h264BufferLock.
 * ensureDecoder then builds a MediaCodec that renders into the child TextureView's surface or,
 * failing that, decodes into byte buffers, and a background thread running decodeLoop feeds the
 * queue to the codec. JPEG frames and ByteBuffer-mode H.264 output both land in jpegBitmap, which
 * is swapped or patched under bufferLock, and dispatchDraw holds the same lock while drawing it.
 * dispatchDraw and updateVideoLayout apply the same fit, zoom and pan mapping, so the bitmap, the
 * TextureView and the remote cursor line up. reset tears down the decoder and clears all frame,
 * cursor and zoom state.
 */
package solvolor.agent.ui.connect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue

class RemoteSurfaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "RemoteSurfaceView"
        private const val FRAME_TYPE_FULL: Byte = 0x01
        private const val FRAME_TYPE_REGION: Byte = 0x02

        const val CURSOR_DEFAULT = "default"
        const val CURSOR_POINTER = "pointer"
        const val CURSOR_TEXT = "text"
        const val CURSOR_WAIT = "wait"
        const val CURSOR_CROSSHAIR = "crosshair"
        const val CURSOR_MOVE = "move"
        const val CURSOR_NS_RESIZE = "ns-resize"
        const val CURSOR_EW_RESIZE = "ew-resize"
        const val CURSOR_NESW_RESIZE = "nesw-resize"
        const val CURSOR_NWSE_RESIZE = "nwse-resize"

        private const val MIN_ZOOM = 1.0f
        private const val MAX_ZOOM = 4.0f
    }

    // H.264 TextureView
    private var videoTexture: TextureView? = null
    /**
     * Current codec, created in ensureDecoder and read once by decodeLoop when its thread starts;
     * it is released by stopDecoderInternal or when ensureDecoder's configure or start fails.
     */
    private var decoder: MediaCodec? = null

    /**
     * Output surface wrapping the TextureView's SurfaceTexture; it is set when the texture becomes
     * available and nulled when it is destroyed, so ensureDecoder can pick Surface mode only while
     * a texture exists.
     */
    @Volatile private var decoderSurface: Surface? = null
    /**
     * True between a successful codec.start() and teardown; ensureDecoder reuses the codec only
     * while this is set, and decodeLoop clears it on a Surface-mode output error.
     */
    @Volatile private var decoderStarted = false
    /**
     * Stop flag for decodeLoop; stopDecoderInternal clears it before joining, so the thread leaves
     * its loop.
     */
    @Volatile private var decoderThreadRunning = false
    private var decoderThread: Thread? = null
    /**
     * Chooses how decodeLoop hands off output: render straight to the surface, or convert each
     * image to a Bitmap. dispatchDraw also reads it to decide whether to paint jpegBitmap.
     */
    @Volatile private var decoderSurfaceMode = true  // true=Surface, false=ByteBuffer fallback
    /**
     * Keyframe gate: while true, onH264Frame drops non-key NAL units. It is re-armed whenever a
     * decoder is rebuilt or stopped.
     */
    @Volatile private var awaitingKeyframe = true
    /**
     * Size the running codec was configured for; it is zeroed on stop, so the next ensureDecoder
     * call always rebuilds.
     */
    private var codecWidth = 0
    private var codecHeight = 0

    // H.264 NAL unit queue: onH264Frame feeds → decoder thread consumes
    private data class PendingNal(val data: ByteArray, val keyframe: Boolean)
    /**
     * Lock-free handoff between the caller of onH264Frame and the decoder thread; decodeLoop peeks
     * at the head and removes it only once the codec has taken or dropped it.
     */
    private val nalQueue = ConcurrentLinkedQueue<PendingNal>()
    /**
     * Serializes onH264Frame with resetDecoder, so a decoder cannot be torn down while a frame is
     * being gated, sized or queued.
     */
    private val h264BufferLock = Any()

    // JPEG screen dimensions
    private var screenW = 0
    /**
     * Remote screen size for JPEG frames, set together with jpegBitmap under bufferLock.
     */
    private var screenH = 0

    // JPEG frame buffer
    @Volatile
    private var jpegBitmap: Bitmap? = null
    /**
     * Guards the swap and recycle of jpegBitmap. Both decode paths hold it when replacing the
     * bitmap and dispatchDraw holds it while drawing, so a bitmap is not recycled mid-draw.
     */
    private val bufferLock = Any()

    // H.264 video track
    @Volatile
    private var h264Mode = false
    /**
     * Size sent with the latest accepted NAL. It also sizes the SurfaceTexture buffer when the
     * texture appears, with 1920x1080 used before any frame has arrived.
     */
    @Volatile
    private var h264VideoWidth = 0
    @Volatile
    private var h264VideoHeight = 0

    /**
     * Source size of the active stream: the H.264 size once any NAL has been accepted (h264Mode
     * stays set until reset), otherwise the last JPEG screen size. Both are 0 before any frame.
     */
    val videoSrcWidth: Int
        get() = if (h264Mode) h264VideoWidth else screenW

    val videoSrcHeight: Int
        get() = if (h264Mode) h264VideoHeight else screenH

    // Drawing
    private val cursorPaint = Paint().apply { color = Color.WHITE; isAntiAlias = true; style = Paint.Style.FILL }
    /**
     * Each cursor shape is filled white over a black copy offset one pixel down and right, which
     * gives a drop shadow.
     */
    private val cursorShadowPaint = Paint().apply { color = Color.BLACK; isAntiAlias = true; style = Paint.Style.FILL }
    /**
     * Bitmap filtering smooths the frame when zoom scales it up.
     */
    private val bitmapPaint = Paint().apply { isFilterBitmap = true }
    /**
     * Cursor outlines are built once in init, in pixel units relative to the point drawn at the
     * cursor position.
     */
    private val arrowPath = Path()
    private val arrowShadowPath = Path()
    private val ibeamPath = Path()
    private val ibeamShadowPath = Path()
    private val handPath = Path()
    private val handShadowPath = Path()
    private val crossPath = Path()
    private val crossShadowPath = Path()
    private val hourglassPath = Path()
    private val hourglassShadowPath = Path()

    // Cursor state
    var cursorX: Int = 0
    /**
     * Cursor position in remote-screen pixels; dispatchDraw maps it through the same scale and
     * offset as the frame.
     */
    var cursorY: Int = 0
    var cursorVisible: Boolean = false
    /**
     * Any value other than the mapped names falls back to the arrow, including the resize names
     * and CURSOR_DEFAULT.
     */
    var cursorShape: String = CURSOR_DEFAULT

    // Zoom/pan state
    var zoomFactor: Float = MIN_ZOOM
        set(value) {
            // Clamped to 1..4, so 5 becomes 4 and 0.5 becomes 1. The relayout and redraw are
            // posted to run on the UI thread.
            field = value.coerceIn(MIN_ZOOM, MAX_ZOOM)
            post { updateVideoLayout(); invalidate() }
        }
    /**
     * Pan offsets in view pixels, applied unscaled as the TextureView translation and added to the
     * overlay offset in dispatchDraw. Setting them alone redraws nothing; updateVideoLayoutPublic
     * or an invalidate must follow.
     */
    var panX: Float = 0f
    var panY: Float = 0f

    /**
     * Sizes the TextureView child to the source aspect ratio times zoom, centred by gravity and
     * shifted by pan. For example, a 1080x2000 view showing 1920x1080 video gets a base scale of
     * min(0.5625, 1.85) = 0.5625, and at zoom 2 the texture becomes 2160x1215, larger than the
     * view.
     */
    private fun updateVideoLayout() {
        try {
            val vt = videoTexture ?: return
            val vw = if (h264Mode) h264VideoWidth else screenW
            val vh = if (h264Mode) h264VideoHeight else screenH
            // Returns early before the first H.264 or JPEG frame or before the first layout,
            // leaving the initial MATCH_PARENT size. onSizeChanged, the texture listener and each
            // H.264 frame call it again.
            if (vw <= 0 || vh <= 0) return
            if (width <= 0 || height <= 0) return

            // Compute fitted size (letterbox or pillarbox) with zoom
            val scaleX = width.toFloat() / vw
            val scaleY = height.toFloat() / vh
            val baseScale = minOf(scaleX, scaleY)
            val scale = zoomFactor * baseScale
            val scaledW = (vw * scale).toInt()
            val scaledH = (vh * scale).toInt()

            val lp = vt.layoutParams as LayoutParams
            // Layout params are reassigned only when the size changes, because assigning them
            // requests a new layout pass.
            if (lp.width != scaledW || lp.height != scaledH) {
                lp.width = scaledW
                lp.height = scaledH
                lp.gravity = Gravity.CENTER
                vt.layoutParams = lp
            }
            // Translation is applied on every call, so a pan change takes effect without a
            // relayout.
            vt.translationX = panX
            vt.translationY = panY
        } catch (e: Exception) {
            Log.e(TAG, "updateVideoLayout error", e)
        }
    }

    /**
     * Refits the texture whenever the container itself is resized.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateVideoLayout()
    }

    // Public access to updateVideoLayout
    fun updateVideoLayoutPublic() = updateVideoLayout()

    init {
        try {
            // Arrow cursor
            arrowPath.moveTo(0f, 0f)
            arrowPath.lineTo(0f, 22f)
            arrowPath.lineTo(5f, 18f)
            arrowPath.lineTo(9f, 26f)
            arrowPath.lineTo(12f, 25f)
            arrowPath.lineTo(8f, 17f)
            arrowPath.lineTo(14f, 17f)
            arrowPath.close()

            // Each shadow path repeats its shape shifted by (1,1); dispatchDraw draws the shadow
            // first, so the white shape sits on top.
            arrowShadowPath.moveTo(1f, 1f)
            arrowShadowPath.lineTo(1f, 23f)
            arrowShadowPath.lineTo(6f, 19f)
            arrowShadowPath.lineTo(10f, 27f)
            arrowShadowPath.lineTo(13f, 26f)
            arrowShadowPath.lineTo(9f, 18f)
            arrowShadowPath.lineTo(15f, 18f)
            arrowShadowPath.close()

            // I-beam cursor (text)
            ibeamPath.moveTo(0f, 0f)
            ibeamPath.lineTo(8f, 0f)
            ibeamPath.lineTo(8f, 3f)
            ibeamPath.lineTo(5.5f, 3f)
            ibeamPath.lineTo(5.5f, 19f)
            ibeamPath.lineTo(8f, 19f)
            ibeamPath.lineTo(8f, 22f)
            ibeamPath.lineTo(0f, 22f)
            ibeamPath.lineTo(0f, 19f)
            ibeamPath.lineTo(2.5f, 19f)
            ibeamPath.lineTo(2.5f, 3f)
            ibeamPath.lineTo(0f, 3f)
            ibeamPath.close()

            ibeamShadowPath.moveTo(1f, 1f)
            ibeamShadowPath.lineTo(9f, 1f)
            ibeamShadowPath.lineTo(9f, 4f)
            ibeamShadowPath.lineTo(6.5f, 4f)
            ibeamShadowPath.lineTo(6.5f, 20f)
            ibeamShadowPath.lineTo(9f, 20f)
            ibeamShadowPath.lineTo(9f, 23f)
            ibeamShadowPath.lineTo(1f, 23f)
            ibeamShadowPath.lineTo(1f, 20f)
            ibeamShadowPath.lineTo(3.5f, 20f)
            ibeamShadowPath.lineTo(3.5f, 4f)
            ibeamShadowPath.lineTo(1f, 4f)
            ibeamShadowPath.close()

            // Hand/pointer cursor
            handPath.moveTo(8f, 0f)
            handPath.lineTo(8f, 10f)
            handPath.lineTo(12f, 10f)
            handPath.lineTo(12f, 5f)
            handPath.lineTo(14f, 5f)
            handPath.lineTo(14f, 12f)
            handPath.lineTo(16f, 12f)
            handPath.lineTo(16f, 6f)
            handPath.lineTo(18f, 6f)
            handPath.lineTo(18f, 14f)
            handPath.lineTo(20f, 14f)
            handPath.lineTo(20f, 8f)
            handPath.lineTo(22f, 8f)
            handPath.lineTo(22f, 20f)
            handPath.lineTo(18f, 26f)
            handPath.lineTo(6f, 26f)
            handPath.lineTo(2f, 18f)
            handPath.lineTo(2f, 14f)
            handPath.lineTo(4f, 12f)
            handPath.lineTo(6f, 12f)
            handPath.lineTo(6f, 4f)
            handPath.lineTo(8f, 2f)
            handPath.close()

            handShadowPath.moveTo(9f, 1f)
            handShadowPath.lineTo(9f, 11f)
            handShadowPath.lineTo(13f, 11f)
            handShadowPath.lineTo(13f, 6f)
            handShadowPath.lineTo(15f, 6f)
            handShadowPath.lineTo(15f, 13f)
            handShadowPath.lineTo(17f, 13f)
            handShadowPath.lineTo(17f, 7f)
            handShadowPath.lineTo(19f, 7f)
            handShadowPath.lineTo(19f, 15f)
            handShadowPath.lineTo(21f, 15f)
            handShadowPath.lineTo(21f, 9f)
            handShadowPath.lineTo(23f, 9f)
            handShadowPath.lineTo(23f, 21f)
            handShadowPath.lineTo(19f, 27f)
            handShadowPath.lineTo(7f, 27f)
            handShadowPath.lineTo(3f, 19f)
            handShadowPath.lineTo(3f, 15f)
            handShadowPath.lineTo(5f, 13f)
            handShadowPath.lineTo(7f, 13f)
            handShadowPath.lineTo(7f, 5f)
            handShadowPath.lineTo(9f, 3f)
            handShadowPath.close()

            // Crosshair cursor
            crossPath.moveTo(10f, 0f); crossPath.lineTo(14f, 0f)
            crossPath.lineTo(14f, 10f); crossPath.lineTo(24f, 10f)
            crossPath.lineTo(24f, 14f); crossPath.lineTo(14f, 14f)
            crossPath.lineTo(14f, 24f); crossPath.lineTo(10f, 24f)
            crossPath.lineTo(10f, 14f); crossPath.lineTo(0f, 14f)
            crossPath.lineTo(0f, 10f); crossPath.lineTo(10f, 10f)
            crossPath.close()

            crossShadowPath.moveTo(11f, 1f); crossShadowPath.lineTo(15f, 1f)
            crossShadowPath.lineTo(15f, 11f); crossShadowPath.lineTo(25f, 11f)
            crossShadowPath.lineTo(25f, 15f); crossShadowPath.lineTo(15f, 15f)
            crossShadowPath.lineTo(15f, 25f); crossShadowPath.lineTo(11f, 25f)
            crossShadowPath.lineTo(11f, 15f); crossShadowPath.lineTo(1f, 15f)
            crossShadowPath.lineTo(1f, 11f); crossShadowPath.lineTo(11f, 11f)
            crossShadowPath.close()

            // Wait cursor (simplified hourglass)
            hourglassPath.moveTo(1f, 0f); hourglassPath.lineTo(13f, 0f)
            hourglassPath.lineTo(13f, 2f); hourglassPath.lineTo(11f, 2f)
            hourglassPath.lineTo(7.5f, 10.5f); hourglassPath.lineTo(7.5f, 12.5f)
            hourglassPath.lineTo(11f, 21f); hourglassPath.lineTo(13f, 21f)
            hourglassPath.lineTo(13f, 23f); hourglassPath.lineTo(1f, 23f)
            hourglassPath.lineTo(1f, 21f); hourglassPath.lineTo(3f, 21f)
            hourglassPath.lineTo(6.5f, 12.5f); hourglassPath.lineTo(6.5f, 10.5f)
            hourglassPath.lineTo(3f, 2f); hourglassPath.lineTo(1f, 2f)
            hourglassPath.close()

            hourglassShadowPath.moveTo(2f, 1f); hourglassShadowPath.lineTo(14f, 1f)
            hourglassShadowPath.lineTo(14f, 3f); hourglassShadowPath.lineTo(12f, 3f)
            hourglassShadowPath.lineTo(8.5f, 11.5f); hourglassShadowPath.lineTo(8.5f, 13.5f)
            hourglassShadowPath.lineTo(12f, 22f); hourglassShadowPath.lineTo(14f, 22f)
            hourglassShadowPath.lineTo(14f, 24f); hourglassShadowPath.lineTo(2f, 24f)
            hourglassShadowPath.lineTo(2f, 22f); hourglassShadowPath.lineTo(4f, 22f)
            hourglassShadowPath.lineTo(7.5f, 13.5f); hourglassShadowPath.lineTo(7.5f, 11.5f)
            hourglassShadowPath.lineTo(4f, 3f); hourglassShadowPath.lineTo(2f, 3f)
            hourglassShadowPath.close()

            // Create TextureView for H.264 video; it renders inline in the
            // view hierarchy, so the overlay in dispatchDraw draws on top.
            val tex = TextureView(context)
            tex.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    Log.i(TAG, "TextureView Surface available ${width}x${height}")
                    try {
                        // Before any H.264 frame the buffer defaults to 1920x1080; ensureDecoder
                        // resizes it to the real video size.
                        val bufW = if (h264VideoWidth > 0) h264VideoWidth else 1920
                        val bufH = if (h264VideoHeight > 0) h264VideoHeight else 1080
                        surface.setDefaultBufferSize(bufW, bufH)
                        // Only publishes the surface. A decoder already running in ByteBuffer mode
                        // keeps that mode until ensureDecoder rebuilds it, on a size change or
                        // after a reset.
                        decoderSurface = Surface(surface)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to create decoder surface", e)
                    }
                    post { updateVideoLayout() }
                }
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                    // Reposition video texture to fit new view size
                    post { updateVideoLayout() }
                }
                // Clears the surface before stopping the codec, so the next ensureDecoder skips
                // Surface mode until a new texture exists. Returning true lets the TextureView
                // release the SurfaceTexture.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    Log.i(TAG, "TextureView Surface destroyed — stopping decoder")
                    decoderSurface = null
                    resetDecoder()
                    return true
                }
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }
            tex.isOpaque = true
            videoTexture = tex
            // Position/size are set dynamically via updateVideoLayout()
            // to match the H.264 video aspect ratio.
            addView(tex, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

            setWillNotDraw(false)
            // Allow children to draw outside bounds when zoomed/panned.
            clipChildren = false
            clipToPadding = false
            setBackgroundColor(Color.BLACK)
            Log.i(TAG, "RemoteSurfaceView initialized (FrameLayout+TextureView)")
        } catch (e: Exception) {
            Log.e(TAG, "FATAL: init failed", e)
        }
    }

    // ================================================================
    // H.264 DECODER
    // ================================================================

    /** Called when an H.264 NAL unit arrives. */
    fun onH264Frame(nalu: ByteArray, width: Int, height: Int, keyframe: Boolean) {
        // Empty units are dropped before the lock is taken.
        if (nalu.isEmpty()) return

        synchronized(h264BufferLock) {
            // Gate: after reset, discard inter-frames until next keyframe
            // to prevent green/corrupted artifacts from broken reference chain.
            if (awaitingKeyframe && !keyframe) {
                return
            }

            // Any accepted NAL switches the view into H.264 mode until reset, so in Surface mode
            // dispatchDraw stops painting the JPEG bitmap.
            h264Mode = true
            h264VideoWidth = width
            h264VideoHeight = height

            // Create/recreate decoder if dimensions changed
            if (!ensureDecoder(width, height)) return

            // Queue for decoder thread
            nalQueue.offer(PendingNal(nalu, keyframe))

            // Unblock after first keyframe arrives (inter-frames allowed again)
            if (awaitingKeyframe && keyframe) {
                awaitingKeyframe = false
                Log.i(TAG, "H264: keyframe queued, decoder active")
            }

            // Update video texture aspect ratio + container size
            post { updateVideoLayout() }
        }
    }


    /**
     * Returns true at once when a running codec already matches the size. Otherwise it tears the
     * codec down and builds a new one, trying Surface output first and ByteBuffer output second.
     * False means no codec could start, and onH264Frame drops the frame. Each rebuild clears the
     * queue and re-arms the keyframe gate; a keyframe that triggered the rebuild reopens the gate
     * right after it is queued.
     */
    private fun ensureDecoder(width: Int, height: Int): Boolean {
        if (decoder != null && decoderStarted && codecWidth == width && codecHeight == height) {
            return true
        }
        stopDecoderInternal()

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        // An input buffer must hold a whole NAL unit (2 MB = 2,097,152 bytes requested);
        // decodeLoop skips any unit larger than the buffer it receives.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024) // 2 MB max NAL
        codecWidth = width
        codecHeight = height
        awaitingKeyframe = true  // block inter-frames until next keyframe

        // Match the texture buffer to the video size
        videoTexture?.surfaceTexture?.setDefaultBufferSize(width, height)

        // Phase 1: Try Surface mode (preferred)
        val surface = decoderSurface
        // A surface whose texture has been released reports isValid as false, which sends the
        // build straight to ByteBuffer mode.
        if (surface != null && surface.isValid) {
            try {
                val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                decoder = codec // held from creation so that a failed configure or start releases it
                codec.configure(format, surface, null, 0)
                codec.start()
                decoderStarted = true
                decoderSurfaceMode = true
                decoderThreadRunning = true
                // Cleared before the thread starts, so the new codec never receives units queued
                // for the previous one.
                nalQueue.clear()
                // Each codec gets its own thread; decodeLoop captures this decoder at start and
                // never rereads the field.
                decoderThread = Thread({ decodeLoop() }, "H264Decoder").also { it.start() }
                Log.i(TAG, "H264: MediaCodec created (Surface mode) ${width}x${height}")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "H264: Surface mode configure failed, trying ByteBuffer fallback", e)
                // Releases the half-built codec held since creation, then falls through to
                // ByteBuffer mode.
                try { decoder?.release() } catch (_: Exception) { }
                decoder = null
                decoderStarted = false
                // Fall through to Phase 2
            }
        }

        // Phase 2: Fallback to ByteBuffer mode (decoded image → Bitmap → JPEG-style overlay)
        try {
            val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            decoder = codec
            // A null surface makes the codec return decoded frames in output buffers, which
            // decodeLoop reads as Images.
            codec.configure(format, null, null, 0)
            codec.start()
            decoderStarted = true
            decoderSurfaceMode = false
            decoderThreadRunning = true
            nalQueue.clear()
            decoderThread = Thread({ decodeLoop() }, "H264Decoder").also { it.start() }
            Log.i(TAG, "H264: MediaCodec created (ByteBuffer fallback) ${width}x${height}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "H264: ByteBuffer fallback also failed", e)
            try { decoder?.release() } catch (_: Exception) { }
            decoder = null
            decoderStarted = false
            return false
        }
    }

    /**
     * Runs on the H264Decoder thread. Each pass feeds at most one queued NAL and then takes at
     * most one output buffer, until the stop flag or the started flag drops. Exceptions inside a
     * pass are logged and the loop goes on to the next pass.
     */
    private fun decodeLoop() {
        // Captures the codec once; stopDecoderInternal joins this thread for up to 1.5 s before
        // releasing it.
        val codec = decoder ?: run { Log.e(TAG, "H264: decodeLoop started but decoder is null!"); return }
        val info = MediaCodec.BufferInfo()
        var diagFramesIn = 0
        var diagFramesOut = 0
        var lastDiagTime = System.currentTimeMillis()

        Log.i(TAG, "H264: decodeLoop thread started (${if (decoderSurfaceMode) "Surface" else "ByteBuffer"} mode)")

        while (decoderThreadRunning && decoderStarted) {
            try {
                // Feed the next queued NAL unit into an input buffer
                val nal = nalQueue.peek()
                if (nal != null) {
                    // The timeout is 5000 µs. If no input buffer frees up, the NAL stays at the
                    // head of the queue and is retried on the next pass.
                    val inputIndex = codec.dequeueInputBuffer(5000)
                    if (inputIndex >= 0) {
                        try {
                            val inputBuffer = codec.getInputBuffer(inputIndex)
                            // A unit that cannot be copied in is consumed with an empty buffer, so
                            // the index goes back to the codec and the queue still advances.
                            if (inputBuffer == null) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                                nalQueue.poll()
                            } else if (nal.data.size > inputBuffer.capacity()) {
                                Log.e(TAG, "H264: NAL too large (${nal.data.size} > buf ${inputBuffer.capacity()}), skipping")
                                codec.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                                nalQueue.poll()
                            } else {
                                inputBuffer.clear()
                                inputBuffer.put(nal.data)
                                // The keyframe flag is passed through, and the presentation time
                                // is 0 for every unit.
                                val flags = if (nal.keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                                codec.queueInputBuffer(inputIndex, 0, nal.data.size, 0, flags)
                                // Removed only after queueInputBuffer succeeded, pairing the
                                // earlier peek with this poll.
                                nalQueue.poll()
                                diagFramesIn++
                                if (diagFramesIn <= 5 || diagFramesIn % 100 == 0) {
                                    Log.d(TAG, "H264: fed NAL #${diagFramesIn} size=${nal.data.size} key=${nal.keyframe} queue=${nalQueue.size}")
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "H264: input buffer error", e)
                            try { codec.queueInputBuffer(inputIndex, 0, 0, 0, 0) } catch (_: Exception) { }
                            nalQueue.poll()
                        }
                    }
                }

                // Pull decoded output; don't wait for it while input is pending.
                val outputTimeout = if (nal != null) 0L else 5000L
                // Output waits up to 5 ms only when the queue was empty at the start of the pass,
                // so an idle loop blocks in the codec instead of spinning.
                val outputIndex = codec.dequeueOutputBuffer(info, outputTimeout)
                when {
                    outputIndex >= 0 -> {
                        try {
                            // Codec-config buffers carry no picture and are returned without
                            // rendering.
                            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                codec.releaseOutputBuffer(outputIndex, false)
                            } else if (info.size > 0) {
                                if (decoderSurfaceMode) {
                                    // Passing true renders the frame onto the TextureView's
                                    // surface.
                                    codec.releaseOutputBuffer(outputIndex, true)
                                } else {
                                    // In ByteBuffer mode the image is converted and closed before
                                    // its buffer is released, because the Image is backed by that
                                    // output buffer.
                                    val image = codec.getOutputImage(outputIndex)
                                    if (image != null) {
                                        val bitmap = yuvImageToBitmap(image)
                                        image.close()
                                        if (bitmap != null) {
                                            // Swapped under bufferLock so that dispatchDraw never
                                            // draws a recycled bitmap; the redraw is posted to the
                                            // UI thread.
                                            synchronized(bufferLock) {
                                                jpegBitmap?.recycle()
                                                jpegBitmap = bitmap
                                            }
                                            post { invalidate() }
                                        }
                                    }
                                    codec.releaseOutputBuffer(outputIndex, false)
                                }
                                diagFramesOut++
                                framesDecoded++
                                logStats()
                                if (diagFramesOut <= 3 || diagFramesOut % 100 == 0) {
                                    Log.i(TAG, "H264: rendered frame #${diagFramesOut} (in=${diagFramesIn})")
                                }
                            } else {
                                codec.releaseOutputBuffer(outputIndex, false)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "H264: output buffer error", e)
                            // In Surface mode an output error ends the decode loop; the decoder then
                            // counts as stopped, so the next frame recreates it.
                            if (decoderSurfaceMode) { decoderStarted = false; break }
                        }
                    }
                    // Format changes are only logged; the codec is not reconfigured.
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        Log.i(TAG, "H264: output format changed: ${codec.getOutputFormat()}")
                    }
                }

                // Periodic diagnostics (every 5 seconds)
                val now = System.currentTimeMillis()
                // The local counters restart every 5 s; framesDecoded is shared with the JPEG path
                // and is reset separately by logStats.
                if (now - lastDiagTime >= 5000) {
                    Log.i(TAG, "H264: 5s stats — in=$diagFramesIn out=$diagFramesOut queue=${nalQueue.size} total=$framesDecoded")
                    diagFramesIn = 0
                    diagFramesOut = 0
                    lastDiagTime = now
                }
            } catch (e: Exception) {
                Log.e(TAG, "H264: decode loop error", e)
            }
        }
        Log.i(TAG, "H264: decodeLoop thread exiting")
    }

    /**
     * Converts a three-plane decoder Image to a Bitmap: it packs the planes as NV21, compresses
     * that to JPEG at quality 85 of 100, and decodes the JPEG. The round trip is lossy, and any
     * exception yields null.
     */
    private fun yuvImageToBitmap(image: Image): Bitmap? {
        try {
            val width = image.width
            val height = image.height
            val yPlane = image.planes[0]
            val uPlane = image.planes[1]
            val vPlane = image.planes[2]

            val yBuffer = yPlane.buffer
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer

            val ySize = width * height
            val uvSize = width * height / 4

            // NV21 is a full luma block followed by one V,U byte pair per 2x2 pixel block. For
            // 1920x1080, ySize is 2,073,600 and uvSize is 518,400, giving a 3,110,400-byte buffer.
            val nv21 = ByteArray(ySize + uvSize * 2)

            // Copy Y plane row by row; its row stride may exceed the width
            for (row in 0 until height) {
                // Rows are positioned by rowStride but only width bytes are copied, so row padding
                // is dropped; with stride 2048 at width 1920, 128 bytes per row are skipped.
                yBuffer.position(row * yPlane.rowStride)
                yBuffer.get(nv21, row * width, width)
            }

            // Interleave UV into NV21 format (V first, then U)
            val uRowStride = uPlane.rowStride
            val uPixelStride = uPlane.pixelStride
            val vRowStride = vPlane.rowStride
            val vPixelStride = vPlane.pixelStride

            // Chroma starts right after the luma block. Each plane is read through its own row and
            // pixel stride, so samples that are packed (pixel stride 1) or interleaved (pixel
            // stride 2) are both picked up.
            var pos = ySize
            for (row in 0 until height / 2) {
                for (col in 0 until width / 2) {
                    val vIndex = row * vRowStride + col * vPixelStride
                    val uIndex = row * uRowStride + col * uPixelStride
                    // A read past a plane's capacity yields 0 instead of throwing.
                    nv21[pos++] = if (vIndex < vBuffer.capacity()) vBuffer.get(vIndex) else 0
                    nv21[pos++] = if (uIndex < uBuffer.capacity()) uBuffer.get(uIndex) else 0
                }
            }

            val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, width, height), 85, out)
            val jpegBytes = out.toByteArray()
            return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
        } catch (e: Exception) {
            Log.e(TAG, "YUV→Bitmap conversion failed", e)
            return null
        }
    }

    /**
     * Stop the decode thread (waiting up to 1.5 s), release the decoder
     * and re-arm the keyframe gate.
     */
    private fun stopDecoderInternal() {
        // The flag is dropped first, then the thread is joined for up to 1500 ms so it stops
        // touching the codec; after that the codec is stopped and released either way.
        decoderThreadRunning = false
        try { decoderThread?.join(1500) } catch (_: Exception) { }
        decoderThread = null
        try {
            // stop() is called only for a started codec and release() always; every error is
            // swallowed so the teardown runs to the end.
            decoder?.let { codec ->
                if (decoderStarted) { try { codec.stop() } catch (_: Exception) { } }
                codec.release()
            }
        } catch (_: Exception) { }
        decoder = null
        decoderStarted = false
        // decoderSurface is left alone; its lifecycle follows the TextureView listener.
        nalQueue.clear()
        // Zeroed sizes make ensureDecoder's fast path fail, which forces a rebuild on the next
        // frame.
        codecWidth = 0
        codecHeight = 0
        awaitingKeyframe = true
    }

    /** Stop the decoder under the H.264 lock. */
    private fun resetDecoder() {
        // Called from the texture-destroyed callback and from reset. Taking the same lock as
        // onH264Frame keeps a frame from being queued into a codec that is being torn down.
        synchronized(h264BufferLock) { stopDecoderInternal() }
    }

    // ================================================================
    // JPEG DECODER
    // ================================================================

    /** Called when a JPEG frame arrives. */
    fun onFrame(data: ByteArray, width: Int, height: Int, frameType: Byte) {
        // Unknown frame types are ignored; width and height give the full remote screen size.
        when (frameType) {
            FRAME_TYPE_FULL -> onFullFrame(data, width, height)
            FRAME_TYPE_REGION -> onRegionFrame(data, width, height)
        }
    }

    /**
     * Full-frame layout: a 9-byte header whose bytes 5-8 hold a big-endian JPEG length, followed
     * by the JPEG. Length bytes 00 00 10 00 give 4096, so the data must be at least 4105 bytes;
     * shorter or undecodable data is dropped.
     */
    private fun onFullFrame(jpegData: ByteArray, width: Int, height: Int) {
        if (jpegData.size < 9) return

        val jpegLen = ((jpegData[5].toInt() and 0xFF) shl 24) or
                      ((jpegData[6].toInt() and 0xFF) shl 16) or
                      ((jpegData[7].toInt() and 0xFF) shl 8) or
                       (jpegData[8].toInt() and 0xFF)
        if (jpegData.size < 9 + jpegLen) return

        val jpegOnly = jpegData.copyOfRange(9, 9 + jpegLen)
        val bitmap = BitmapFactory.decodeByteArray(jpegOnly, 0, jpegOnly.size) ?: return

        // Swap bitmap under lock — no full-size copy needed for full frames
        synchronized(bufferLock) {
            // The old bitmap is recycled unless it is the same object. The screen size comes from
            // the arguments, not from the decoded bitmap.
            jpegBitmap?.let { old ->
                if (!old.isRecycled && old !== bitmap) old.recycle()
            }
            jpegBitmap = bitmap
            screenW = width; screenH = height
        }

        framesDecoded++
        logStats()
        post { invalidate() }
    }

    /**
     * Region-frame layout: a 13-byte header with the patch x at bytes 1-2 and y at bytes 3-4
     * (big-endian), a JPEG length at bytes 9-12, then the JPEG. For example, x bytes 01 40 give
     * 320. The patch is drawn at (x, y) in full-screen pixels over the current picture.
     */
    private fun onRegionFrame(jpegData: ByteArray, fullWidth: Int, fullHeight: Int) {
        if (jpegData.size < 13) return

        val rx = ((jpegData[1].toInt() and 0xFF) shl 8) or (jpegData[2].toInt() and 0xFF)
        val ry = ((jpegData[3].toInt() and 0xFF) shl 8) or (jpegData[4].toInt() and 0xFF)
        val jpegLen = ((jpegData[9].toInt() and 0xFF) shl 24) or ((jpegData[10].toInt() and 0xFF) shl 16) or
                      ((jpegData[11].toInt() and 0xFF) shl 8) or (jpegData[12].toInt() and 0xFF)
        if (jpegData.size < 13 + jpegLen) return

        val jpegOnly = jpegData.copyOfRange(13, 13 + jpegLen)
        val regionBitmap = BitmapFactory.decodeByteArray(jpegOnly, 0, jpegOnly.size) ?: return

        // Copy-on-write: only copy when mutating for region patch; the copy is mutable so that a
        // Canvas can draw on it. Full frames swap the bitmap reference directly (no copy).
        synchronized(bufferLock) {
            val old = jpegBitmap
            // The current picture is reused only when it matches the announced full size;
            // otherwise the patch lands on a fresh black frame of that size.
            val bmp = if (old != null && !old.isRecycled && old.width == fullWidth && old.height == fullHeight) {
                // If the copy fails, the patch is discarded and the old bitmap stays in place.
                val copy = old.copy(Bitmap.Config.ARGB_8888, true) ?: run { regionBitmap.recycle(); return }
                old.recycle()
                copy
            } else {
                old?.recycle()
                Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.BLACK) }
            }
            // The patch is drawn at its own size; any part past the frame edge falls outside the
            // canvas and is clipped.
            val canvas = Canvas(bmp)
            canvas.drawBitmap(regionBitmap, rx.toFloat(), ry.toFloat(), null)
            regionBitmap.recycle()
            jpegBitmap = bmp; screenW = fullWidth; screenH = fullHeight
        }

        framesDecoded++
        logStats()
        post { invalidate() }
    }

    /**
     * Counter shared by the JPEG path and decodeLoop; logStats clears it every 5 s and reset
     * clears it too.
     */
    private var framesDecoded = 0
    private var lastStatsTime = 0L

    /**
     * Logs a first-frame marker and, at most every 5 s, the count since the last report, then
     * restarts the count.
     */
    private fun logStats() {
        val now = System.currentTimeMillis()
        if (framesDecoded == 1) Log.i(TAG, "=== FIRST FRAME DECODED ===")
        if (now - lastStatsTime >= 5000) {
            Log.d(TAG, "Decode stats: $framesDecoded frames in 5s")
            framesDecoded = 0; lastStatsTime = now
        }
    }

    // ================================================================
    // DRAWING
    // ================================================================

    override fun dispatchDraw(canvas: Canvas) {
        // FrameLayout.dispatchDraw draws children (videoTexture) in the normal
        // hierarchy position. Our overlay draws on top of it.
        try { super.dispatchDraw(canvas) } catch (e: Exception) { Log.e(TAG, "super.dispatchDraw error", e) }

        // Maps source pixels to view pixels with the same fit, zoom and pan as updateVideoLayout:
        // scale = min(viewW/vw, viewH/vh) * zoom, centred, plus pan. A 1000x1000 view and a
        // 2000x1000 bitmap at zoom 1 give scale 0.5 and a 1000x500 image at offset (0, 250).
        try {
            // Draw the bitmap overlay (JPEG or ByteBuffer-decoded H.264);
            // Surface-mode H.264 is shown by the videoTexture child view above.
            val bitmap = jpegBitmap
            // The bitmap is painted for JPEG frames and for H.264 in ByteBuffer mode. In Surface
            // mode the TextureView child shows the video, and this method only computes the
            // geometry, for the cursor.
            val drawBitmap = bitmap != null && !bitmap.isRecycled && (!h264Mode || !decoderSurfaceMode)
            val vw = (if (drawBitmap) bitmap.width else videoSrcWidth).toFloat()
            val vh = (if (drawBitmap) bitmap.height else videoSrcHeight).toFloat()
            // With no frame there is no size, so neither the image nor the cursor is drawn.
            if (vw <= 0f || vh <= 0f) return
            val viewW = width.toFloat()
            val viewH = height.toFloat()
            val scaleX = viewW / vw
            val scaleY = viewH / vh
            val baseScale = minOf(scaleX, scaleY)
            val scale = baseScale * zoomFactor
            val scaledW = vw * scale
            val scaledH = vh * scale
            val offsetX = (viewW - scaledW) / 2f + panX
            val offsetY = (viewH - scaledH) / 2f + panY

            if (drawBitmap) {
                // Painted after the children, this black fill also covers the TextureView in
                // bitmap mode.
                canvas.drawColor(Color.BLACK) // clear before overlay
                // Under the buffer lock, so that a new frame can't recycle the bitmap mid-draw.
                synchronized(bufferLock) {
                    // Checked again inside the lock, because another thread may have recycled the
                    // bitmap after it was read above.
                    if (!bitmap.isRecycled) {
                        canvas.save()
                        canvas.translate(offsetX, offsetY)
                        canvas.scale(scale, scale)
                        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
                        canvas.restore()
                    }
                }
            }

            // Remote cursor on top, at its remote-screen position mapped like the frame.
            if (cursorVisible) {
                // CURSOR_MOVE shares the crosshair; the resize names and the default use the
                // arrow.
                val (shape, shadow) = when (cursorShape) {
                    CURSOR_POINTER -> handPath to handShadowPath
                    CURSOR_TEXT -> ibeamPath to ibeamShadowPath
                    CURSOR_WAIT -> hourglassPath to hourglassShadowPath
                    CURSOR_CROSSHAIR, CURSOR_MOVE -> crossPath to crossShadowPath
                    else -> arrowPath to arrowShadowPath
                }
                canvas.save()
                // Only the position is scaled, so the cursor keeps a fixed pixel size at every
                // zoom. In the example above, remote (400, 300) lands at (200, 400).
                canvas.translate(offsetX + cursorX * scale, offsetY + cursorY * scale)
                canvas.drawPath(shadow, cursorShadowPaint)
                canvas.drawPath(shape, cursorPaint)
                canvas.restore()
            }
        } catch (e: Exception) {
            Log.e(TAG, "dispatchDraw overlay error", e)
        }
    }

    /** Reset all state. */
    fun reset() {
        // The decoder is stopped first, under its own lock, before the shared bitmap is freed.
        resetDecoder()
        synchronized(bufferLock) {
            jpegBitmap?.let { if (!it.isRecycled) it.recycle() }
            jpegBitmap = null; screenW = 0; screenH = 0
        }
        // Clearing h264Mode lets JPEG frames draw again.
        h264Mode = false; h264VideoWidth = 0; h264VideoHeight = 0
        cursorX = 0; cursorY = 0; cursorVisible = false; cursorShape = CURSOR_DEFAULT
        // Set through the setter, which also posts a relayout of the texture.
        zoomFactor = MIN_ZOOM
        panX = 0f; panY = 0f
        framesDecoded = 0
        post { invalidate() }
    }
}
