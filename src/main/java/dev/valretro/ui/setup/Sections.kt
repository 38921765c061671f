/*
 * Settings screens built as Compose sections, each reading the shared settings flow from the
 * container and writing changes back with settings.update. That flow is the single shared state,
 * while draft input, fetched lists and progress flags stay local in remember or rememberSaveable.
 * The server section tests a typed address and token against the API and stores them only after
 * the server reports its setup is complete. The sports, photos and weather sections load data from
 * the API inside effects or launched coroutines. After a change they call repository refreshes or
 * syncs so other screens see new scores, photos or forecasts.
 */
package dev.valretro.ui.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.valretro.data.AppContainer
import dev.valretro.data.League
import dev.valretro.data.Team
import dev.valretro.data.TeamRef
import dev.valretro.data.WeatherPlace
import dev.valretro.ui.DeviceControls
import dev.valretro.ui.GlassField
import dev.valretro.ui.Mono
import dev.valretro.ui.MonoSwitch
import dev.valretro.ui.PrimaryButton
import dev.valretro.ui.formatTime
import dev.valretro.ui.glass
import dev.valretro.ui.minutesToTime
import dev.valretro.ui.components.ChoiceChips
import dev.valretro.ui.components.QrCode
import dev.valretro.ui.components.SettingRow
import dev.valretro.ui.components.TimePickerDialog
import dev.valretro.ui.components.webLink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun normalizeServerUrl(input: String): String {
    // trimEnd removes every trailing slash, so "host//" ends up as "host".
    val trimmed = input.trim().trimEnd('/')
    // Addresses without a scheme default to http://.
    return if ("://" in trimmed) trimmed else "http://$trimmed"
}

/* ---------------- Server ---------------- */

@Composable
fun ServerSection(container: AppContainer) {
    val settings by container.settings.flow.collectAsStateWithLifecycle()

    var serverUrl by rememberSaveable { mutableStateOf(settings.serverUrl.removePrefix("http://")) }
    var token by rememberSaveable { mutableStateOf(settings.token) }
    // The progress and error flags use plain remember, so unlike the two text fields they reset
    // when the activity is recreated.
    var connecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = serverUrl,
            onValueChange = { serverUrl = it },
            label = { Text("Server address") },
            placeholder = { Text("192.168.1.20:8080") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = token,
            onValueChange = { token = it.trim() },
            label = { Text("Pairing token") },
            placeholder = { Text("64 characters from the log line above") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Ascii,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    scope.launch {
                        connecting = true
                        error = null
                        // The candidate copies the current settings at click time, but nothing is
                        // stored yet. A bad address or token leaves the saved settings untouched.
                        val candidate = container.settings.flow.value.copy(
                            serverUrl = normalizeServerUrl(serverUrl),
                            token = token,
                        )
                        try {
                            // The status call is made with the candidate rather than the stored
                            // settings, which tests the new address and token before they are
                            // saved.
                            val status = container.api.status(candidate)
                            if (status.setupComplete) {
                                container.settings.update {
                                    it.copy(
                                        serverUrl = candidate.serverUrl,
                                        token = candidate.token,
                                        householdName = it.householdName.ifBlank { status.householdName },
                                    )
                                }
                                // Scores are refreshed and a sync is launched only after the new
                                // address and token have been written to settings.
                                container.repository.refreshScores()
                                container.repository.launchSync()
                            } else {
                                error = "That server hasn't finished its first-time setup yet — " +
                                    "its own address is ${status.serverUrl}."
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the coroutine is not caught below and
                            // shown as a connection error.
                            throw e
                        } catch (e: Exception) {
                            error = "Couldn't reach the server: ${e.message}"
                        }
                        // Placed after the try so both the success and the failure paths clear the
                        // spinner.
                        connecting = false
                    }
                },
                enabled = !connecting && serverUrl.isNotBlank() && token.isNotBlank(),
            ) { Text("Connect") }

            Spacer(Modifier.width(16.dp))

            // The branch order sets priority: spinner, then error, then the paired status. A
            // leftover error therefore hides "Connected to" until the next attempt clears it.
            when {
                connecting -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
                error != null -> Text(error ?: "", color = MaterialTheme.colorScheme.error)
                settings.isPaired -> Text("Connected to ${settings.serverUrl}", color = MaterialTheme.colorScheme.primary)
            }
        }
        Text(
            "The token is printed when the server starts. Run docker compose logs kiwi to see it.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/* ---------------- Sports ---------------- */

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SportsSection(container: AppContainer) {
    val settings by container.settings.flow.collectAsStateWithLifecycle()

    var leagues by remember { mutableStateOf<List<League>>(emptyList()) }
    // The selected league survives recreation but the league list does not. When the list reloads,
    // the selection is kept because the first league is picked only when nothing is selected.
    var selectedLeague by rememberSaveable { mutableStateOf<String?>(null) }
    var teams by remember { mutableStateOf<List<Team>>(emptyList()) }
    var filter by rememberSaveable { mutableStateOf("") }
    var teamsError by remember { mutableStateOf<String?>(null) }

    // Keyed on the server address, so leagues are fetched again whenever the server changes. A
    // failure here reuses the teams error line.
    LaunchedEffect(settings.serverUrl) {
        try {
            leagues = container.api.leagues()
            // Auto-selecting the first league sets selectedLeague, which in turn starts the teams
            // effect below.
            if (selectedLeague == null) selectedLeague = leagues.firstOrNull()?.id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            teamsError = "Couldn't load leagues: ${e.message}"
        }
    }
    // Changing the league restarts this effect and cancels any teams request still running.
    // Clearing teams and the error first keeps the previous league's tiles from showing while the
    // new list loads.
    LaunchedEffect(selectedLeague) {
        val league = selectedLeague ?: return@LaunchedEffect
        teams = emptyList()
        teamsError = null
        try {
            teams = container.api.teams(league)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            teamsError = "Couldn't load teams: ${e.message}"
        }
    }

    fun refreshSelection() {
        // Launched in the container's scope rather than a composition scope, so the refresh is not
        // tied to this section staying on screen.
        container.scope.launch { container.repository.refreshScores() }
    }

    // A followed team is identified by its league and id together, so the same id in two leagues
    // gives two separate entries. Nothing changes when no league is selected.
    fun toggle(team: Team) {
        val league = selectedLeague ?: return
        container.settings.update {
            // The follow check runs against the settings value handed to update, not against the
            // value collected for display.
            val current = it.teams.any { ref -> ref.league == league && ref.id == team.id }
            if (current) {
                it.copy(teams = it.teams.filterNot { ref -> ref.league == league && ref.id == team.id })
            } else {
                // The TeamRef keeps a copy of the name, abbreviation and color, which lets the
                // "Following" chips render without the team list being loaded.
                it.copy(teams = it.teams + TeamRef(league, team.id, team.name, team.abbr, team.color))
            }
        }
        refreshSelection()
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (settings.teams.isNotEmpty()) {
            Text("Following", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                settings.teams.forEach { ref ->
                    InputChip(
                        selected = true,
                        onClick = {
                            container.settings.update {
                                // Removal matches on league and id, the same pair toggle uses, so
                                // only that one entry is dropped.
                                it.copy(teams = it.teams.filterNot { r -> r.league == ref.league && r.id == ref.id })
                            }
                            refreshSelection()
                        },
                        label = { Text(ref.name) },
                        trailingIcon = { Icon(Icons.Outlined.Close, contentDescription = "Remove") },
                    )
                }
            }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            leagues.forEach { league ->
                FilterChip(
                    selected = selectedLeague == league.id,
                    onClick = { selectedLeague = league.id },
                    label = { Text(league.name) },
                )
            }
        }

        OutlinedTextField(
            value = filter,
            onValueChange = { filter = it },
            label = { Text("Search teams") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        teamsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // A blank filter shows every team; otherwise the text matches either name or abbreviation,
        // ignoring case. For example, "bos" matches a team named "Boston" or abbreviated "BOS".
        val shown = teams.filter {
            filter.isBlank() ||
                it.name.contains(filter, ignoreCase = true) ||
                it.abbr.contains(filter, ignoreCase = true)
        }
        // Adaptive columns fit as many 220dp-minimum tiles as the width allows. The height cap of
        // 340dp makes longer lists scroll inside the grid.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(220.dp),
            modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Lazy layout keys must be unique, so this relies on team ids being distinct within
            // one league's list.
            items(shown, key = { it.id }) { team ->
                val selected = settings.teams.any { it.league == selectedLeague && it.id == team.id }
                TeamTile(team, selected, onClick = { toggle(team) })
            }
        }
    }
}

@Composable
internal fun TeamTile(team: Team, selected: Boolean, onClick: () -> Unit) {
    // A selected tile swaps its colors: light text on a dark tile instead of dark text on a card.
    val textColor = if (selected) Mono.paper else Mono.ink
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(14.dp), if (selected) Mono.ink else Mono.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(width = 44.dp, height = 26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) Mono.paper.copy(alpha = 0.10f) else Mono.cardStrong),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                team.abbr.ifEmpty { team.name.take(3) },
                color = textColor,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the name the width left after the badge, and maxLines = 1 keeps long
        // names on one line.
        Text(
            team.name,
            style = MaterialTheme.typography.bodyLarge,
            color = textColor,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
    }
}

/* ---------------- Photos ---------------- */

@Composable
fun PhotosSection(container: AppContainer) {
    val settings by container.settings.flow.collectAsStateWithLifecycle()
    val snapshot by container.repository.snapshot.collectAsStateWithLifecycle()

    var serverCount by remember { mutableStateOf<Int?>(null) }
    // Keyed on address and token, so the polling loop restarts when either changes and stops when
    // the section leaves composition.
    LaunchedEffect(settings.serverUrl, settings.token) {
        while (true) {
            // Any failure other than cancellation sets the count to null, which the text below
            // shows as an unreachable server.
            serverCount = try {
                container.api.photos().photos.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The delay comes after each attempt, so polls are five seconds apart plus the time
            // each request takes.
            delay(5_000)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        QrCode(text = settings.webLink("photos"), modifier = Modifier.size(220.dp))
        Spacer(Modifier.width(24.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Scan with your phone", style = MaterialTheme.typography.titleMedium)
            Text(
                "Paste a shared Google Photos album link, and the server checks it for " +
                    "new photos every night. Or connect your Google account and pick photos " +
                    "one by one.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                when {
                    // Null, zero and any other count each get their own message; the last also
                    // shows how many photos this device has saved.
                    serverCount == null -> "Can't reach the server right now."
                    serverCount == 0 -> "No photos on the server yet."
                    else -> "$serverCount photos on the server, ${snapshot.photos.size} saved on this calendar."
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // Counts only photos whose file exists on the device and is at least 100 bytes long.
            val localUsable = snapshot.photos.count {
                val f = container.store.photoFile(it.id)
                f.isFile && f.length() >= 100
            }
            // The sync button is hidden while the server can't be reached.
            if (serverCount != null) {
                OutlinedButton(onClick = { container.repository.launchSync() }) {
                    Text(
                        when {
                            // Compares the server count with the usable local files rather than
                            // snapshot.photos.size. With 12 on the server and 12 usable files the
                            // label is "Refresh saved photos"; with 10 usable it is "Retry photo
                            // downloads".
                            serverCount == localUsable -> "Refresh saved photos"
                            else -> "Retry photo downloads"
                        },
                    )
                }
            }
        }
    }
}

/* ---------------- Display ---------------- */

@Composable
fun DisplaySection(container: AppContainer) {
    val store = container.settings
    val settings by store.flow.collectAsStateWithLifecycle()
    // Holds "start" or "end" while the time picker is open and null otherwise; its value decides
    // which quiet-hours field the picker edits.
    var editingTime by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Appearance", style = MaterialTheme.typography.titleSmall)
        Text(
            "Use the tablet's display theme, or choose the look that is easiest to read.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each option pairs the value stored in settings with the label shown on the chip.
        ChoiceChips(
            options = listOf("system" to "System", "dark" to "Dark", "light" to "Light"),
            value = settings.appearance,
            onSelected = { store.update { settings -> settings.copy(appearance = it) } },
        )

        Text("Name for the greeting", style = MaterialTheme.typography.titleSmall)
        GlassField(
            value = settings.householdName,
            onValueChange = { store.update { settings -> settings.copy(householdName = it.take(30)) } },
            placeholder = "Alex, or The Parkers",
            modifier = Modifier.fillMaxWidth(),
        )

        Text("Start photos after the calendar sits untouched for", style = MaterialTheme.typography.titleSmall)
        // Stored as minutes, where the 0 option is labelled "Never".
        ChoiceChips(
            options = listOf(0 to "Never", 2 to "2 minutes", 5 to "5 minutes", 10 to "10 minutes", 30 to "30 minutes"),
            value = settings.idleMinutes,
            onSelected = { store.update { settings -> settings.copy(idleMinutes = it) } },
        )

        Text("Show each photo for", style = MaterialTheme.typography.titleSmall)
        // Stored in seconds, so 300 is the five-minute option.
        ChoiceChips(
            options = listOf(10 to "10 seconds", 30 to "30 seconds", 60 to "1 minute", 300 to "5 minutes"),
            value = settings.photoSeconds,
            onSelected = { store.update { settings -> settings.copy(photoSeconds = it) } },
        )

        SettingRow("Quiet hours", "Dim the screen and show only the clock overnight") {
            MonoSwitch(settings.quietEnabled) { store.update { settings -> settings.copy(quietEnabled = it) } }
        }
        // The From and Until buttons are shown only while quiet hours are on.
        if (settings.quietEnabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { editingTime = "start" }) {
                    // Quiet hours are stored as minutes since midnight and converted for display,
                    // so 1350 shows as 22:30 or 10:30 PM depending on use24h.
                    Text("From ${formatTime(settings.quietStart.minutesToTime(), settings.use24h)}")
                }
                OutlinedButton(onClick = { editingTime = "end" }) {
                    Text("Until ${formatTime(settings.quietEnd.minutesToTime(), settings.use24h)}")
                }
            }
        }

        SettingRow("24-hour clock", null) {
            MonoSwitch(settings.use24h) { store.update { settings -> settings.copy(use24h = it) } }
        }
        SettingRow("Start weeks on Monday", null) {
            MonoSwitch(settings.weekStartsMonday) { store.update { settings -> settings.copy(weekStartsMonday = it) } }
        }
    }

    editingTime?.let { which ->
        val current = settings.quietStart.takeIf { which == "start" } ?: settings.quietEnd
        TimePickerDialog(
            initial = current.minutesToTime(),
            use24h = settings.use24h,
            onDismiss = { editingTime = null },
            onConfirm = { picked ->
                val minutes = picked.hour * 60 + picked.minute
                store.update { if (which == "start") it.copy(quietStart = minutes) else it.copy(quietEnd = minutes) }
                editingTime = null
            },
        )
    }
}

/* ---------------- Home ---------------- */

@Composable
fun HomeSection(device: DeviceControls) {
    // Read from the device once when the section first composes. After that the switch is set to
    // the requested value right after setHomeApp is called, without reading isHomeApp again.
    var enabled by remember { mutableStateOf(device.isHomeApp) }

    SettingRow(
        "Open automatically",
        "Makes Kiwi Calendar the home screen, so it comes back on its own " +
            "after a restart or power cut. When Android asks, choose Kiwi Calendar.",
    ) {
        MonoSwitch(enabled) { want ->
            device.setHomeApp(want)
            enabled = want
        }
    }
}

/* ---------------- Weather ---------------- */

@Composable
fun WeatherSection(container: AppContainer) {
    val settings by container.settings.flow.collectAsStateWithLifecycle()

    // Only the query survives recreation; results, messages and the searching flag start empty
    // again.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<WeatherPlace>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val place = settings.weatherPlace
        Text(
            text = place?.let {
                // Blank parts are dropped before joining. "Springfield" with region "Illinois"
                // reads "Springfield, Illinois", and with an empty region just "Springfield".
                val where = listOf(it.name, it.region)
                    .filter(String::isNotBlank)
                    .joinToString(", ")
                "Showing weather for $where."
            } ?: "Search for your town to show the forecast.",
            color = Mono.muted,
            style = MaterialTheme.typography.bodyLarge,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            GlassField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Town or city",
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            PrimaryButton(
                if (searching) "Searching…" else "Search",
                onClick = {
                    scope.launch {
                        searching = true
                        message = null
                        try {
                            // The query is trimmed before searching, matching the enable rule
                            // below, which needs at least two characters after trimming; " a "
                            // keeps the button disabled.
                            results = container.api.searchPlaces(query.trim())
                            // An empty result list is reported as a message rather than left as a
                            // silent blank area.
                            if (results.isEmpty()) message = "No places found. Try adding the state or country."
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            message = "Couldn't search: ${e.message}"
                        }
                        // Placed after the try so both success and failure re-enable the button.
                        searching = false
                    }
                },
                enabled = !searching && query.trim().length >= 2,
            )
        }

        message?.let { Text(it, color = Mono.muted) }

        results.forEach { p ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .glass(RoundedCornerShape(14.dp))
                    .clickable {
                        // The place is stored before the weather refresh is launched. Results and
                        // the query are cleared so the list closes once a place is chosen.
                        container.settings.update { it.copy(weatherPlace = p) }
                        results = emptyList()
                        query = ""
                        container.repository.launchWeatherRefresh()
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(p.name, style = MaterialTheme.typography.titleMedium)
                if (p.region.isNotBlank()) {
                    Text(p.region, color = Mono.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        Text("Units", style = MaterialTheme.typography.titleSmall)
        // Changing units also launches a weather refresh, alongside saving the new choice.
        ChoiceChips(
            options = listOf("imperial" to "°F, mph", "metric" to "°C, km/h"),
            value = settings.units,
            onSelected = {
                container.settings.update { s -> s.copy(units = it) }
                container.repository.launchWeatherRefresh()
            },
        )
    }
}
