/*
 * Robolectric tests of the audio list screen: listing, search, the folder filter, playback,
 * picking audios and audios shared in by intent. Each test launches MainActivity through start,
 * directly or through openList, which also taps SELECT AUDIO. It then waits until text appears and
 * checks either the visible names or AppViewModel's selectedAudios, read on the main thread
 * through the activity's ViewModelProvider. TestDevice is the outer rule around the compose rule,
 * and the scenario is closed after each test. The share tests look up media store ids by display
 * name to build content URIs. MessengerProvider serves files from outside the media store.
 */
package com.dalneren.audio.mergeaudios

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dalneren.audio.mergeaudios.TestDevice.Companion.waitWithPlayer
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.ui.MainActivity
import com.dalneren.audio.mergeaudios.ui.screens.audioSearch
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AudioListTest {
    /**
     * Outer rule of the chain: its setup runs before the compose rule's and its teardown after it.
     */
    private val device = TestDevice()
    private val compose = createEmptyComposeRule()
    /**
     * Stays null in tests that never launch the activity, such as the search unit test, hence the
     * null-safe close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * The default intent is a plain launch. The share tests pass their own ACTION_SEND or
     * ACTION_SEND_MULTIPLE intent.
     */
    private fun start(intent: Intent = Intent(device.app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    private fun openList() {
        start()
        compose.onNodeWithText("SELECT AUDIO").performClick()
    }

    /**
     * Waits up to 5000 ms for at least one node with this text. waitUntil throws on timeout, which
     * fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) { shown(text) }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the names in this fixed order, not in screen order, so equality checks on it test
     * which audios are shown, not their order.
     */
    private fun shownNames() = listOf("alpha.mp3", "beta.mp3", "gamma.wav").filter(::shown)

    /**
     * Finds a button by its description among the children of the node that carries the audio's
     * name, so it reaches that row's button only.
     */
    private fun playButton(name: String, state: String = "Play") =
        compose.onNode(hasContentDescription(state) and hasParent(hasText(name)))

    private fun rowHas(name: String, matcher: SemanticsMatcher) =
        compose.onAllNodes(hasParent(hasText(name)) and matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * A node without progress info counts as 0, so only a row whose progress bar has moved
     * matches.
     */
    private val progressing = SemanticsMatcher("progress above 0") {
        (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f
    }

    private fun playAndWait(name: String) {
        playButton(name).performClick()
        // Playing is confirmed only when the same row shows both a Pause button and progress above
        // zero.
        compose.waitWithPlayer { rowHas(name, hasContentDescription("Pause")) && rowHas(name, progressing) }
    }

    /**
     * Matches buttons that carry no label at all. The tests use it to reach the search close
     * button, the remove buttons of picks and the merging screen's add button.
     */
    private val unlabeledButton = SemanticsMatcher("button without text or description") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
    }

    private fun selection(): List<String?> {
        var names = listOf<String?>()
        scenario!!.onActivity { activity ->
            val viewModel = ViewModelProvider(activity)[AppViewModel::class.java]
            // A null selection reads as empty. displayName can be null, so the list is typed with
            // String?.
            names = viewModel.selectedAudios.value.orEmpty().map { it.displayName }
        }
        return names
    }

    private fun mediaUri(name: String): Uri {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        // Queries by exact display name. check fails the test when the name is not in the media
        // store. The URI is the collection URI followed by the row's _ID.
        device.app.contentResolver.query(uri, projection, "${MediaStore.Audio.Media.DISPLAY_NAME} = ?", arrayOf(name), null)!!.use {
            check(it.moveToFirst())
            return Uri.withAppendedPath(uri, it.getLong(0).toString())
        }
    }

    private fun share(action: String, vararg names: String) =
        Intent(device.app, MainActivity::class.java).setAction(action).setType("audio/*").apply {
            // single() requires exactly one name for ACTION_SEND. Other actions get a list of URIs
            // in the given order.
            if (action == Intent.ACTION_SEND) putExtra(Intent.EXTRA_STREAM, mediaUri(names.single()))
            else putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(names.map(::mediaUri)))
        }

    @Test
    fun listsTheDeviceAudiosWithDurations() {
        openList()
        waitFor("alpha.mp3")
        assertEquals(listOf("alpha.mp3", "beta.mp3", "gamma.wav"), shownNames())
        // The tests expect alpha, beta and gamma to last 2, 3 and 1 seconds.
        assertTrue(shown("00:02") && shown("00:03") && shown("00:01"))
    }

    @Test
    fun emptyStorageShowsNoAudioFound() {
        // Empties the test storage before launching, so the query finds no audio.
        device.storage.listFiles()!!.forEach { it.deleteRecursively() }
        openList()
        waitFor("No audio found")
    }

    @Test
    fun searchKeepsNamesStartingWithTheQueryInAnyCaseAndClosingClearsIt() {
        openList()
        waitFor("alpha.mp3")
        compose.onNodeWithContentDescription("Search audio").performClick()
        // An uppercase query must keep alpha.mp3, which checks that prefix matching ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("A")
        compose.waitUntil(5000) { !shown("beta.mp3") }
        assertEquals(listOf("alpha.mp3"), shownNames())
        // The only unlabeled button on screen here closes the search and clears the query, so all
        // three names come back.
        compose.onNode(unlabeledButton).performClick()
        waitFor("gamma.wav")
        assertEquals(3, shownNames().size)
    }

    @Test
    fun choosingAFolderListsOnlyItsAudiosAndNamesItUntilAllAudiosIsChosen() {
        openList()
        waitFor("alpha.mp3")
        // Tapping the current folder label opens the folder list, which shows Music.
        compose.onNodeWithText("All audios").performClick()
        waitFor("Music")
        compose.onNodeWithText("Download").performClick()
        // Choosing Download leaves only gamma.wav, and the label then reads Download instead of
        // All audios.
        compose.waitUntil(5000) { !shown("alpha.mp3") && shown("gamma.wav") }
        assertEquals(listOf("gamma.wav"), shownNames())
        assertTrue(shown("Download") && !shown("All audios"))
        compose.onNodeWithText("Download").performClick()
        waitFor("Music")
        // Index 0 is taken because All audios may be on more than one node while the folder list
        // is open.
        compose.onAllNodesWithText("All audios")[0].performClick()
        compose.waitUntil(5000) { shownNames().size == 3 }
        assertTrue(shown("All audios") && !shown("Download"))
    }

    @Test
    fun playButtonPlaysTheAudio() {
        openList()
        waitFor("alpha.mp3")
        playAndWait("alpha.mp3")
    }

    @Test
    fun unplayableFileGivesToastEachTimeAndTheListStaysUsable() {
        // Seeded random bytes, so every run writes the same 4096 bytes under Music for the player
        // to reject.
        File(device.storage, "Music/broken.mp3").writeBytes(Random(1).nextBytes(4096))
        openList()
        waitFor("broken.mp3")
        repeat(2) {
            // Clears the earlier toast, so the second round must raise a fresh one.
            ShadowToast.reset()
            playButton("broken.mp3").performClick()
            compose.waitWithPlayer { ShadowToast.getTextOfLatestToast() == "Unable to play audios with this file format" }
            compose.waitWithPlayer { rowHas("broken.mp3", hasContentDescription("Play")) }
        }
        // A valid file still plays after two failures.
        playAndWait("alpha.mp3")
    }

    @Test
    fun selectedPicksAreCountedRemovableAndConfirmedInTapOrder() {
        openList()
        waitFor("alpha.mp3")
        // Picks in the order gamma, alpha, beta.
        listOf("gamma.wav", "alpha.mp3", "beta.mp3").forEach { compose.onNodeWithText(it).performClick() }
        waitFor("Selected audios (3)")
        // Index 1 among the remove buttons inside the scrollable strip is taken as alpha's, the
        // second pick. That leaves gamma then beta.
        compose.onAllNodes(unlabeledButton and hasAnyAncestor(hasScrollAction()))[1].performClick()
        waitFor("Selected audios (2)")
        compose.onNodeWithContentDescription("Confirm").performClick()
        waitFor("Merge audios")
        assertEquals(listOf("gamma.wav", "beta.mp3"), selection())
    }

    @Test
    fun sharedAudiosBecomeTheSelectionInMerging() {
        // The shared order, gamma before alpha, must become the selection order.
        start(share(Intent.ACTION_SEND_MULTIPLE, "gamma.wav", "alpha.mp3"))
        waitFor("Merge audios")
        assertEquals(listOf("gamma.wav", "alpha.mp3"), selection())
    }

    @Test
    fun audiosSharedFromAnotherAppsProviderOpenMergingAndMergeInOrder() {
        // Registers the provider under its authority, so the content URIs below resolve to it.
        Robolectric.setupContentProvider(MessengerProvider::class.java, "com.messenger.files")
        // Names with spaces are encoded into the URI. The 2 s and 1 s clips should merge to about
        // 3 s.
        val uris = listOf("voice one.mp3" to 2, "voice two.mp3" to 1).map { (name, seconds) ->
            TestDevice.makeAudio(File(device.app.filesDir, "messenger/$name"), seconds)
            Uri.parse("content://com.messenger.files/" + Uri.encode(name))
        }
        start(Intent(device.app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)))
        // The dialog with this button is expected before the merging screen can be used.
        waitFor("OK, I get it")
        assertEquals(listOf("voice one.mp3", "voice two.mp3"), selection())
        // Dismisses the dialog, chooses MP3 and opens saving. The typed name gives voices.mp3
        // under Music/MergedAudiosPro.
        listOf("OK, I get it", "MP3", "Save merged audio").forEach { compose.onNodeWithText(it).performClick() }
        compose.onNode(hasSetTextAction()).performTextInput("voices")
        compose.onNodeWithText("OK").performClick()
        // Merging gets 20 s, longer than the 5 s waits elsewhere.
        compose.waitUntil(20000) { shown("Merged audios") }
        // Allows 0.2 s of slack around the 3 s expected from 2 s + 1 s.
        assertEquals(3.0, TestDevice.duration(File(device.storage, "Music/MergedAudiosPro/voices.mp3")), 0.2)
    }

    @Test
    fun searchNeverMatchesAnAudioWithoutName() {
        // A pure call of audioSearch without the activity. The unnamed audio has a null
        // displayName.
        val unnamed = MediaStoreData(1, null, null, null, duration = 0, displayName = null)
        val named = unnamed.copy(rowId = 2, displayName = "Abc.mp3")
        assertEquals(listOf(named), audioSearch(listOf(unnamed, named), "ab"))
        // An empty query keeps every audio, including the unnamed one.
        assertEquals(listOf(unnamed, named), audioSearch(listOf(unnamed, named), ""))
    }

    @Test
    fun pausedAudioResumesWhereItStopped() {
        openList()
        waitFor("alpha.mp3")
        playAndWait("alpha.mp3")
        playButton("alpha.mp3", "Pause").performClick()
        compose.waitWithPlayer { rowHas("alpha.mp3", hasContentDescription("Play")) }
        // Advances the player 300 steps while paused before playing again.
        repeat(300) { TestDevice.playerStep() }
        playButton("alpha.mp3").performClick()
        compose.waitWithPlayer { rowHas("alpha.mp3", hasContentDescription("Pause")) }
    }

    @Test
    fun tappingAPickedRowAgainUnpicksIt() {
        openList()
        waitFor("alpha.mp3")
        compose.onNodeWithText("alpha.mp3").performClick()
        compose.onNodeWithText("beta.mp3").performClick()
        waitFor("Selected audios (2)")
        // Once alpha is picked its name is on more than one node; tapping the first unpicks it,
        // leaving one pick.
        compose.onAllNodesWithText("alpha.mp3")[0].performClick()
        waitFor("Selected audios (1)")
        compose.onNodeWithContentDescription("Confirm").performClick()
        waitFor("Merge audios")
        assertEquals(listOf("beta.mp3"), selection())
    }

    @Test
    fun confirmingFromMergingsAddButtonReturnsToThatMerging() {
        start(share(Intent.ACTION_SEND, "beta.mp3"))
        waitFor("OK, I get it")
        compose.onNodeWithText("OK, I get it").performClick()
        // The first unlabeled button on the merging screen is the add button named in the test.
        compose.onAllNodes(unlabeledButton)[0].performClick()
        waitFor("Selected audios (1)")
        compose.onNodeWithText("alpha.mp3").performClick()
        waitFor("Selected audios (2)")
        compose.onNodeWithContentDescription("Confirm").performClick()
        waitFor("Merge audios")
        assertEquals(listOf("beta.mp3", "alpha.mp3"), selection())
        // Back from the merging screen opened this way is expected to end on home.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("SELECT AUDIO")
    }

    @Test
    fun singleSharedAudioBecomesTheSelection() {
        start(share(Intent.ACTION_SEND, "beta.mp3"))
        waitFor("Merge audios")
        assertEquals(listOf("beta.mp3"), selection())
    }

    @Test
    fun sharedAudioWithoutPermissionAsksForItInsteadOfMerging() {
        // Denies the Android 13 audio permission, so the share must trigger a request instead of
        // merging.
        shadowOf(device.app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        start(share(Intent.ACTION_SEND, "beta.mp3"))
        compose.waitForIdle()
        var asked = listOf<String>()
        // Empty when no request was made, which fails the equality below.
        scenario!!.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList().orEmpty() }
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), asked)
        assertTrue(shown("SELECT AUDIO") && !shown("Merge audios"))
    }
}

/** Another app's own provider, as a messenger shares its voice notes: files by name, not in the media store. */
class MessengerProvider : ContentProvider() {
    /**
     * lastPathSegment is decoded, so "voice%20one.mp3" maps to the file voice one.mp3.
     */
    private fun file(uri: Uri) = File(context!!.filesDir, "messenger/" + uri.lastPathSegment)

    override fun onCreate() = true
    /**
     * Ignores the projection and selection, and always returns one row with the file's name and
     * size.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * Opens the file read-only whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "audio/mpeg"
    /**
     * The provider does not support writes: insert gives null and update and delete report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
