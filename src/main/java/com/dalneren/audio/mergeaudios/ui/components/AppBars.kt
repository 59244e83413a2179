/*
 * Builds the top bars used across the app's screens, all based on Material 3 TopAppBar or a plain
 * Row. HomeTopBar draws a two-tone title with the caller's actions. The String overload of
 * ScreensTopBar turns its text into a title slot and passes it to the slot overload, which adds
 * the back button. SearchTopBar holds no state of its own: the caller owns the query text, gets
 * each edit through onValueChange and must pass the new text back as value for typing to show up.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalneren.audio.mergeaudios.R

@Composable
fun HomeTopBar(
    title: String,
    actions: @Composable (RowScope.() -> Unit) = {},
    scrollBehavior: TopAppBarScrollBehavior? = null,
) {
    // The medium-bar color set is passed to the small TopAppBar below. Only its container, title
    // and action colors are set here; the other colors keep their Material defaults.
    val color = TopAppBarDefaults.mediumTopAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        titleContentColor = MaterialTheme.colorScheme.secondary,
        actionIconContentColor = MaterialTheme.colorScheme.onSurface
    )
    // The title text defaults to tertiary, and the span then changes part of it to primary. For
    // "Merge Audios", indexOf gives 5, so the range 5 until 12 covers " Audios", including the
    // space. With no space, the start becomes title.length and the range is empty, so the whole
    // title stays tertiary.
    TopAppBar(
        title = {
            Text(
                text = AnnotatedString(
                    text = title,
                    // Everything after the first space is drawn in the primary color.
                    spanStyles = listOf(
                        AnnotatedString.Range(
                            SpanStyle(
                                color = MaterialTheme.colorScheme.primary
                            ),
                            title.indexOf(" ").let { if (it < 0) title.length else it },
                            title.length
                        )
                    )
                ),
                style = MaterialTheme.typography.titleLarge,
                fontSize = 32.sp,
                color = MaterialTheme.colorScheme.tertiary
            )
        },
        actions = actions,
        scrollBehavior = scrollBehavior,
        colors = color,
    )
}

@Composable
fun ScreensTopBar(
    title: String? = null,
    scrollBehavior: TopAppBarScrollBehavior? = null,
    actions: @Composable (RowScope.() -> Unit) = {},
    onBackClicked: () -> Unit = {},
    colors: TopAppBarColors = TopAppBarDefaults.mediumTopAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        actionIconContentColor = MaterialTheme.colorScheme.onSurface
    ),
    backIconButton: ImageVector? = null,
) {
    // A null title still passes a title slot, but the slot draws nothing. The back button is
    // always shown either way.
    ScreensTopBar(
        title = {
            title?.let {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontSize = 16.sp,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        },
        scrollBehavior = scrollBehavior,
        actions = actions,
        onBackClicked = onBackClicked,
        colors = colors,
        backIconButton = backIconButton
    )
}

/**
 * This overload does the actual layout, and the String overload calls it. The navigation icon is
 * always drawn, so screens that leave onBackClicked at its default get a button that does nothing.
 */
@Composable
fun ScreensTopBar(
    title: @Composable () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior? = null,
    actions: @Composable (RowScope.() -> Unit) = {},
    onBackClicked: () -> Unit = {},
    colors: TopAppBarColors = TopAppBarDefaults.mediumTopAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        actionIconContentColor = MaterialTheme.colorScheme.onSurface
    ),
    backIconButton: ImageVector? = null,
) {
    TopAppBar(
        title = title,
        navigationIcon = {
            IconButton(
                onClick = onBackClicked
            ) {
                // A caller that gives no backIconButton gets the rounded back arrow. The tint is
                // fixed to onSurface, whatever colors are passed in.
                Icon(
                    imageVector = backIconButton ?: Icons.Rounded.ArrowBack,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        },
        actions = actions,
        scrollBehavior = scrollBehavior,
        colors = colors,
    )
}

@Composable
fun SearchTopBar(
    value: String,
    onValueChange: (String) -> Unit,
    onCloseClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) lets the field take all the row's width that the close button leaves.
        BasicTextField(
            modifier = Modifier
                .weight(1f),
            value = value,
            onValueChange = onValueChange,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .background(
                            color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.02f),
                            shape = RoundedCornerShape(100)
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The hint is drawn in the same Box as the real field, behind it. It goes away
                    // as soon as the caller's value has any character, even a single space.
                    if (value.isEmpty()) {
                        Text(
                            text = stringResource(R.string.search_audio),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.2f)
                            )
                        )
                    }
                    // The decorationBox must call innerTextField exactly once. Without this call
                    // the field has no editable text or cursor.
                    innerTextField()
                }
            }
        )
        // The close button only calls onCloseClick. It does not clear value, so resetting the
        // query is up to the caller.
        IconButton(onClick = onCloseClick) {
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = null
            )
        }
    }
}
