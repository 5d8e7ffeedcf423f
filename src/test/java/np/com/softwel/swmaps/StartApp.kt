/*
 * Starts MainActivity under Robolectric with native graphics on a 400 by 700 dp screen. It then
 * lets the main looper run for two simulated seconds so that start-up work and layout finish,
 * draws the window's decor view into a bitmap, and saves that bitmap as a PNG under target.
 */
package np.com.softwel.swmaps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (mvn -B test -Dtest=StartApp): takes MainActivity through its start
 * under Robolectric and writes what the screen shows to target/main-activity.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
class StartApp {
    @Test
    fun start() {
        val activity = MainActivityTest.start()
        // idleFor advances the simulated clock, so work posted with delays of up to two seconds
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main-activity.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
