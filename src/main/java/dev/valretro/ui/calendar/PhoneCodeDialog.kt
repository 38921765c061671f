/*
 * Shows a dialog with a QR code of the server's "add" page and the same link in text. It builds
 * the link from the paired server address in the settings, and QrCode encodes it again only when
 * the link changes. The dialog holds no state of its own: it closes only through onDismiss.
 */
package dev.valretro.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.valretro.data.AppSettings
import dev.valretro.ui.Glyphs
import dev.valretro.ui.Mono
import dev.valretro.ui.RoundButton
import dev.valretro.ui.components.QrCode
import dev.valretro.ui.components.webLink
import dev.valretro.ui.glass

/** A QR code of the server's page for adding events from a phone. */
@Composable
fun PhoneCodeDialog(settings: AppSettings, onDismiss: () -> Unit) {
    // webLink removes trailing slashes from the server address and adds "/add", so there is
    // exactly one slash before the path, with or without a slash at the end of the stored address.
    val link = settings.webLink("add")
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(420.dp).glass(RoundedCornerShape(28.dp), Mono.sheet).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header row gives the title all the width the close button leaves, so a long
            // title wraps instead of pushing the button off.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Add from your phone", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                RoundButton(Glyphs.close, "Close", onDismiss, size = 38.dp)
            }
            // A square 260dp canvas, so the square code fills it with no spare strip.
            QrCode(link, Modifier.size(260.dp))
            // The link is also printed in full, so it can be typed in when the code cannot be
            // scanned.
            Text("Scan the code to add an event, or open $link", color = Mono.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
