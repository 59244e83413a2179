package com.dalneren.audio.mergeaudios

import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.android.providers.media.MediaProvider
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.dalneren.audio.mergeaudios.ui.MainActivity
import com.dalneren.audio.mergeaudios.utils.PermissionUtils
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * The host's part for a test: a phone storage folder with audio files made by ffmpeg, the media
 * store stand-in over it, and the audio permission as the user left it. Use [rules] to start
 * MainActivity after it.
 */
class TestDevice(
    private val audios: Map<String, Int> = mapOf("Music/alpha.mp3" to 2, "Music/beta.mp3" to 3, "Download/gamma.wav" to 1),
    private val permissionGranted: Boolean = true,
) : ExternalResource() {
    private val folder = TemporaryFolder()
    val storage: File get() = folder.root
    val app get() = RuntimeEnvironment.getApplication()
    private val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    override fun before() {
        // A phone ends the app on an exception no code catches; here the thread would only print it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> crashes += Exception("Uncaught in ${thread.name}", e) }
        folder.create()
        audios.forEach { (path, seconds) -> makeAudio(File(storage, path), seconds) }
        MediaProvider.storage = storage
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        // Android starts each run in a new process and creates the manifest's providers at start;
        // Robolectric keeps static state across tests and creates providers only when first used.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        MergeAudiosApp.AppOpenAdManager.setConfiguringApp(false)
        PurchaseManager.userAccountStatus = PurchaseManager.AccountStatus.Unintialised
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        if (permissionGranted) grantAudioPermission()
        // Robolectric moves the clock by a frame each time a frame is asked for, and the players'
        // progress loops ask for one on each new position: an audio would play to its end inside
        // any wait for the screen. Frames take no clock time here; the clock moves where a test moves it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
    }

    override fun after() {
        // The app has left the screen: let ProcessLifecycleOwner report it stopped (after 700 ms),
        // as Android would before the next start.
        idleFor(1000)
        Timber.uprootAll()
        folder.delete()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        crashes.firstOrNull()?.let { throw AssertionError("The app crashed", it) }
    }

    fun grantAudioPermission() = shadowOf(app).grantPermissions(*PermissionUtils.READ_WRITE_FILES_PERMISSIONS)

    fun rules(compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>): RuleChain =
        RuleChain.outerRule(this).around(compose)

    companion object {
        fun makeAudio(file: File, seconds: Int, frequency: Int = 440) {
            file.parentFile?.mkdirs()
            val process = ProcessBuilder(
                "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=$frequency:duration=$seconds", file.path
            ).redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        }

        /** Seconds of audio in [file], as ffprobe reads them. */
        fun duration(file: File): Double {
            val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).start()
            return process.inputStream.bufferedReader().readText().trim().toDouble()
        }

        /** Lets the main looper's clock run, so that players and delayed work move on. */
        fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

        /**
         * Moves the clock by one pass of the player's work loop (10 ms) and lets every background
         * looper (the players' playback and codec threads) finish what is due by then.
         */
        fun playerStep() {
            idleFor(10)
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() && it.thread.isAlive }
                .forEach { runCatching { shadowOf(it).idle() } }
        }

        /**
         * Steps the players until [condition] holds on the screen. The audio moves only by these
         * steps, so no state of it is skipped; the limit only guards against a hang.
         */
        fun ComposeTestRule.waitWithPlayer(condition: () -> Boolean) = waitUntil(60_000) {
            playerStep()
            condition()
        }
    }
}

fun composeRule() = createAndroidComposeRule<MainActivity>()
