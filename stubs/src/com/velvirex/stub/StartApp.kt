package com.velvirex.stub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.velvirex.servicemanapp.MainActivity
import com.velvirex.servicemanapp.data.RiderAuthRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * STAND-IN HOST for starting the app here (there is no device): starts the backend stand-in, then
 * MainActivity under Robolectric, prints the texts the first screen shows and writes a PNG of it to
 * target/start-screen.png (Robolectric's native graphics). Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = StubBackend.start(System.getProperty("backend.host", "127.0.0.2"))
        val context = ApplicationProvider.getApplicationContext<Context>()
        FirebaseApp.initializeApp(context) // Android does this through the manifest's FirebaseInitProvider
        RiderAuthRepository(context).saveCustomBaseUrl(backend.baseUrl())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        val texts = compose.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("Backend stand-in at ${backend.baseUrl()}")
        println("First screen shows: ${texts.joinToString(" | ")}")
        val png = File("target/start-screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${png.absolutePath}")
        backend.stop()
    }
}
