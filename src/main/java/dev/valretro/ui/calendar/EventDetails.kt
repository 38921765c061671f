/*
 * Shows an event read-only in a dialog: title with a close button, then its first day and time
 * range, then any location, calendar and notes. The time line comes from the event's occurrence in
 * the device's zone, the same occurrence and timeRange rules the editor and calendar use.
 */
package dev.valretro.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.valretro.data.Event
import dev.valretro.ui.DottedDivider
import dev.valretro.ui.Glyphs
import dev.valretro.ui.Mono
import dev.valretro.ui.RoundButton
import dev.valretro.ui.glass
import dev.valretro.ui.occurrence
import dev.valretro.ui.timeRange
import java.time.ZoneId

/** Read-only view of an event that another calendar owns. */
@Composable
fun EventDetails(event: Event, use24h: Boolean, onDismiss: () -> Unit) {
    // Keyed on the event, so the occurrence is worked out again only when a different event is
    // passed in, using the zone current at that time.
    val occurrence = remember(event) { event.occurrence(ZoneId.systemDefault()) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(480.dp).glass(RoundedCornerShape(28.dp), Mono.sheet).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(event.title, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                RoundButton(Glyphs.close, "Close", onDismiss, size = 38.dp)
            }
            // An occurrence is null when start or end cannot be read (a start of "tomorrow" gives
            // null), and then the time line is left out. Otherwise it reads as DF's date, a comma,
            // then timeRange for that day, such as "2 PM – 3:30 PM".
            occurrence?.let {
                Text("${it.firstDay.format(DF)}, ${timeRange(it, it.firstDay, use24h)}", style = MaterialTheme.typography.bodyLarge)
            }
            DottedDivider()
            // Location, calendar and notes appear in that order, each on its own line. A field
            // that is null or only whitespace gets no line.
            listOfNotNull(event.location, event.calendar, event.notes).filter { it.isNotBlank() }.forEach {
                Text(it, color = Mono.muted, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
