package solvolor.agent.ui.connect

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import relay.RelayStub

/**
 * Not part of the test run (README, "Run the app"): the relay stand-in with one agent session, then
 * the start screen as the app runs here, drawn to target/connect-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectScreen {

    @Test
    fun run() {
        val relay = RelayStub(8765, listOf(RelayStub.Agent("123456", "secret", "Office-PC")))
        relay.start()
        relay.started.await(5, SECONDS)
        val activity = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        val file = File("target/connect-screen.png").absoluteFile
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $file")
        relay.stop(1000)
    }
}
