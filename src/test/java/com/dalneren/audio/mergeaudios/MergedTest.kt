/*
 * Robolectric UI tests for the screen shown after a merge and for the list of saved audios.
 * TestDevice fills a temporary storage folder with generated audio files of the given lengths in
 * seconds and registers a media provider over it. The rule chain then starts MainActivity. Helpers
 * drive the UI by visible text and content descriptions. Intents the app starts are read back from
 * the activity's shadow and resolved to file paths through the media content resolver. One test
 * swaps in GuardedMediaProvider so that deleting goes through the user-consent round trip.
 */
package com.dalneren.audio.mergeaudios

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.Icon
import android.media.RingtoneManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.android.providers.media.MediaProvider
import com.dalneren.audio.mergeaudios.TestDevice.Companion.waitWithPlayer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MergedTest {
    /**
     * The two files directly under Music can be picked for merging but must not appear in My
     * audios. The three files in MergedAudiosPro make up that list. third.mp3 lasts 2 s, so the
     * rename test can tell it apart from first.mp3 by duration alone.
     */
    private val device = TestDevice(
        mapOf(
            "Music/one.mp3" to 1,
            "Music/two.mp3" to 1,
            "Music/MergedAudiosPro/first.mp3" to 1,
            "Music/MergedAudiosPro/second.wav" to 1,
            "Music/MergedAudiosPro/third.mp3" to 2,
        )
    )
    private val compose = composeRule()

    /**
     * The chain runs the device rule outside the compose rule. Files and providers therefore exist
     * before the activity starts, and the device's cleanup runs only after the activity is gone.
     */
    @get:Rule
    val rules = device.rules(compose)

    /**
     * This is a getter, not a stored value, because TemporaryFolder.root throws until the device
     * rule has created the folder.
     */
    private val mergedDir get() = File(device.storage, "Music/MergedAudiosPro")
    /**
     * This is the file mergeToMergedScreen produces: the typed name "my mix" with the MP3
     * extension added by the app.
     */
    private val mix get() = File(mergedDir, "my mix.mp3")

    /**
     * Unlike assertExists, fetching nodes does not fail when nothing matches, so this works as a
     * polling predicate and as a plain yes/no check.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false, timeout: Long = 5000) =
        compose.waitUntil(timeout) { shown(text, substring) }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun tapIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /**
     * Picks the only clickable node whose bounds lie in the top-left corner of the root (left edge
     * under 60 px, bottom under 70 px). If none or several match, the click fails.
     */
    private fun tapBack() = compose.onNode(
        hasClickAction() and SemanticsMatcher("top-left") { it.boundsInRoot.run { left < 60f && bottom < 70f } }
    ).performClick()

    /**
     * Each call removes and returns the oldest started intent not yet read, or null if there is
     * none. Two reads in a row therefore see two different starts.
     */
    private fun startedActivity(): Intent? = shadowOf(compose.activity).nextStartedActivity

    /**
     * Turns a content URI back into a file path through the DATA column. It returns null when the
     * query has no row, and throws when the URI or the cursor is null.
     */
    private fun pathOf(uri: Uri?): String? =
        device.app.contentResolver.query(uri!!, arrayOf(MediaStore.Audio.Media.DATA), null, null, null)!!
            .use { if (it.moveToFirst()) it.getString(0) else null }

    private fun sharedPath(send: Intent): String? = pathOf(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

    /**
     * Unwraps a chooser intent down to the SEND intent inside it and returns the path of its
     * shared stream. The asserts fail the test if either action differs.
     */
    private fun chooserPath(intent: Intent?): String? {
        assertEquals(Intent.ACTION_CHOOSER, intent!!.action)
        val send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return sharedPath(send)
    }

    /**
     * The players advance only when stepped, so this polls through waitWithPlayer; a plain
     * waitUntil would never see the Pause button appear.
     */
    private fun waitUntilPlaying(button: SemanticsMatcher) =
        compose.waitWithPlayer { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package in the shadow AppOpsManager.
     * The app's permission check reads this mode.
     */
    private fun allowWriteSettings(mode: Int) = shadowOf(device.app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.packageName, mode)

    /**
     * Merges one.mp3 and two.mp3 in that order as MP3 under the name "my mix", ending on the
     * "Merged audios" screen.
     */
    private fun mergeToMergedScreen() {
        tap("SELECT AUDIO")
        waitFor("one.mp3")
        tap("one.mp3")
        tap("two.mp3")
        tapIcon("Confirm")
        waitFor("Save merged audio")
        // The tutorial dialog may or may not be up, so it is dismissed only when shown.
        if (shown("OK, I get it")) tap("OK, I get it")
        tap("MP3")
        tap("Save merged audio")
        compose.onNode(hasSetTextAction()).performTextInput("my mix")
        tap("OK")
        // The merge really runs, so this wait allows 20 s instead of the default 5 s.
        waitFor("Merged audios", timeout = 20000)
    }

    private fun openMyAudios() {
        tap("MY AUDIOS")
        // first.mp3 appearing is the sign that the list has loaded.
        waitFor("first.mp3")
    }

    private fun chooseOption(audio: String, option: String) {
        tap(audio)
        waitFor("What would you like to do?")
        tap(option)
    }

    @Test
    fun mergedScreenPlaysTheFileAndShowsItsNamePathAndBitRate() {
        mergeToMergedScreen()
        assertTrue(shown("my mix.mp3"))
        assertTrue(shown(mix.absolutePath))
        // The bit rate is filled in after the screen opens, so this waits on the " kbps" suffix
        // rather than a specific value.
        waitFor(" kbps", substring = true)
        tapIcon("Play")
        waitUntilPlaying(hasContentDescription("Pause"))
        tapBack()
        waitFor("Merge audios")
    }

    @Test
    fun ringtoneNeedsWriteSettingsThenBecomesTheFile() {
        mergeToMergedScreen()
        // In MODE_DEFAULT the app may not write settings. Tapping Ringtone must show the
        // permission dialog, and Grant must open the system screen for this package while leaving
        // the ringtone unset.
        allowWriteSettings(AppOpsManager.MODE_DEFAULT)
        tapIcon("Ringtone")
        waitFor("Permission is required")
        tap("Grant")
        val settings = startedActivity()!!
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        assertEquals("package:${device.app.packageName}", settings.dataString)
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE))

        // Once the op is allowed, the same tap sets the ringtone at once. Its URI is resolved
        // through the media store to prove it points at the merged file.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED)
        tapIcon("Ringtone")
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE)
        assertEquals(mix.absolutePath, pathOf(ringtone))
        assertEquals("Ringtone set successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareTargetsTheInstalledAppOrOffersTheChooser() {
        mergeToMergedScreen()
        // While the target package is not installed, the app shows a dialog, and Cancel must start
        // no activity.
        tapIcon("Share with WhatsApp")
        waitFor("App not installed")
        tap("Cancel")
        assertNull(startedActivity())

        // Adding a PackageInfo with this package name to the shadow PackageManager is enough for
        // the app to treat the app as installed. The next tap sends directly to it.
        shadowOf(device.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        tapIcon("Share with WhatsApp")
        val send = startedActivity()!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.whatsapp", send.`package`)
        assertEquals(mix.absolutePath, sharedPath(send))

        tapIcon("Share with others")
        assertEquals(mix.absolutePath, chooserPath(startedActivity()))
    }

    @Test
    fun topBarOpensMyAudiosAndHome() {
        mergeToMergedScreen()
        tapIcon("Open my audios")
        waitFor("My audios")
        waitFor("my mix.mp3")
        tapBack()
        waitFor("Merged audios")
        tapIcon("Go to home")
        waitFor("SELECT AUDIO")
    }

    @Test
    fun myAudiosListsTheMergedAudiosPlaysOneAndOffersItsActions() {
        // Only files in the output folder are listed: second.wav is present, and one.mp3 from the
        // parent Music folder is absent.
        openMyAudios()
        assertTrue(shown("second.wav"))
        compose.onAllNodesWithText("one.mp3").assertCountEquals(0)
        // The parent-text matcher scopes the Play button to the first.mp3 row; an unscoped match
        // would hit every row's button.
        compose.onNode(hasContentDescription("Play") and hasParent(hasText("first.mp3"))).performClick()
        waitUntilPlaying(hasContentDescription("Pause") and hasParent(hasText("first.mp3")))
        tap("first.mp3")
        waitFor("What would you like to do?")
        listOf("Rename", "Delete", "Share").forEach { assertTrue(it, shown(it)) }
    }

    @Test
    fun renameKeepsTheExtensionAndIgnoresABlankOrTakenName() {
        openMyAudios()
        chooseOption("first.mp3", "Rename")
        // Step one: confirming with no input leaves first.mp3 where it was.
        tap("OK")
        assertTrue(File(mergedDir, "first.mp3").isFile)

        chooseOption("first.mp3", "Rename")
        // Step two: the name "third" is already taken. The durations, 1 s and 2 s, show that
        // neither file was overwritten or swapped.
        compose.onNode(hasSetTextAction()).performTextInput("third")
        tap("OK")
        assertEquals(1.0, TestDevice.duration(File(mergedDir, "first.mp3")), 0.2)
        assertEquals(2.0, TestDevice.duration(File(mergedDir, "third.mp3")), 0.2)

        chooseOption("first.mp3", "Rename")
        // Step three: a free name is accepted and the kept ".mp3" extension gives renamed.mp3.
        compose.onNode(hasSetTextAction()).performTextInput("renamed")
        tap("OK")
        waitFor("renamed", substring = true)
        assertTrue(File(mergedDir, "renamed.mp3").isFile)
        assertFalse(File(mergedDir, "first.mp3").exists())
        compose.onAllNodesWithText("first.mp3").assertCountEquals(0)
    }

    @Test
    fun deleteAfterConfirmationRemovesTheFileOrSaysItCannot() {
        openMyAudios()
        chooseOption("second.wav", "Delete")
        waitFor("Do you really want to delete this audio?")
        tap("Delete")
        compose.waitUntil(5000) { !shown("second.wav") }
        assertFalse(File(mergedDir, "second.wav").exists())

        chooseOption("first.mp3", "Delete")
        waitFor("Do you really want to delete this audio?")
        // The file is removed from disk after the confirmation dialog opens, so the app's delete
        // finds nothing and must show the failure toast.
        File(mergedDir, "first.mp3").delete()
        tap("Delete")
        assertEquals("Unable to delete the audio", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteOfAnAudioTheAppNoLongerOwnsAsksTheUserThenRetries() {
        // This registers for the same authority after TestDevice's provider, so resolver calls now
        // reach the guarded provider.
        val media = Robolectric.setupContentProvider(GuardedMediaProvider::class.java, MediaStore.AUTHORITY)
        openMyAudios()
        chooseOption("first.mp3", "Delete")
        tap("Delete")
        // The refused delete makes the app launch the consent PendingIntent carried by the
        // exception. The request is captured so it can be answered, and the file must still exist.
        val request = shadowOf(compose.activity).lastIntentSenderRequest
        assertTrue(File(mergedDir, "first.mp3").isFile)

        media.granted = true
        // After consent, an OK result under the same request code must make the app retry the
        // delete, which now succeeds.
        shadowOf(compose.activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        compose.waitUntil(5000) { !shown("first.mp3") }
        assertFalse(File(mergedDir, "first.mp3").exists())
    }

    @Test
    fun shareFromMyAudiosStartsTheChooserWithTheFile() {
        openMyAudios()
        chooseOption("first.mp3", "Share")
        assertEquals(File(mergedDir, "first.mp3").absolutePath, chooserPath(startedActivity()))
    }
}

/** The media store as for files made by an earlier install: deleting needs the user's consent first. */
class GuardedMediaProvider : ContentProvider() {
    /**
     * Every call except delete is forwarded unchanged to this provider instance.
     */
    private val media = MediaProvider()
    /**
     * Read on each delete; a test sets it to true to stand for the user having agreed.
     */
    var granted = false

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        media.query(uri, projection, selection, args, sort)
    override fun insert(uri: Uri, values: ContentValues?) = media.insert(uri, values)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        media.update(uri, values, selection, args)
    override fun openFile(uri: Uri, mode: String) = media.openFile(uri, mode)
    override fun getType(uri: Uri) = media.getType(uri)
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        // Until granted, delete throws a RecoverableSecurityException. Its user action wraps a
        // PendingIntent, so the app has to ask the user and retry instead of treating the delete
        // as failed.
        if (!granted) {
            // The intent is empty because the test answers the request itself. FLAG_IMMUTABLE
            // satisfies the platform rule that a PendingIntent must state its mutability.
            val consent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
            val icon = Icon.createWithResource(context, android.R.drawable.ic_delete)
            throw RecoverableSecurityException(SecurityException(), "", RemoteAction(icon, "Allow", "", consent))
        }
        return media.delete(uri, selection, args)
    }
}
