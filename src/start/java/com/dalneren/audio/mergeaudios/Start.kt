package com.dalneren.audio.mergeaudios

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.android.providers.media.MediaProvider
import com.dalneren.audio.mergeaudios.ui.MainActivity
import com.dalneren.audio.mergeaudios.utils.PermissionUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not a test: does the host's part and no more. Android (Robolectric) starts the app
 * from MainActivity, the media store stand-in serves the audio files of the folder given as
 * -Daudios=DIR (the phone's storage), the audio permission is granted as a user would, and the
 * screen is saved to target/start.png. Run with `mvn -Pstart test -Daudios=DIR`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val storage = System.getProperty("audios")?.takeIf { it.isNotBlank() } ?: error("Give the audio folder: -Daudios=DIR")
        MediaProvider.storage = File(storage).absoluteFile
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${BuildConfig.APPLICATION_ID}.androidx-startup")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("Saved target/start.png")
    }
}
