/*
 * Shows a full-screen idle display: a shuffled slideshow of downloaded photos that slowly zooms
 * and crossfades on a timer, with gradient scrims under a weather card, up to four score cards,
 * and a large clock with the next few calendar events. In quiet mode it shows only a dim clock and
 * temperature, and skips sync and rotation. SleepScreen collects the repository flows, derives
 * freshness, forecast and the photo list, then passes plain values to the private composables.
 * TimeAndAgenda collects the snapshot itself, and ScoreCard is built from LiveDot, TeamLine and
 * Game.status. A tap anywhere or a back press calls onWake.
 */
package dev.valretro.ui.sleep

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import dev.valretro.data.AppContainer
import dev.valretro.data.AppSettings
import dev.valretro.data.Game
import dev.valretro.data.GameSide
import dev.valretro.data.matches
import dev.valretro.ui.DottedDivider
import dev.valretro.ui.Mono
import dev.valretro.ui.Occurrence
import dev.valretro.ui.components.Clock
import dev.valretro.ui.eventTone
import dev.valretro.ui.formatTime
import dev.valretro.ui.glass
import dev.valretro.ui.occurrence
import dev.valretro.ui.rememberNow
import dev.valretro.ui.weather.SleepWeatherCard
import dev.valretro.ui.weather.temp
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * DateLine gives the full weekday, full month name and day of month under the big clock. GameDay
 * gives the short weekday that prefixes a game start more than a day away.
 */
private val DateLine = DateTimeFormatter.ofPattern("EEEE, MMMM d")
private val GameDay = DateTimeFormatter.ofPattern("EEE")
/**
 * Fill and edge colors passed to glass for the agenda and score panels.
 */
private val Frosted = Color.Black.copy(alpha = 0.38f)
private val FrostEdge = Color.White.copy(alpha = 0.16f)
/**
 * League codes not listed here fall back to the upper-cased code in ScoreCard.
 */
private val LeagueNames = mapOf(
    "nfl" to "NFL",
    "ncaaf" to "College football",
    "nba" to "NBA",
    "wnba" to "WNBA",
    "ncaam" to "Men's college basketball",
    "ncaaw" to "Women's college basketball",
    "mlb" to "MLB",
    "nhl" to "NHL",
    "mls" to "MLS",
    "epl" to "Premier League",
    "laliga" to "La Liga",
    "ucl" to "Champions League",
)

/**
 * When quiet is true, only QuietClock is drawn. onWake is the single exit path, shared by the
 * click handler and BackHandler.
 */
@Composable
fun SleepScreen(container: AppContainer, settings: AppSettings, quiet: Boolean, onWake: () -> Unit) {
    val snapshot by container.repository.snapshot.collectAsStateWithLifecycle()
    val scores by container.repository.scores.collectAsStateWithLifecycle()
    val scoresFetchedAt by container.repository.scoresFetchedAt.collectAsStateWithLifecycle()
    // Scores count as fresh for 10 minutes after a fetch, and 0 means never fetched. For example,
    // a fetch 9 minutes ago is fresh and one 11 minutes ago is not. Keyed on the minute tick, so it
    // is re-evaluated each minute even when nothing else recomposes the screen.
    val minute by rememberNow()
    val scoresFresh = remember(scoresFetchedAt, minute) {
        scoresFetchedAt > 0L && System.currentTimeMillis() - scoresFetchedAt < 10 * 60_000L
    }
    val weather by container.repository.weather.collectAsStateWithLifecycle()
    // Each photo id is resolved to its stored file, and files that are missing or under 100 bytes
    // are dropped. Because the result is remembered on the photo list and sync time, the shuffle
    // is redone only after a sync, so the order stays stable between syncs.
    val photos = remember(snapshot.photos, snapshot.syncedAt) {
        snapshot.photos
            .map { photo -> container.store.photoFile(photo.id) }
            .filter { file -> file.isFile && file.length() >= 100 }
            .shuffled()
    }
    // The index is not reset when the list changes, so every read takes it modulo the current
    // size.
    var index by remember { mutableIntStateOf(0) }
    // Sync when no photos are on disk yet, except in quiet mode.
    LaunchedEffect(photos.size, settings.isPaired, quiet) {
        // photos.size is a key, so once a sync yields usable files this effect restarts and then
        // does nothing.
        if (!quiet && photos.isEmpty() && settings.isPaired) container.repository.sync()
    }
    // Any key change cancels and restarts the loop. The interval is photoSeconds with a floor of
    // 10, so 5 gives 10 s and 30 gives 30 s. With three photos the index runs 0, 1, 2, 0. Nothing
    // rotates in quiet mode or with fewer than two photos.
    LaunchedEffect(photos.size, settings.photoSeconds, quiet) {
        if (quiet || photos.size < 2) return@LaunchedEffect
        while (true) {
            delay(settings.photoSeconds.coerceAtLeast(10) * 1_000L)
            index = (index + 1) % photos.size
        }
    }
    // Back wakes the screen instead of leaving it.
    BackHandler(onBack = onWake)

    // The black background shows through before a photo loads. The click uses no indication, so a
    // tap wakes the screen without a ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(remember { MutableInteractionSource() }, null, onClick = onWake),
        contentAlignment = Alignment.TopStart,
    ) {
        // Show weather only when it matches the configured place and units.
        val configuredPlace = settings.weatherPlace
        // forecast is null when no place is configured or when the cached weather belongs to
        // another place or unit setting.
        val forecast = weather?.takeIf { configuredPlace != null && it.matches(configuredPlace, settings.units) }
        // The early return means no photos, scrims, scores or agenda are drawn in quiet mode.
        if (quiet) {
            QuietClock(settings, forecast?.current?.temp)
            return@Box
        }
        if (photos.isNotEmpty()) {
            // Crossfade is keyed on the file, so each index change fades the next photo in over
            // 1.6 s. The modulo guards against an index left past the end of a list that has
            // shrunk.
            Crossfade(targetState = photos[index % photos.size], animationSpec = tween(1_600), label = "photo") { file ->
                FullBleedPhoto(file, settings.photoSeconds)
            }
        } else {
            Text(
                if (settings.isPaired) "No downloaded photos. Open Settings → Photos to check sync." else "Connect your calendar in Settings to add photos.",
                Modifier.align(Alignment.Center),
                color = Color.White.copy(alpha = 0.88f),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Box children draw in order, so this top scrim sits over the photo and under the weather
        // and score cards, keeping them readable.
        Box(
            Modifier.fillMaxWidth().height(260.dp).background(
                Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent)),
            ),
        )
        // Bottom scrim covering 55% of the height, behind the clock and agenda.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.55f)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f))),
                ),
        )
        if (forecast != null) SleepWeatherCard(forecast, settings.use24h, Modifier.align(Alignment.TopStart).padding(36.dp))
        if (scores.isNotEmpty()) {
            Column(
                Modifier.align(Alignment.TopEnd).padding(36.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // At most four games are shown, in the order the repository gives them.
                scores.take(4).forEach { ScoreCard(it, settings.use24h, scoresFresh) }
            }
        }
        TimeAndAgenda(
            container,
            settings,
            Modifier.align(Alignment.BottomStart).padding(start = 44.dp, bottom = 40.dp),
        )
    }
}
/**
 * A new Animatable starts at scale 1 for each file. The zoom lasts the slide interval (floor 10 s)
 * plus the 1,600 ms crossfade, so it keeps moving while the photo fades out. For example, 30 s
 * gives a linear 31,600 ms zoom from 1.0 to 1.07.
 */
@Composable
private fun FullBleedPhoto(file: File, seconds: Int) {
    val zoom = remember(file) { Animatable(1f) }
    LaunchedEffect(file) {
        zoom.animateTo(1.07f, tween(seconds.coerceAtLeast(10) * 1_000 + 1_600, easing = LinearEasing))
    }
    // zoom.value is read inside the graphicsLayer block, so each animation frame updates the layer
    // without recomposing. Crop fills the screen at any aspect ratio.
    AsyncImage(
        file,
        null,
        Modifier.fillMaxSize().graphicsLayer { scaleX = zoom.value; scaleY = zoom.value },
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun QuietClock(settings: AppSettings, temp: Double?) {
    // Dim clock, with the current temperature when known, for quiet mode.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Clock(
            settings.use24h,
            MaterialTheme.typography.displayLarge.copy(fontSize = 136.sp),
            Color(0xFFA8ADB7),
        )
        temp?.let {
            Text(temp(it), color = Color(0xFF969BA5), style = MaterialTheme.typography.headlineMedium)
        }
    }
}

/**
 * Collects the snapshot on its own and ticks with rememberNow, so the clock, date and agenda
 * refresh every minute.
 */
@Composable
private fun TimeAndAgenda(container: AppContainer, settings: AppSettings, modifier: Modifier) {
    val snapshot by container.repository.snapshot.collectAsStateWithLifecycle()
    val now by rememberNow()
    val zone = remember { ZoneId.systemDefault() }
    // Events whose occurrence is null are dropped. All-day items stay while today is between
    // firstDay and lastDay inclusive. Timed items stay if they have not ended and start within 18
    // hours; at 22:00, an event at 15:00 the next day (17 h away) is kept, and one at 17:00 (19 h
    // away) is not. The comparator puts all-day items first, because false sorts before true, then
    // orders by start and keeps three.
    val upcoming = remember(snapshot.events, now) {
        val today = now.toLocalDate()
        val threshold = now.plusHours(18)
        snapshot.events.mapNotNull { it.occurrence(zone) }
            .filter {
                if (it.allDay) !today.isBefore(it.firstDay) && !today.isAfter(it.lastDay)
                else it.end.isAfter(now) && it.start.isBefore(threshold)
            }
            .sortedWith(compareBy<Occurrence> { !it.allDay }.thenBy { it.start })
            .take(3)
    }

    Column(modifier) {
        Clock(
            settings.use24h,
            MaterialTheme.typography.displayLarge.copy(fontSize = 128.sp, fontWeight = FontWeight.Light),
            Color.White,
        )
        Text(
            now.format(DateLine),
            color = Color.White.copy(alpha = 0.9f),
            style = MaterialTheme.typography.headlineSmall.copy(fontSize = 28.sp),
        )
        if (upcoming.isNotEmpty()) {
            Spacer(Modifier.height(22.dp))
            Column(
                Modifier.width(460.dp).glass(
                    RoundedCornerShape(24.dp),
                    Frosted,
                    FrostEdge,
                ).padding(horizontal = 22.dp, vertical = 16.dp),
            ) {
                Text("Up next", color = Mono.muted, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(10.dp))
                upcoming.forEach { item ->
                    val day = when {
                        item.allDay -> "Today"
                        item.start.isBefore(now) -> "Now"
                        item.firstDay != now.toLocalDate() -> "Tomorrow"
                        else -> formatTime(item.start.toLocalTime(), settings.use24h)
                    }
                    Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A thin bar tinted from the event's color.
                        Box(
                            Modifier
                                .size(width = 3.dp, height = 22.dp)
                                .clip(CircleShape)
                                .background(eventTone(item.event.color)),
                        )
                        Spacer(Modifier.width(14.dp))
                        Text(day, Modifier.width(96.dp), color = Color.White.copy(alpha = 0.88f), style = MaterialTheme.typography.titleMedium)
                        Text(
                            item.event.title,
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Away is listed above home. When scores are stale, the status never shows a live clock or detail:
 * it shows "Saved schedule" for games not yet started and "Saved score" otherwise, and the live
 * dot is hidden.
 */
@Composable
private fun ScoreCard(game: Game, use24h: Boolean, fresh: Boolean) {
    Column(
        Modifier.width(320.dp).glass(
            RoundedCornerShape(24.dp),
            Frosted,
            FrostEdge,
        ).padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                LeagueNames[game.league] ?: game.league.uppercase(),
                Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.88f),
                style = MaterialTheme.typography.labelLarge,
            )
            if (game.state == "in" && fresh) {
                LiveDot()
                Spacer(Modifier.width(8.dp))
            }
            Text(
                when {
                    fresh -> game.status(use24h)
                    game.state == "pre" -> "Saved schedule"
                    else -> "Saved score"
                },
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(12.dp))
        DottedDivider(color = Color.White.copy(alpha = 0.18f))
        Spacer(Modifier.height(12.dp))
        TeamLine(game.away, game)
        Spacer(Modifier.height(10.dp))
        TeamLine(game.home, game)
    }
}

@Composable
private fun LiveDot() {
    // The dot pulses forever, from full alpha to 0.25 over 900 ms and back.
    val transition = rememberInfiniteTransition(label = "live")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "liveAlpha",
    )
    Box(Modifier.size(8.dp).alpha(alpha).clip(CircleShape).background(Color.White))
}

/**
 * A null side draws nothing. The opponent is chosen by identity against game.home. Scores are
 * parsed as integers, so a non-numeric or missing score never dims a side. In a finished 21–24
 * game, the 21 side is dimmed, and in a tie neither side is.
 */
@Composable
private fun TeamLine(side: GameSide?, game: Game) {
    if (side == null) return
    val other = if (side === game.home) game.away else game.home
    val score = side.score?.toIntOrNull()
    val otherScore = other?.score?.toIntOrNull()
    // Dim the losing side of a finished game.
    val muted = game.state == "post" && score != null && otherScore != null && score < otherScore
    val color = if (muted) Color.White.copy(alpha = 0.78f) else Color.White
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(width = 46.dp, height = 30.dp)
                .glass(RoundedCornerShape(9.dp), Color.White.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // With an empty abbreviation, the first three characters of the name are shown
            // instead.
            Text(side.abbr.ifEmpty { side.name.take(3) }, color = color, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.width(12.dp))
        Text(side.name, Modifier.weight(1f), color = color, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The score column is hidden before the game starts, and a null score shows as empty.
        if (game.state != "pre") Text(side.score.orEmpty(), color = color, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * Games that have started or finished return detail unchanged. For a game not yet started, start
 * is parsed as an offset date-time and moved to the system zone, and a parse failure falls back to
 * detail. A start today shows the time only, tomorrow shows "Tomorrow" with the time, and any
 * other date, earlier ones included, shows the short weekday with the time.
 */
private fun Game.status(use24h: Boolean): String {
    if (state != "pre") return detail
    val start = runCatching { OffsetDateTime.parse(this.start).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull() ?: return detail
    val clock = formatTime(start.toLocalTime(), use24h)
    // LocalDate.now uses the system default zone, the same zone start was converted to, so the
    // date comparisons line up.
    val today = LocalDate.now()
    return when (start.toLocalDate()) {
        today -> clock
        today.plusDays(1) -> "Tomorrow $clock"
        else -> "${start.format(GameDay)} $clock"
    }
}
