/*
 * Creates or edits a calendar event in a dialog. All editable values live in remembered states
 * that the form, the hour steppers and the date and time dialogs change in place. buildEvent turns
 * them into an Event on save. Starting and end times are tied together: any change to the start
 * moves the end by the same amount, so the length is kept. The picking state decides whether the
 * stepper column or the date dialog is shown. A separate pickingTime state opens the start or end
 * time dialog on top of the editor.
 */
package dev.valretro.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.valretro.data.Event
import dev.valretro.data.LOCAL_ID_PREFIX
import dev.valretro.ui.EventTypes
import dev.valretro.ui.GlyphIcon
import dev.valretro.ui.Glyphs
import dev.valretro.ui.Mono
import dev.valretro.ui.Occurrence
import dev.valretro.ui.RoundButton
import dev.valretro.ui.components.TimePickerDialog
import dev.valretro.ui.eventTone
import dev.valretro.ui.eventTypeFor
import dev.valretro.ui.glass
import dev.valretro.ui.occurrence
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/** Which picker of the editor is open: the date, the hours, or one of the two times. */
enum class Picking { None, Date, Time, Start, End }

/** The editor's date line, e.g. "Wed, December 16, 2026". */
internal val DF: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, MMMM d, yyyy")

/**
 * Creates an event on [date] (when [event] is null) or edits [event]. The form is
 * EventEditorContent; the hour steppers open beside it and the date and time pickers as dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventEditor(
    event: Event?,
    date: LocalDate,
    use24h: Boolean,
    onDismiss: () -> Unit,
    onSave: (Event) -> Unit,
    onDelete: (Event) -> Unit,
) {
    // Remembered once, so every conversion in one editing session uses the same zone.
    val zone = remember { ZoneId.systemDefault() }
    // The occurrence of the event being edited, or null for a new event or one whose times cannot
    // be read.
    val existing = remember(event) { event?.occurrence(zone) }
    // Only a timed occurrence seeds the clock times, so an all-day event opens with the 9:00 to
    // 10:00 defaults.
    val timed = existing?.takeUnless { it.allDay }
    // These states have no keys, so they take their values from the event only when the editor
    // first appears and keep the user's edits across recompositions.
    val title = remember { mutableStateOf(event?.title.orEmpty()) }
    // An existing event opens on its first day. A new one opens on the date it was created from.
    val day = remember { mutableStateOf(existing?.firstDay ?: date) }
    val picking = remember { mutableStateOf(Picking.None) }
    // Kept apart from picking so a start or end dialog can open while the stepper column stays
    // shown under it.
    val pickingTime = remember { mutableStateOf<Picking?>(null) }
    val allDay = remember { mutableStateOf(existing?.allDay ?: false) }
    val start = remember { mutableStateOf(timed?.start?.toLocalTime() ?: LocalTime.of(9, 0)) }
    val end = remember { mutableStateOf(timed?.end?.toLocalTime() ?: LocalTime.of(10, 0)) }
    // The type is held by name, from the type eventTypeFor gives for the event's colour.
    // buildEvent maps the name back to a colour.
    val type = remember { mutableStateOf(eventTypeFor(event?.color).name) }
    val location = remember { mutableStateOf(event?.location.orEmpty()) }
    val notes = remember { mutableStateOf(event?.notes.orEmpty()) }

    // A new start keeps the event's length, so the end moves with it.
    fun moveStart(time: LocalTime) {
        // Example: from 9:00 to 10:00, moving the start to 9:30 adds 30 minutes to the end, giving
        // 10:30. LocalTime wraps at midnight, so 9:00 to 23:00 moved to 10:00 ends at 0:00.
        // buildEvent then places that end on the next day.
        end.value = end.value.plus(Duration.between(start.value, time))
        start.value = time
    }

    // With the platform width off, the dialog can grow to hold the 540dp form and, beside it, the
    // 320dp stepper column.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Row(
            Modifier.glass(RoundedCornerShape(28.dp), Mono.sheet).padding(28.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            Column(Modifier.width(540.dp).verticalScroll(rememberScrollState())) {
                // The states are passed themselves, not their values, so the form writes its edits
                // straight into them.
                EventEditorContent(
                    existing, event, zone, use24h, title, day, picking, allDay, start, end, type, location, notes,
                    onDismiss, onSave, onDelete,
                )
            }
            // Turning all-day on hides the column without resetting picking, so turning it off
            // again brings the column back.
            if (picking.value == Picking.Time && !allDay.value) {
                Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Start and end", color = Mono.muted, style = MaterialTheme.typography.labelLarge)
                    // The start stepper goes through moveStart, so stepping the start also shifts
                    // the end.
                    EventEditorRowContent(use24h, start, end, pickingTime, ::moveStart)
                }
            }
        }
    }

    if (picking.value == Picking.Date) {
        // The picker works in UTC milliseconds, so the day is given as its UTC midnight. That way
        // the same calendar day shows whatever the device's zone.
        val state = rememberDatePickerState(day.value.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Only OK with a chosen date changes the day. Cancel, dismissing, or OK with nothing
        // selected leave it as it was.
        DatePickerDialog(
            onDismissRequest = { picking.value = Picking.None },
            confirmButton = {
                TextButton(onClick = {
                    // The picker counts days in UTC milliseconds.
                    state.selectedDateMillis?.let { day.value = LocalDate.ofEpochDay(Math.floorDiv(it, 86_400_000L)) }
                    picking.value = Picking.None
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking.value = Picking.None }) { Text("Cancel") } },
        ) { DatePicker(state) }
    }
    // Drawn after the editor's dialog, so a time dialog appears above it.
    when (pickingTime.value) {
        // A start chosen in the dialog also goes through moveStart and keeps the event's length.
        Picking.Start -> TimePickerDialog(start.value, use24h, { pickingTime.value = null }) {
            moveStart(it)
            pickingTime.value = null
        }
        // The end is set alone. An end earlier than the start is later read by buildEvent as
        // falling on the next day.
        Picking.End -> TimePickerDialog(end.value, use24h, { pickingTime.value = null }) {
            end.value = it
            pickingTime.value = null
        }
        else -> Unit
    }
}

/**
 * The editor's fields as an Event. A new event gets a new device id; an existing one keeps its id
 * and calendar. All-day events run from [date] to an exclusive end date, keeping the number of days
 * of an [existing] all-day occurrence; timed events are offset timestamps in [zone], and an end
 * before the start falls on the next day.
 */
fun buildEvent(
    initial: Event?,
    existing: Occurrence?,
    zone: ZoneId,
    title: String,
    location: String,
    notes: String,
    typeName: String,
    allDay: Boolean,
    date: LocalDate,
    end: LocalTime,
    start: LocalTime,
): Event {
    // Note the parameter order: end comes before start, as the test calls show. An all-day event
    // is given as yyyy-MM-dd dates with an exclusive end. A timed one is given as offset
    // timestamps.
    val (from, until) = if (allDay) {
        // An all-day occurrence from day 10 through day 12 counts 2 + 1 = 3 days, so moving it to
        // day 20 gives start 20 and exclusive end 23. A new event, or one that was timed, gets 1
        // day.
        val days = existing?.takeIf { it.allDay }?.let { ChronoUnit.DAYS.between(it.firstDay, it.lastDay) + 1 } ?: 1
        date.toString() to date.plusDays(days).toString()
    } else {
        // An end equal to the start stays on the same day, giving an event of zero length. Only an
        // earlier end moves to the next day: 22:00 to 1:00 ends on date + 1.
        val endDate = if (end.isBefore(start)) date.plusDays(1) else date
        // The zone sets the offset for each date separately, so the start and end can get
        // different offsets across a daylight-saving change. With zero seconds, toString leaves
        // seconds out, as in "2026-03-10T22:00+01:00".
        date.atTime(start).atZone(zone).toOffsetDateTime().toString() to
            endDate.atTime(end).atZone(zone).toOffsetDateTime().toString()
    }
    // An existing event keeps its id and calendar. A new event gets the local prefix plus a random
    // UUID and no calendar. An unknown type name falls back to the first type's colour. Location
    // and notes that are blank once trimmed are stored as null.
    return Event(
        id = initial?.id ?: "$LOCAL_ID_PREFIX${UUID.randomUUID()}",
        title = title.trim(),
        start = from,
        end = until,
        allDay = allDay,
        color = (EventTypes.firstOrNull { it.name == typeName } ?: EventTypes.first()).hex,
        location = location.trim().ifEmpty { null },
        calendar = initial?.calendar,
        notes = notes.trim().ifEmpty { null },
    )
}

/** A labelled line of the editor form. */
@Composable
internal fun FormRow(label: String, content: @Composable () -> Unit) {
    // The fixed 96dp label column keeps every field lined up. The content takes the rest of the
    // width.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(96.dp), color = Mono.muted, style = MaterialTheme.typography.bodyLarge)
        Box(Modifier.weight(1f)) { content() }
    }
}

/** A pill showing a value, which opens its picker; ink while that picker is open. */
@Composable
internal fun DateToggle(text: String, picking: Boolean, onClick: () -> Unit) {
    // The colours swap while the picker is open: an ink pill with paper text and chevron,
    // otherwise ink text on the strong card colour.
    Row(
        Modifier.clip(CircleShape)
            .background(if (picking) Mono.ink else Mono.cardStrong)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = if (picking) Mono.paper else Mono.ink, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.width(8.dp))
        GlyphIcon(Glyphs.chevronDown, 14.dp, if (picking) Mono.paper else Mono.muted)
    }
}

/**
 * Draws exactly the DateToggle pill. It is used for the time values.
 */
@Composable
internal fun HourToggle(text: String, picking: Boolean, onClick: () -> Unit) = DateToggle(text, picking, onClick)

/** The event types as pills, each with its tone; [selected] is a type name. */
@Composable
internal fun TypePicker(selected: String, onPick: (String) -> Unit) {
    // Types are matched by name, so a selected name that matches no type leaves every pill
    // unselected.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EventTypes.forEach { type ->
            val on = type.name == selected
            // Each pill has the radio-button role, because exactly one type is chosen at a time.
            Row(
                Modifier.clip(CircleShape)
                    .background(if (on) Mono.ink else Mono.cardStrong)
                    .clickable(role = Role.RadioButton) { onPick(type.name) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot shows the type's tone made from its hex colour, and it shows whether or
                // not the pill is selected.
                Box(Modifier.size(10.dp).clip(CircleShape).background(eventTone(type.hex)))
                Spacer(Modifier.width(8.dp))
                Text(type.name, color = if (on) Mono.paper else Mono.ink, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** A time with earlier and later steps around it; tapping the time opens its picker. */
@Composable
internal fun Stepper(label: String, onMinus: () -> Unit, onPlus: () -> Unit, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // The stepper only reports taps. The size of each step, and whether it wraps, are up to the
    // caller's onMinus and onPlus.
    Column(
        modifier.glass(RoundedCornerShape(16.dp)).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tapping the time itself runs onToggle, which the caller uses to open that time's picker.
        Text(
            label,
            Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onToggle).padding(8.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The earlier and later buttons carry spoken labels, because they show only chevrons.
            RoundButton(Glyphs.chevronLeft, "15 minutes earlier", onMinus, 36.dp)
            RoundButton(Glyphs.chevronRight, "15 minutes later", onPlus, 36.dp)
        }
    }
}
