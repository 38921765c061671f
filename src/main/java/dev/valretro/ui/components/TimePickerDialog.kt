/*
 * Asks for a time of day in an alert dialog with typed time input, starting from a given time. OK
 * hands back the hour and minute as a LocalTime. Cancel and dismissing both call onDismiss.
 */
package dev.valretro.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import java.time.LocalTime

/** Asks for a time of day, starting at [initial]; OK hands the typed time to [onConfirm]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerDialog(initial: LocalTime, use24h: Boolean, onDismiss: () -> Unit, onConfirm: (LocalTime) -> Unit) {
    // The state is made from initial when the dialog first appears, so a different initial passed
    // in later does not reset what has been typed.
    val state = rememberTimePickerState(initial.hour, initial.minute, is24Hour = use24h)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(LocalTime.of(state.hour, state.minute)) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = { TimeInput(state) },
    )
}
