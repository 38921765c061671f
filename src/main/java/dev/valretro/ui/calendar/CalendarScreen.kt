/*
 * Shows a month grid and a schedule for one selected day, side by side on wide screens and stacked
 * on narrow ones, and opens an editor or details view for events. CalendarContent reads the
 * repository snapshot and works out a block of whole weeks that covers the visible month. It
 * expands events into per-day occurrences for that block and hands the same map to MonthGrid and
 * SchedulePanel. The visible month, selected date and open event are all owned by CalendarContent,
 * and the child composables only report taps through callbacks. Date picks go through selectDate
 * so the grid follows the selection, while the header arrows and pickers move only the month.
 */
package dev.valretro.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import coil.compose.AsyncImage

import dev.valretro.data.AppContainer
import dev.valretro.data.AppSettings
import dev.valretro.data.Event
import dev.valretro.data.LocalStore
import dev.valretro.data.Photo
import dev.valretro.ui.DottedDivider
import dev.valretro.ui.GlyphIcon
import dev.valretro.ui.Glyphs
import dev.valretro.ui.Mono
import dev.valretro.ui.Occurrence
import dev.valretro.ui.PrimaryButton
import dev.valretro.ui.RoundButton
import dev.valretro.ui.dashedBorder
import dev.valretro.ui.eventTone
import dev.valretro.ui.formatTime
import dev.valretro.ui.glass
import dev.valretro.ui.occurrencesByDay

import java.time.DayOfWeek
import java.time.Duration
import java.time.YearMonth
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Root of the calendar screen. It owns all navigation and dialog state and passes plain values and
 * callbacks down.
 */
@Composable
fun CalendarContent(container: AppContainer, settings: AppSettings, today: LocalDate) {
    // Recomposes whenever the repository publishes a new snapshot of events and photos, and only
    // while the lifecycle is at least started.
    val data by container.repository.snapshot.collectAsStateWithLifecycle()
    val zone = remember { ZoneId.systemDefault() }
    // Keyed on today, so a new day resets the month and the selection to today. Otherwise both
    // survive configuration changes.
    val visibleMonth = rememberSaveable(today) { mutableStateOf(YearMonth.from(today)) }
    val selectedDate = rememberSaveable(today) { mutableStateOf(today) }
    // Held with plain remember, unlike the two values above, so an open editor or details view is
    // dropped when the screen is recreated.
    val creating = remember { mutableStateOf(false) }
    val selectedEvent = remember { mutableStateOf<Event?>(null) }
    val weekStart = if (settings.weekStartsMonday) DayOfWeek.MONDAY else DayOfWeek.SUNDAY
    // Steps back from the 1st to the nearest week-start day. For example, a month starting on a
    // Wednesday with Monday weeks gives a grid starting two days earlier.
    val gridStart = visibleMonth.value.atDay(1).with(TemporalAdjusters.previousOrSame(weekStart))
    // Whole weeks needed to reach the month's last day. For example, with gridStart two days
    // before the 1st of a 31-day month, there are 32 days between them, so 32 / 7 = 4, plus 1 = 5
    // rows. That is 35 cells ending on day 33, which covers day 31.
    val weeks = ((ChronoUnit.DAYS.between(gridStart, visibleMonth.value.atEndOfMonth()) / 7) + 1).toInt()
    // Date of the last cell, inclusive, so trailing days of the next month are filled too.
    val gridEnd = gridStart.plusDays(weeks * 7L - 1)
    // The range is widened to the selected date because the header can move the month away from
    // the selection. The schedule panel still needs that day's occurrences.
    val occurrences = remember(data.events, gridStart, gridEnd, selectedDate.value) {
        occurrencesByDay(data.events, minOf(gridStart, selectedDate.value), maxOf(gridEnd, selectedDate.value), zone)
    }

    // Every date pick made in the grid or the schedule panel moves the visible month along with
    // the selection.
    fun select(value: LocalDate) = selectDate(selectedDate, visibleMonth, value)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 760dp of width the layout switches to a single scrolling column.
        if (maxWidth < 760.dp) {
            // Narrow screens stack the month above the selected day's schedule.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(18.dp)) {
                // The arrows and pickers change only the visible month, so the selected day and
                // its schedule stay put.
                MonthHeader(visibleMonth.value, { visibleMonth.value = it }, { creating.value = true }, { visibleMonth.value = visibleMonth.value.minusMonths(1) }, { visibleMonth.value = visibleMonth.value.plusMonths(1) })
                Spacer(Modifier.height(6.dp))
                // Inside a vertical scroll there is no bounded height to share out, so the grid
                // gets a fixed height instead of a weight.
                MonthGrid(visibleMonth.value, gridStart, weeks, today, selectedDate.value, occurrences, ::select, Modifier.height(500.dp))
                Spacer(Modifier.height(18.dp))
                SchedulePanel(selectedDate.value, occurrences[selectedDate.value].orEmpty(), data.photos, container.store, settings.use24h, { select(today) }, { select(selectedDate.value.minusDays(1)) }, { select(selectedDate.value.plusDays(1)) }, { selectedEvent.value = it }, { creating.value = true }, Modifier.fillMaxWidth().heightIn(min = 520.dp))
                Spacer(Modifier.height(24.dp))
            }
        } else {
            Row(Modifier.fillMaxSize().statusBarsPadding().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    MonthHeader(visibleMonth.value, { visibleMonth.value = it }, { creating.value = true }, { visibleMonth.value = visibleMonth.value.minusMonths(1) }, { visibleMonth.value = visibleMonth.value.plusMonths(1) })
                    Spacer(Modifier.height(6.dp))
                    MonthGrid(visibleMonth.value, gridStart, weeks, today, selectedDate.value, occurrences, ::select, Modifier.fillMaxWidth().weight(1f))
                }
                // On wide screens the schedule has a fixed 320dp width and the grid takes the
                // rest.
                SchedulePanel(selectedDate.value, occurrences[selectedDate.value].orEmpty(), data.photos, container.store, settings.use24h, { select(today) }, { select(selectedDate.value.minusDays(1)) }, { select(selectedDate.value.plusDays(1)) }, { selectedEvent.value = it }, { creating.value = true }, Modifier.width(320.dp).fillMaxHeight())
            }
        }
    }

    val event = selectedEvent.value
    // Creating is checked first, so a new-event editor wins over an open event. Local events open
    // the editor with delete. All other events open read-only details.
    when {
        // New events start on the selected date. Delete does nothing here because nothing has been
        // saved yet.
        creating.value -> EventEditor(null, selectedDate.value, settings.use24h, { creating.value = false }, { container.repository.saveEvent(it); creating.value = false }, { })
        event?.isLocal() == true -> EventEditor(event, selectedDate.value, settings.use24h, { selectedEvent.value = null }, { container.repository.saveEvent(it); selectedEvent.value = null }, { container.repository.deleteEvent(it); selectedEvent.value = null })
        event != null -> EventDetails(event, settings.use24h) { selectedEvent.value = null }
    }
}

/** Selects [value] and shows its month. */
internal fun selectDate(selected: MutableState<LocalDate>, month: MutableState<YearMonth>, value: LocalDate) {
    // Picking, for example, February 1 while January is shown switches the grid to February.
    selected.value = value
    month.value = YearMonth.from(value)
}

// Month and year labels open pickers; the arrows step one month at a time.
@Composable
internal fun MonthHeader(month: YearMonth, onMonthChange: (YearMonth) -> Unit, onNewEvent: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Picker(
            label = month.month.getDisplayName(TextStyle.FULL, Locale.getDefault()),
            options = Month.values().map { it.getDisplayName(TextStyle.FULL, Locale.getDefault()) to it.value },
            onPick = { onMonthChange(month.withMonth(it)) },
        )
        Spacer(Modifier.width(28.dp))
        Picker(
            label = month.year.toString(),
            options = (month.year - 3..month.year + 5).map { it.toString() to it },
            onPick = { onMonthChange(month.withYear(it)) },
        )
        Spacer(Modifier.weight(1f))
        RoundButton(Glyphs.plus, "New event", onNewEvent, 44.dp)
        Spacer(Modifier.width(10.dp))
        RoundButton(Glyphs.chevronLeft, "Previous month", onPrevious, 44.dp)
        Spacer(Modifier.width(10.dp))
        RoundButton(Glyphs.chevronRight, "Next month", onNext, 44.dp)
    }
}

@Composable
private fun Picker(label: String, options: List<Pair<String, Int>>, onPick: (Int) -> Unit) {
    // Each Picker keeps its own open flag. Choosing an item or dismissing the menu closes it.
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.clip(RoundedCornerShape(10.dp)).clickable { open = true }.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, style = MaterialTheme.typography.headlineMedium.copy(fontSize = 30.sp))
            Spacer(Modifier.width(8.dp))
            GlyphIcon(Glyphs.chevronDown, 18.dp, Mono.muted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (text, value) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { onPick(value); open = false })
            }
        }
    }
}

@Composable
internal fun MonthGrid(month: YearMonth, gridStart: LocalDate, weeks: Int, today: LocalDate, selected: LocalDate, byDay: Map<LocalDate, List<Occurrence>>, onPick: (LocalDate) -> Unit, modifier: Modifier) {
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
            // Weekday names come from the first row's dates, so they follow the Monday or Sunday
            // start.
            repeat(7) { column ->
                Text(gridStart.plusDays(column.toLong()).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()), modifier = Modifier.weight(1f).padding(start = 10.dp), color = Mono.faint, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            }
        }
        repeat(weeks) { row ->
            Row(Modifier.weight(1f).fillMaxWidth()) {
                repeat(7) { column ->
                    val day = gridStart.plusDays((row * 7 + column).toLong())
                    // Days from neighbouring months are drawn faded but can still be picked.
                    val inMonth = YearMonth.from(day) == month
                    DayCard(day, inMonth, day == today, day == selected, byDay[day].orEmpty(), { onPick(day) }, Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}

/**
 * Height of one event line in a day cell, and of the "N more" line.
 */
private val LabelSlot = 17.dp

// A day cell; each listed event gets a tick coloured by its event tone.
@Composable
private fun DayCard(date: LocalDate, inMonth: Boolean, today: Boolean, selected: Boolean, occurrences: List<Occurrence>, onClick: () -> Unit, modifier: Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // Today wins over selected, so a selected today shows only the gradient and no dashed border.
    // Other cells are faded when outside the month.
    val frame = modifier.padding(5.dp).clip(shape).let { base -> when {
        today -> base.background(Brush.linearGradient(listOf(Mono.ink, Color(0xFFB8B8B8))))
        selected -> base.background(Mono.ink.copy(alpha = 0.09f)).dashedBorder(Mono.ink.copy(alpha = 0.8f), 16.dp)
        else -> base.background(Mono.ink.copy(alpha = if (inMonth) 0.055f else 0.020f)).border(1.dp, Mono.ink.copy(alpha = if (inMonth) 0.10f else 0.05f), shape)
    } }
    // Text turns to the paper colour on today's dark gradient.
    val ink = if (today) Mono.paper else Mono.ink
    // The clip is already in the frame, so the click ripple follows the rounded corners. The inner
    // padding keeps the whole cell tappable.
    BoxWithConstraints(frame.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(date.dayOfMonth.toString(), modifier = Modifier.align(Alignment.TopStart), color = ink.copy(alpha = if (inMonth || today) 1f else 0.30f), style = MaterialTheme.typography.headlineSmall.copy(fontSize = 26.sp))
        // Fill the cell with as many one-line labels as fit, anchored to the bottom,
        // then "N more" in the slot after.
        val fitCount = (((maxHeight - 38.dp) / LabelSlot).toInt()).coerceAtLeast(0)
        // If the events overflow, one slot is given up for the "more" line. For example, a 110dp
        // cell gives (110 − 38) / 17 = 4 slots, so six events show three labels and "3 more". When
        // fitCount is 0, only the "more" line is drawn.
        val shown = if (occurrences.size > fitCount) (fitCount - 1).coerceAtLeast(0) else occurrences.size
        Column(Modifier.align(Alignment.BottomStart)) {
            occurrences.take(shown).forEach { occurrence ->
                Row(Modifier.height(LabelSlot), verticalAlignment = Alignment.CenterVertically) {
                    // Today's ticks use a translucent paper colour in place of the event's tone.
                    Box(Modifier.width(2.dp).height(10.dp).background(if (today) Mono.paper.copy(alpha = 0.7f) else eventTone(occurrence.event.color)))
                    Spacer(Modifier.width(6.dp))
                    Text(occurrence.event.title, color = ink.copy(alpha = if (inMonth || today) 0.85f else 0.30f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (occurrences.size > shown) {
                Text("${occurrences.size - shown} more", modifier = Modifier.height(LabelSlot), color = ink.copy(alpha = 0.55f), fontSize = 11.sp)
            }
        }
    }
}

@Composable
internal fun SchedulePanel(date: LocalDate, occurrences: List<Occurrence>, photos: List<Photo>, store: LocalStore, use24h: Boolean, onToday: () -> Unit, onPrevious: () -> Unit, onNext: () -> Unit, onEventClick: (Event) -> Unit, onNewEvent: () -> Unit, modifier: Modifier) {
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Scheduled", style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp))
                Text(date.format(PanelDate), color = Mono.muted, style = MaterialTheme.typography.bodyMedium)
            }
            RoundButton(Glyphs.calendar, "Go to today", onToday, 40.dp)
            Spacer(Modifier.width(8.dp))
            RoundButton(Glyphs.chevronLeft, "Previous day", onPrevious, 40.dp)
            Spacer(Modifier.width(8.dp))
            RoundButton(Glyphs.chevronRight, "Next day", onNext, 40.dp)
        }
        Spacer(Modifier.height(18.dp))
        // Empty days show a prompt and a button in place of the list.
        if (occurrences.isEmpty()) {
            Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Nothing scheduled", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text("Tap + or scan the phone code to add something.", color = Mono.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(18.dp))
                PrimaryButton("New event", onNewEvent)
            }
        } else {
            // Occurrences that are all-day, or that started on an earlier day, go under "All day".
            // Others are grouped by start hour, so 9:30 and 9:45 share one label. groupBy keeps
            // keys in first-seen order, so groups follow the input order.
            val groups = remember(occurrences, use24h) {
                occurrences.groupBy { if (it.allDay || it.firstDay != date) "All day" else if (use24h) it.start.format(Hour24) else formatTime(it.start.toLocalTime().withMinute(0), false) }.toList()
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                groups.forEach { (label, group) ->
                    item(key = "label-$label") { TimeLabel(label) }
                    // Label keys carry a "label-" prefix, which keeps them apart from the event-id
                    // keys of the cards.
                    items(group, key = { it.event.id }) { ScheduleCard(it, date, use24h) { onEventClick(it.event) } }
                }
            }
        }
        // Preview up to four saved photos whose files look complete.
        val previews = photos.asSequence().map { store.photoFile(it.id) }.filter { it.isFile && it.length() >= 100 }.take(4).toList()
        Spacer(Modifier.height(12.dp))
        DottedDivider()
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            Column(Modifier.weight(1f)) {
                Text("Family photos", style = MaterialTheme.typography.labelLarge)
                // Counts the previews shown against all saved photos, with "preview" made plural
                // unless there is exactly one.
                Text("${previews.size} preview${if (previews.size == 1) "" else "s"} · ${photos.size} saved", color = Mono.muted, style = MaterialTheme.typography.labelSmall)
            }
            // Each preview loads from its file and is cropped to fill a 51dp rounded square.
            previews.forEach { file -> AsyncImage(file, "Family photo preview", Modifier.size(51.dp).clip(RoundedCornerShape(9.dp)), contentScale = ContentScale.Crop) }
        }
    }
}

@Composable
private fun TimeLabel(text: String) {
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Mono.muted, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.width(12.dp))
        Box(Modifier.weight(1f).height(1.dp).background(Mono.hairline))
    }
}

@Composable
private fun ScheduleCard(occurrence: Occurrence, date: LocalDate, use24h: Boolean, onClick: () -> Unit) {
    val event = occurrence.event
    // The glass background comes before clickable, so taps cover the whole card, padding included.
    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(16.dp)) {
        Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(eventTone(event.color)))
        Spacer(Modifier.height(14.dp))
        Text(event.title, style = MaterialTheme.typography.titleMedium.copy(fontSize = 19.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        (event.location ?: event.calendar ?: event.notes?.lineSequence()?.firstOrNull())?.takeIf { it.isNotBlank() }?.let {
            // Shows the first non-null of location, calendar name or first notes line, and only if
            // it isn't blank.
            Text(it, color = Mono.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(14.dp))
        DottedDivider()
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlyphIcon(Glyphs.clock, 16.dp, Mono.muted)
            Spacer(Modifier.width(8.dp))
            // Uses the same "All day" rule as the grouping in SchedulePanel, so the card matches
            // its group label.
            val time = if (occurrence.allDay || occurrence.firstDay != date) "All day" else "${formatTime(occurrence.start.toLocalTime(), use24h)} – ${formatTime(occurrence.end.toLocalTime(), use24h)}"
            Text(time, modifier = Modifier.weight(1f), color = Mono.muted, style = MaterialTheme.typography.bodyMedium)
            // Hidden only for all-day occurrences. A timed occurrence continuing from an earlier
            // day still shows its full span.
            if (!occurrence.allDay) Text(durationLabel(occurrence), color = Mono.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Turns the start-to-end span into words. For example, 45 → "45 min", 60 → "1 hour", 120 → "2
 * hours", 95 → "1 hr 35 min", and zero or a negative span gives an empty label.
 */
private fun durationLabel(occurrence: Occurrence): String {
    val minutes = Duration.between(occurrence.start, occurrence.end).toMinutes()
    return when {
        minutes <= 0 -> ""
        minutes < 60 -> "$minutes min"
        minutes % 60 == 0L -> if (minutes == 60L) "1 hour" else "${minutes / 60} hours"
        else -> "${minutes / 60} hr ${minutes % 60} min"
    }
}

/**
 * Full month name, day and four-digit year, in the default locale.
 */
private val PanelDate: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy")
/**
 * Prints the hour with a literal ":00", so 14:35 becomes "14:00" as a group label.
 */
private val Hour24: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:00")
