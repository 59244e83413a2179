package com.dalneren.audio.mergeaudios

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val device = TestDevice()
    private val compose = composeRule()

    @get:Rule
    val rules = device.rules(compose)

    @Test
    fun startShowsHome() {
        compose.onNodeWithText("SELECT AUDIO").assertIsDisplayed()
        compose.onNodeWithText("MY AUDIOS").assertIsDisplayed()
        compose.onNodeWithText("More options").assertIsDisplayed()
        compose.onNodeWithText("Remove ads").assertIsDisplayed()
    }

    @Test
    fun selectAudioListsTheDeviceAudios() {
        compose.onNodeWithText("SELECT AUDIO").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("alpha.mp3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("beta.mp3").assertIsDisplayed()
        compose.onNodeWithText("gamma.wav").assertIsDisplayed()
    }
}
