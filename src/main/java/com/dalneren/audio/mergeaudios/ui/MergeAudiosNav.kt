/*
 * Builds the app's navigation graph: a NavHost with five routes, each showing one screen and
 * turning that screen's callbacks into navigate or popBackStack calls. Every screen gets the same
 * AppViewModel instance, so data chosen on one screen is visible on the next. The main path runs
 * Home to Merging to Merged, with AudioList and MergedAudioList as side routes.
 */
package com.dalneren.audio.mergeaudios.ui

import android.content.Intent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dalneren.audio.mergeaudios.ui.screens.AudioListScreen
import com.dalneren.audio.mergeaudios.ui.screens.HomeScreen
import com.dalneren.audio.mergeaudios.ui.screens.MergedAudioListScreen
import com.dalneren.audio.mergeaudios.ui.screens.MergedScreen
import com.dalneren.audio.mergeaudios.ui.screens.MergingScreen
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.utils.RequestPermissionManager

@Composable
fun MergeAudiosNav(intent: Intent, viewModel: AppViewModel = viewModel()) {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember without keys builds the manager once, using the context from the first composition,
    // and keeps it across recompositions.
    val requestPermissionManager = remember { mutableStateOf(RequestPermissionManager(context)) }

    // Both transitions are None, so switching destinations is not animated.
    NavHost(
        navController = navController,
        startDestination = Destination.Home.route,
        modifier = Modifier.fillMaxWidth(),
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        composable(Destination.Home.route) {
            HomeScreen(
                intent = intent,
                viewModel = viewModel,
                onOpenAudioList = {
                    navController.navigate(Destination.AudioList.route)
                },
                onMyCreations = {
                    navController.navigate(Destination.MergedAudioList.route)
                },
                onChooseAudio = {
                    navController.navigate(Destination.Merging.route)
                },
                requestPermissionManager = requestPermissionManager.value,
            )
        }

        composable(Destination.AudioList.route) {
            AudioListScreen(
                onBack = { navController.popBackStack() },
                onChooseAudio = {
                    // Go back to the merging screen if it is directly below, otherwise open it
                    if (navController.previousBackStackEntry?.destination?.route == Destination.Merging.route) {
                        // From Home to Merging to AudioList, the previous entry is Merging, so
                        // popping returns to it instead of stacking a second Merging. From Home to
                        // AudioList, the previous entry is Home, so Merging is pushed on top of
                        // AudioList.
                        navController.popBackStack()
                    } else {
                        navController.navigate(Destination.Merging.route)
                    }
                },
                viewModel = viewModel,
            )
        }

        composable(Destination.Merging.route) {
            MergingScreen(
                onBack = { navController.popBackStack() },
                onAddMoreAudios = { navController.navigate(Destination.AudioList.route) },
                viewModel = viewModel,
                onCompressedAudio = {
                    navController.navigate(Destination.Merged.route)
                },
            )
        }

        composable(Destination.Merged.route) {
            MergedScreen(
                viewModel = viewModel,
                onBack = {
                    navController.popBackStack()
                },
                onHome = {
                    navController.navigate(Destination.Home.route) {
                        // popUpTo without inclusive removes every entry above Home, so Home,
                        // Merging, Merged becomes just Home. launchSingleTop then reuses that Home
                        // instead of adding a second copy.
                        popUpTo(Destination.Home.route)
                        launchSingleTop = true
                    }
                },
                onCompressedAudioList = {
                    navController.navigate(Destination.MergedAudioList.route)
                }
            )
        }

        composable(Destination.MergedAudioList.route) {
            // Back simply pops, so it returns to whichever screen opened this list, either Home or
            // Merged.
            MergedAudioListScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
