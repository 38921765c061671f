/*
 * Renders the editable body of an event form: a title field with a close button, date and hour
 * toggles, an all-day switch, rows for type, location and notes, and a footer with delete and save
 * actions. Every field value lives in a MutableState owned by the caller, and this composable
 * reads and writes those states through delegated properties. The caller therefore sees each edit
 * as it happens, and values survive recomposition. The date and hour toggles share one picking
 * state, so opening one replaces the other. Save collects the current values through buildEvent
 * and passes the result to onSave.
 */
package dev.valretro.ui.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.valretro.data.Event
import dev.valretro.ui.DottedDivider
import dev.valretro.ui.Glyphs
import dev.valretro.ui.Mono
import dev.valretro.ui.MonoSwitch
import dev.valretro.ui.Occurrence
import dev.valretro.ui.PrimaryButton
import dev.valretro.ui.RoundButton
import dev.valretro.ui.formatTime
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Form body of the event editor; the field states are owned by the caller. */
@Composable
fun EventEditorContent(
    existing: Occurrence?,
    initial: Event?,
    zone: ZoneId,
    /** Whether times are shown on a 24-hour clock. */
    use24h: Boolean,
    titleState: MutableState<String>,
    dateState: MutableState<LocalDate>,
    pickingState: MutableState<Picking>,
    allDayState: MutableState<Boolean>,
    startState: MutableState<LocalTime>,
    endState: MutableState<LocalTime>,
    typeState: MutableState<String>,
    locationState: MutableState<String>,
    notesState: MutableState<String>,
    onDismiss: () -> Unit,
    onSave: (Event) -> Unit,
    onDelete: (Event) -> Unit,
) {
    // These delegates read and write straight through to the caller's states. typeName, where and
    // note are read-only here because their own row composables receive the states and edit them.
    var title by titleState
    var date by dateState
    var picking by pickingState
    var allDay by allDayState
    var start by startState
    var end by endState
    val typeName by typeState
    val where by locationState
    val note by notesState

    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            value = title,
            onValueChange = { title = it },
            textStyle = MaterialTheme.typography.headlineSmall.copy(color = Mono.ink, fontSize = 24.sp),
            cursorBrush = SolidColor(Mono.ink),
            modifier = Modifier.weight(1f),
            singleLine = true,
            decorationBox = { inner ->
                if (title.isEmpty()) Text("What's up?", color = Mono.faint, fontSize = 24.sp)
                inner()
            },
        )
        RoundButton(Glyphs.close, "Close", onDismiss, size = 38.dp)
    }
    Spacer(Modifier.height(18.dp))
    DottedDivider()
    Spacer(Modifier.height(10.dp))

    FormRow("Date") {
        // Tapping the active toggle resets picking to None. Tapping the other toggle switches
        // directly, for example from Time to Date.
        DateToggle(
            text = date.format(DF),
            picking = picking == Picking.Date,
            onClick = { picking = if (picking == Picking.Date) Picking.None else Picking.Date },
        )
    }
    FormRow("All day") { MonoSwitch(allDay) { allDay = it } }
    // Turning on all day only hides the hour row. start and end keep their values and are still
    // passed to buildEvent on save.
    if (!allDay) {
        FormRow("Hour") {
            HourToggle(
                text = "${formatTime(start, use24h)} — ${formatTime(end, use24h)}",
                picking = picking == Picking.Time,
                onClick = { picking = if (picking == Picking.Time) Picking.None else Picking.Time },
            )
        }
    }
    // These rows get the raw MutableState objects rather than values, so each row writes its own
    // edits.
    FormRow("Type") { EventEditorTypeContent(typeState) }
    FormRow("Where") { EventEditorLocationContent(locationState) }
    FormRow("Note") { EventEditorNotesContent(notesState) }

    Spacer(Modifier.height(10.dp))
    DottedDivider()
    Spacer(Modifier.height(22.dp))
    // Both footer items sit in one full-width Box: the delete link is aligned to the start and the
    // save button to the center.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The delete link appears only when initial is non-null. Its callback receives that
        // initial event, not the edited field values.
        if (initial != null) {
            Text(
                "Delete event",
                color = Mono.muted,
                style = MaterialTheme.typography.bodyMedium,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable { onDelete(initial) },
            )
        }
        // Save stays disabled while the title is blank, so a title made only of spaces cannot be
        // saved. In the buildEvent call, end comes before start in the argument order.
        PrimaryButton(
            "Save",
            onClick = {
                onSave(
                    buildEvent(
                        initial, existing, zone, title, where, note, typeName,
                        allDay, date, end, start,
                    )
                )
            },
            modifier = Modifier.align(Alignment.Center),
            enabled = title.isNotBlank(),
        )
    }
}
