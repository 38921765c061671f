/*
 * Lays out one settings line: the title, with an optional muted explanation under it, on the left,
 * and the caller's control at the right end.
 */
package dev.valretro.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.valretro.ui.Mono

/** A titled setting with an optional explanation, its control at the end of the row. */
@Composable
fun SettingRow(title: String, subtitle: String?, control: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The text column takes all the width the control leaves, so long text wraps and the
        // control stays at the end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // With no subtitle, only the title is shown.
            subtitle?.let { Text(it, color = Mono.muted, style = MaterialTheme.typography.bodyMedium) }
        }
        // The spacer keeps the text from touching the control when the text fills its column.
        Spacer(Modifier.width(16.dp))
        control()
    }
}
