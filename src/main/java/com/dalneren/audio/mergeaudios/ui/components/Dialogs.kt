/*
 * Dialog and sheet building blocks shared by the screens. AppDialog, AppEditDialog and
 * LoadingDialog all wrap their content in the private DialogCard. They all turn off the platform
 * default width, so the caller's modifier (such as fillMaxWidth with side padding) decides how
 * wide the card is. The dialogs hold no state of their own: the text value, progress and remaining
 * time come from the caller, and the buttons only call back, so the caller must clear the state
 * that keeps a dialog on screen. formatTime turns LoadingDialog's remaining milliseconds into
 * mm:ss text.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.AudioFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The rounded card behind each dialog here is a surface in the background colour with 16.dp
 * corners and 24.dp padding around a Column, so the children passed as content stack vertically.
 */
@Composable
private fun DialogCard(modifier: Modifier, content: @Composable () -> Unit) {
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(24.dp)) { content() }
    }
}

/**
 * A message with an optional title, a cancel button that dismisses and an accept button.
 */
@Composable
fun AppDialog(
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onAccept: () -> Unit = onDismiss,
    acceptButtonText: String,
    title: String? = null,
    message: String,
) {
    // Dismissing by back press or by a tap outside calls onDismiss, the same as the cancel button.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DialogCard(modifier) {
            // With no title, the message sits at the top with no gap above it.
            title?.let {
                Text(text = it, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.size(16.dp))
            }
            Text(text = message, style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
                // The accept button does not close the dialog by itself. When onAccept is left at
                // its default it is onDismiss, so both buttons then just dismiss.
                TextButton(onClick = onAccept) { Text(acceptButtonText) }
            }
        }
    }
}

/**
 * Asks for a text; a blank field shows defaultText as its hint. Confirming also closes the dialog.
 */
@Composable
fun AppEditDialog(
    value: String,
    defaultText: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
) {
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DialogCard(modifier) {
            // The field is controlled: it shows only what value holds, so typing has an effect
            // only if the caller stores the text that onValueChange passes back. The placeholder
            // appears while value is empty.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                placeholder = { Text(defaultText) },
                singleLine = true
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismissRequest) { Text(stringResource(android.R.string.cancel)) }
                // onConfirm runs before onDismissRequest, so the caller still holds its state,
                // such as the chosen item, while confirming. Confirming with a blank field still
                // closes the dialog, so any check on the text is the caller's job.
                TextButton(onClick = {
                    onConfirm()
                    onDismissRequest()
                }) { Text(stringResource(android.R.string.ok)) }
            }
        }
    }
}

/**
 * The progress of a long operation, with the time left; only its cancel button closes it.
 */
@Composable
fun LoadingDialog(
    modifier: Modifier = Modifier,
    title: String,
    text: String,
    progress: Float,
    remainingTime: Long,
    onCancelled: () -> Unit,
) {
    // A no-op dismiss handler plus both dismiss flags turned off means back presses and outside
    // taps are ignored. The dialog stays until the caller stops showing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        DialogCard(modifier) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.size(8.dp))
            Text(text = text, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.size(16.dp))
            // Progress is clamped to 0..1 for both the bar and the percent text, so 1.2f shows a
            // full bar and 100%, and -0.1f shows an empty bar and 0%.
            LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.size(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // For example, 0.456f times 100 is 45.6, which rounds to 46%.
                Text(text = "${(progress.coerceIn(0f, 1f) * 100).roundToInt()}%")
                Text(text = stringResource(R.string.remaining_time, formatTime(remainingTime)))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onCancelled) { Text(stringResource(android.R.string.cancel)) }
            }
        }
    }
}

/**
 * Milliseconds as minutes and seconds, e.g. 75000 gives "01:15".
 */
fun formatTime(milliseconds: Long): String {
    // Negative input is clamped to zero and shows 00:00. Integer division drops leftover
    // milliseconds, so 1999 ms gives 1 second.
    val seconds = milliseconds.coerceAtLeast(0) / 1000
    // Minutes are not wrapped into hours: 3725000 ms is 3725 s and shows as 62:05. Locale.US keeps
    // the digits ASCII whatever the device locale is.
    return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
}

/**
 * The sheet that describes each output format, followed by extraContent. sheetMaxWidth is the
 * fraction of the width that it may take.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppModalBottomSheet(
    title: String,
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    sheetMaxWidth: Float,
    extraContent: @Composable () -> Unit,
) {
    // sheetMaxWidth goes to fillMaxWidth as a fraction; for example, 0.5f limits the sheet to half
    // the available width.
    ModalBottomSheet(onDismissRequest = onDismissRequest, modifier = modifier.fillMaxWidth(sheetMaxWidth)) {
        // The padding comes before verticalScroll, so the side and 32.dp bottom spacing stay in
        // place while the content scrolls inside them.
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            // There is one block per entry in AudioFormat.list, in list order, and each
            // description is a string resource looked up here.
            AudioFormat.list.forEach { format ->
                Column {
                    Text(text = format.title, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                    Text(text = stringResource(format.description), style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The caller's content comes last, after the format descriptions, inside the same
            // scrolling column.
            extraContent()
        }
    }
}
