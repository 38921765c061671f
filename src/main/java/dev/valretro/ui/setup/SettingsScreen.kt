/*
 * Builds the settings screen as one vertically scrolling column of titled glass cards, each
 * wrapping a section composable that reads from the shared AppContainer. Only the sync section is
 * defined here. It follows the repository's status and snapshot flows with
 * collectAsStateWithLifecycle, so it recomposes when either emits. The last card also takes the
 * DeviceControls and offers a button that clears the onboarded setting.
 */
package dev.valretro.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.valretro.data.AppContainer
import dev.valretro.ui.DeviceControls
import dev.valretro.ui.Mono
import dev.valretro.ui.PrimaryButton
import dev.valretro.ui.glass
import java.text.DateFormat
import java.util.Date

@Composable
fun SettingsContent(container: AppContainer, device: DeviceControls) {
    // The column scrolls so that all seven cards stay reachable when they are taller than the
    // screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Card("Sync") { SyncSection(container) }
        Card("Weather") { WeatherSection(container) }
        Card("Display") { DisplaySection(container) }
        Card("Teams") { SportsSection(container) }
        Card("Photos") { PhotosSection(container) }
        Card("Server") { ServerSection(container) }
        Card("This device") {
            HomeSection(device)
            PrimaryButton("Run setup again", {
                // copy changes only the onboarded flag; every other setting is kept.
                container.settings.update { it.copy(onboarded = false) }
            })
        }
        // Because of spacedBy, the gap under the last card is 16dp plus this 8dp, giving 24dp.
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun SyncSection(container: AppContainer) {
    val status by container.repository.status.collectAsStateWithLifecycle()
    val snapshot by container.repository.snapshot.collectAsStateWithLifecycle()
    // A lastSuccess of zero or less counts as no successful sync; a positive value is read as
    // epoch milliseconds.
    val last = if (status.lastSuccess > 0) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date(status.lastSuccess))
    } else "never"
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The counts come from the saved snapshot, so they still show when status carries an
        // error.
        Text("Last synced $last. ${snapshot.events.size} events and ${snapshot.photos.size} photos saved on this calendar.")
        status.error?.let { Text(it, color = Mono.muted) }
        // Disabling the button while a sync runs stops this button from launching a second sync.
        PrimaryButton(if (status.running) "Syncing…" else "Sync now",
            { container.repository.launchSync() }, enabled = !status.running)
    }
}

@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    // glass is applied before padding, so the rounded background spans the padded area and the
    // content sits 24dp inside its edge.
    Column(
        Modifier.fillMaxWidth()
            .glass(RoundedCornerShape(26.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        content()
    }
}
