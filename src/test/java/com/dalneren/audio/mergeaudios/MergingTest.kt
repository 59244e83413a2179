/*
 * Robolectric tests of the select, arrange and save flow: playback and drag reordering, the
 * tutorial, the formats sheet, real merges by host ffmpeg, naming, cancel and failure, review
 * counting, and bit-rate reading. TestDevice creates sine-tone files, moreAudios adds a silent
 * file and a non-audio file, and the compose rule starts MainActivity last. Results are checked on
 * the written files with host ffmpeg and ffprobe, and through view-model state, toasts and log
 * messages.
 */
package com.dalneren.audio.mergeaudios

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.dalneren.audio.mergeaudios.TestDevice.Companion.waitWithPlayer
import com.dalneren.audio.mergeaudios.data.AudioFormat
import com.dalneren.audio.mergeaudios.ffmpeg.FFmpegManager
import com.dalneren.audio.mergeaudios.ffmpeg.FFmpegUtils
import com.dalneren.audio.mergeaudios.review.InAppReview
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.utils.PreferencesManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MergingTest {
    /**
     * long.wav lasts 300 s, so a merge that starts with it runs long enough to be cancelled
     * midway. tone.flac is the case with no bit rate.
     */
    private val device = TestDevice(
        mapOf("Music/tone.mp3" to 1, "Music/beep.mp3" to 1, "Music/tone.flac" to 1, "Download/long.wav" to 300)
    )
    private val compose = composeRule()
    /**
     * Runs after the device rule has created storage and before the activity starts, so the app
     * sees these files when listing audios. quiet.mp3 is one second of mono silence; broken.mp3
     * has an audio name but text content.
     */
    private val moreAudios = object : ExternalResource() {
        override fun before() {
            val quiet = File(device.storage, "Music/quiet.mp3").path
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", "1", quiet)
            File(device.storage, "Music/broken.mp3").writeText("not an audio")
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(moreAudios).around(compose)

    /**
     * Fetched on each use, so it always reads the ViewModel of the activity currently running.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    private val outputFolder get() = File(device.storage, "Music/MergedAudiosPro")
    /**
     * Matches the clickable icons next to the "Formats" label that carry neither text nor a
     * content description. Tests pick them by index, so their order on screen matters.
     */
    private val unlabeledButtonsBesideFormats = hasClickAction() and hasAnySibling(hasText("Formats")) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    @Test
    fun arrangingPlaysAndReordersTheSelection() {
        openMerging("tone.mp3", "beep.mp3")
        compose.onNodeWithContentDescription("Play").performClick()
        compose.waitWithPlayer { compose.onAllNodes(hasContentDescriptionExactly("Pause")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Next").performClick()
        compose.waitWithPlayer { compose.onAllNodesWithText("beep.mp3").fetchSemanticsNodes().isNotEmpty() }

        // Long-presses the first item of the scrollable selection list, then drags it 75 px to the
        // right in fifteen 5 px steps.
        compose.onAllNodes(hasClickAction() and hasParent(hasScrollToIndexAction()))[0].performTouchInput {
            down(center)
            // The press must outlast the long-press timeout before moving, or the gesture reads as
            // a scroll instead of a drag.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            repeat(15) { moveBy(Offset(5f, 0f)) }
            up()
        }
        compose.waitForIdle()
        // After one item moves past the other, the two-item selection must read beep.mp3 then
        // tone.mp3, and Next must then play tone.mp3.
        assertEquals(listOf("beep.mp3", "tone.mp3"), viewModel.selectedAudios.value!!.map { it.displayName })
        compose.onNodeWithContentDescription("Next").performClick()
        compose.waitWithPlayer { compose.onAllNodesWithText("tone.mp3").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun tutorialShowsUntilDismissed() {
        openMerging("tone.mp3", dismissTutorial = false)
        compose.onNodeWithText("OK, I get it").performClick()
        // Dismissing stores the seen flag. After going back and confirming again, the tutorial
        // must not reappear.
        assertTrue(PreferencesManager.isTutorialSeen(compose.activity))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithContentDescription("Confirm").performClick()
        waitFor(hasText("Save merged audio"))
        assertTrue(compose.onAllNodesWithText("OK, I get it").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun formatsSheetAndAc3Notice() {
        openMerging("tone.mp3")
        // With the starting format, the third unlabeled icon opens the incompatible-format notice.
        // After choosing WAV only two such icons remain, and the second one opens the sheet
        // listing each AudioFormat description.
        compose.onAllNodes(unlabeledButtonsBesideFormats)[2].performClick()
        compose.onNodeWithText("Incompatible format").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("WAV").performClick()
        assertEquals(2, compose.onAllNodes(unlabeledButtonsBesideFormats).fetchSemanticsNodes().size)
        compose.onAllNodes(unlabeledButtonsBesideFormats)[1].performClick()
        waitFor(hasText(compose.activity.getString(R.string.description_audio_mp3)))
        AudioFormat.list.forEach { compose.onNodeWithText(compose.activity.getString(it.description)).assertExists() }
    }

    @Test
    fun saveMergesTheSelectionInOrder() {
        // A 1 s tone followed by 1 s of silence. The result must last about 2 s, be loud over its
        // first 0.8 s (max above -40 dB) and silent over its last 0.8 s (below -80 dB), which
        // proves the order was kept.
        openMerging("tone.mp3", "quiet.mp3")
        compose.onNodeWithText("MP3").performClick()
        save("joined")
        waitFor(hasText("Merged audios"), 20000)
        val merged = File(outputFolder, "joined.mp3")
        assertEquals(2.0, TestDevice.duration(merged), 0.2)
        assertTrue(maxVolume(merged, "-t", "0.8") > -40)
        assertTrue(maxVolume(merged, "-sseof", "-0.8") < -80)
        // ffprobe lists stream types one per line; the MP3 must have exactly an audio stream
        // followed by a video stream.
        assertEquals("audio\nvideo", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", merged.path).trim())
    }

    @Test
    fun aSecondMergeUnderTheSameNameGetsAFreeNameAndKeepsTheFirst() {
        openMerging("tone.mp3")
        compose.onNodeWithText("OGG").performClick()
        save("twice")
        waitFor(hasText("Merged audios"), 20000)
        compose.onNodeWithContentDescription("Go to home").performClick()
        // The tutorial was already dismissed in this run, so it is not expected the second time.
        openMerging("tone.mp3", "beep.mp3", dismissTutorial = false)
        compose.onNodeWithText("OGG").performClick()
        save("twice")
        // Saving again under "twice" must produce "twice (1).ogg". The first file keeps its 1 s
        // length and the new one holds the 2 s two-file merge.
        waitFor(hasText("twice (1).ogg"), 20000)
        assertEquals(1.0, TestDevice.duration(File(outputFolder, "twice.ogg")), 0.2)
        assertEquals(2.0, TestDevice.duration(File(outputFolder, "twice (1).ogg")), 0.2)
    }

    @Test
    fun blankNameTakesTheGeneratedDefault() {
        openMerging("tone.mp3")
        // A name of only spaces counts as blank. No format was picked, so the single output file
        // must match the prefix, 8 digits, underscore, 6 digits, underscore, 3 digits, and the
        // .ac3 extension.
        save("  ")
        waitFor(hasText("Merged audios"), 20000)
        val names = outputFolder.list()!!.toList()
        assertTrue(names.toString(), names.single().matches(Regex("PWMA-\\d{8}_\\d{6}_\\d{3}\\.ac3")))
    }

    @Test
    fun cancelStopsTheMergeAndRemovesThePartialFile() {
        openMerging("long.wav", "tone.mp3")
        save("long")
        // Cancel is pressed only after the partial output has data, so the test really stops a
        // running merge. Afterwards the progress dialog must be gone and the folder empty.
        compose.waitUntil(10000) { outputFolder.listFiles()?.any { it.length() > 0 } == true }
        compose.onNodeWithText("Cancel").performClick()
        compose.waitUntil(10000) { ShadowToast.getTextOfLatestToast() == "Operation canceled" }
        assertTrue(compose.onAllNodesWithText("Merging audio").fetchSemanticsNodes().isEmpty())
        assertEquals(emptyList<String>(), outputFolder.list()!!.toList())
    }

    @Test
    fun failingMergeSaysSoAndLeavesNoFile() {
        // broken.mp3 fails inside ffmpeg. The app must show the error toast and remove whatever it
        // started writing.
        openMerging("broken.mp3", "tone.mp3")
        save("broken")
        compose.waitUntil(10000) { ShadowToast.showedToast("An error occurred while merging") }
        assertEquals(emptyList<String>(), outputFolder.list()!!.toList())
    }

    @Test
    fun mergeOpensMergedAndCountsForReview() {
        openMerging("tone.mp3", "quiet.mp3")
        save("result")
        waitFor(hasText("Merged audios"), 20000)
        assertTrue(compose.onAllNodesWithText("result.ac3").fetchSemanticsNodes().isNotEmpty())
        // One successful merge raises the review count to 1. Neither an interstitial failure nor a
        // review request may appear in the log.
        assertEquals(1, InAppReview(compose.activity).getCountingReview())
        val logs = ShadowLog.getLogs().map { it.msg }
        assertTrue(logs.none { it.startsWith("Interstitial failed to load") })
        assertTrue(logs.none { it.startsWith("InAppReview.requestReviewFlow") })
    }

    @Test
    fun aMergeAfterThreeCountedAsksForTheReviewFlow() {
        // The counter is preset to 3 with commit, so it is on disk before the activity reads it.
        // One more merge makes 4 and must start the review flow, whose error is logged here.
        compose.activity.getSharedPreferences(InAppReview.APP_REVIEW_APP_KEY, Context.MODE_PRIVATE).edit()
            .putInt(InAppReview.FLOW_APP_REVIEW_COUNTING, 3).commit()
        openMerging("tone.mp3")
        save("review")
        waitFor(hasText("Merged audios"), 20000)
        compose.waitUntil(5000) { ShadowLog.getLogs().any { it.msg.startsWith("InAppReview.requestReviewFlow error") } }
        assertEquals(4, InAppReview(compose.activity).getCountingReview())
    }

    @Test
    fun reviewFlowRules() {
        val review = InAppReview(compose.activity)
        // Each call adds one. After 2 the flow is not due, and after 3 it is. Once marked shown, a
        // fourth call leaves the count at 3 and the flow no longer due.
        repeat(2) { review.setCountingReview(1) }
        assertFalse(review.isShowReviewFlow())
        review.setCountingReview(1)
        assertTrue(review.isShowReviewFlow())
        review.setShowReviewFlow(true)
        review.setCountingReview(1)
        assertFalse(review.isShowReviewFlow())
        assertEquals(3, review.getCountingReview())
    }

    @Test
    fun reorderMovesAcrossTheList() {
        openMerging("tone.mp3", "beep.mp3", "quiet.mp3")
        // With tone, beep, quiet, the call (2, 0) yields beep, quiet, tone, so tone.mp3 goes from
        // the front to the end. The call (0, 2) then brings it back to the front.
        viewModel.reorderList(2, 0)
        assertEquals(listOf("beep.mp3", "quiet.mp3", "tone.mp3"), viewModel.selectedAudios.value!!.map { it.displayName })
        viewModel.reorderList(0, 2)
        assertEquals(listOf("tone.mp3", "beep.mp3", "quiet.mp3"), viewModel.selectedAudios.value!!.map { it.displayName })
    }

    @Test
    fun bitRateIsTheAudioStreamsWhenNumeric() {
        // The audio list loads asynchronously, so the test waits for it before looking up URIs.
        compose.waitUntil(5000) { viewModel.audios.isNotEmpty() }
        val manager = FFmpegManager(compose.activity)
        fun bitRate(name: String) =
            runBlocking { manager.getAudioBitRate(viewModel.audios.first { it.displayName == name }.uri!!) }
        // The MP3 made by ffmpeg gives "64000", while tone.flac gives null.
        assertEquals("64000", bitRate("tone.mp3"))
        assertNull(bitRate("tone.flac"))
        val streams = "[STREAM]\ncodec_type=audio\nbit_rate=96000\n[/STREAM]\n" +
            "[STREAM]\ncodec_type=video\nbit_rate=900\n[/STREAM]\n"
        // With two STREAM blocks, the bit rate is taken from the block whose codec_type is audio,
        // not from the video block listed after it.
        assertEquals("96000", FFmpegUtils.extractVideoAudioInfo(streams)["audio"]!!["bit_rate"])
    }

    /**
     * Waits only for the first name, then taps every name in order, so the selection order equals
     * the argument order. At least one name is needed.
     */
    private fun openMerging(vararg names: String, dismissTutorial: Boolean = true) {
        compose.onNodeWithText("SELECT AUDIO").performClick()
        waitFor(hasText(names[0]))
        names.forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithContentDescription("Confirm").performClick()
        waitFor(hasText("Save merged audio"))
        if (dismissTutorial) compose.onNodeWithText("OK, I get it").performClick()
    }

    private fun save(name: String) {
        compose.onNodeWithText("Save merged audio").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("OK").performClick()
    }

    private fun waitFor(matcher: SemanticsMatcher, timeout: Long = 5000) =
        compose.waitUntil(timeout) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun maxVolume(file: File, vararg range: String): Double {
        // Range flags are placed before -i so they limit what is read from the input. volumedetect
        // then reports the peak level of that part.
        val output = run("ffmpeg", "-hide_banner", *range, "-i", file.path, "-af", "volumedetect", "-f", "null", "-")
        // Throws if ffmpeg printed no max_volume line, for example when the file could not be
        // read.
        return Regex("max_volume: (-?[\\d.]+) dB").find(output)!!.groupValues[1].toDouble()
    }

    private fun run(vararg command: String): String {
        // stderr is merged into stdout, where ffmpeg prints its reports. All output is read before
        // waiting so a full pipe cannot stall the process. The exit code is not checked.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }
}
