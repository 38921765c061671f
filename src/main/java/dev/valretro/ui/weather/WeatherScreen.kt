/*
 * Renders the weather screen from the repository's weather state, accepting a report only when it
 * passes matches against the chosen place and units. When no place is set, or no accepted report
 * exists yet, a single centred card is shown instead of any data. Otherwise a scrolling column
 * stacks a current-conditions card beside a grid of detail tiles, then an hourly chart card, then
 * a week card beside a sun card built from the first daily entry. Small private helpers give
 * titles, stat rows, tiles and large values one shared typography.
 */
package dev.valretro.ui.weather

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.valretro.data.AppContainer
import dev.valretro.data.AppSettings
import dev.valretro.data.WeatherReport
import dev.valretro.data.matches
import dev.valretro.ui.GlyphIcon
import dev.valretro.ui.Glyphs
import dev.valretro.ui.Mono
import dev.valretro.ui.PrimaryButton
import dev.valretro.ui.glass
import dev.valretro.ui.rememberNow
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Shared by the large cards; detail tiles use a smaller 22 dp corner instead.
 */
private val CardShape = RoundedCornerShape(26.dp)

@Composable
fun WeatherContent(container: AppContainer, settings: AppSettings, onOpenSettings: () -> Unit) {
    // The no-initial-value overload of collectAsStateWithLifecycle needs a StateFlow, so the
    // latest report is read at once, and collection pauses while the lifecycle is below STARTED.
    val collected by container.repository.weather.collectAsStateWithLifecycle()
    // A report that fails matches is treated as absent, so a report for another place or unit
    // choice falls through to the "Loading the forecast" state instead of showing its numbers.
    val report = collected?.takeIf {
        // With no place chosen the filter rejects every report, so report is null here.
        val place = settings.weatherPlace ?: return@takeIf false
        it.matches(place, settings.units)
    }

    // Two empty states share this card: no place means a prompt, while a place without an accepted
    // report means loading.
    if (settings.weatherPlace == null || report == null) {
        Column(
            Modifier.fillMaxSize().glass(shape = CardShape, color = Mono.card),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WeatherIcon(code = 2, isDay = true, modifier = Modifier.size(96.dp), color = Mono.faint)
            Spacer(Modifier.height(20.dp))
            Text(
                if (settings.weatherPlace == null) "Choose a location to see the forecast" else "Loading the forecast",
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(20.dp))
            // The settings button appears only when the place is missing; while loading there is
            // nothing for the user to do.
            if (settings.weatherPlace == null) PrimaryButton("Choose location", onClick = onOpenSettings)
        }
        // Returning early lets report be smart-cast to non-null for everything below.
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Current conditions and detail tiles hold equal heights across the row.
        Row(
            Modifier.fillMaxWidth().height(310.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 1 and 1.55 split the row's free width: at 1000 dp wide, 984 dp remain after
            // the 16 dp gap, giving about 386 dp here and 598 dp to the tiles. The fixed 310 dp
            // row height plus fillMaxHeight keeps both the same height.
            CurrentCard(report, settings, Modifier.weight(1f).fillMaxHeight())
            DetailTiles(report, Modifier.weight(1.55f).fillMaxHeight())
        }

        Column(Modifier.fillMaxWidth().glass(shape = CardShape).padding(22.dp)) {
            CardTitle("Next 24 hours")
            Spacer(Modifier.height(16.dp))
            HourlyChart(report.hourly, use24h = settings.use24h, modifier = Modifier.fillMaxWidth())
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            WeekCard(report, Modifier.weight(1.55f))
            // With an empty daily list the sun card is skipped, and the week card, as the only
            // weighted child, takes the full row width.
            report.daily.firstOrNull()?.let { day ->
                Column(Modifier.weight(1f).glass(shape = CardShape).padding(22.dp)) {
                    CardTitle("Sun")
                    Spacer(Modifier.height(10.dp))
                    SunArc(day, use24h = settings.use24h, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(18.dp))
                    // A null or zero sum shows "None expected"; a sum of 2.4 shows "2.4" followed
                    // by the report's precipitation label.
                    Stat("Rain today", day.precipSum?.takeIf { it > 0 }?.let { "$it ${report.labels.precip}" } ?: "None expected")
                    Stat("Max UV", day.uvMax?.let { "${it.roundToInt()}  ${uvLabel(it)}" } ?: "–")
                    Stat("Max wind", day.windMax?.let { "${it.roundToInt()} ${report.labels.speed}" } ?: "–")
                }
            }
        }
        // spacedBy also puts 16 dp before this spacer, so the content ends 20 dp above the scroll
        // bottom.
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun CardTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleMedium, color = Mono.muted)

/**
 * The label takes all spare width, which pushes the value to the right edge.
 */
@Composable
private fun Stat(label: String, value: String) =
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, style = MaterialTheme.typography.bodyLarge, color = Mono.muted, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }

@Composable
private fun CurrentCard(report: WeatherReport, settings: AppSettings, modifier: Modifier) {
    val now = report.current
    // Null when the daily list is empty, in which case the high/low part of the feels-like line is
    // left out.
    val today = report.daily.firstOrNull()
    // Reading the minute tick re-evaluates the "Updated ... ago" label each minute, even when
    // nothing else recomposes the card.
    val minute by rememberNow()
    Column(
        modifier.glass(shape = CardShape, color = Mono.cardStrong).padding(26.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlyphIcon(Glyphs.pin, 18.dp, Mono.muted)
            Spacer(Modifier.width(8.dp))
            Text(settings.weatherPlace?.name.orEmpty(), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Keyed on report and the minute tick, so updatedLabel runs again only when a new
            // report arrives or a minute passes.
            Text(remember(report, minute) { updatedLabel(report) }, style = MaterialTheme.typography.labelMedium, color = Mono.faint)
        }
        // This spacer and the one below split the leftover height equally, centring the icon and
        // temperature row between the header and the condition text.
        Spacer(Modifier.weight(1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            WeatherIcon(now.code, now.isDay, modifier = Modifier.size(104.dp))
            Spacer(Modifier.width(22.dp))
            Text(temp(now.temp), style = MaterialTheme.typography.displayLarge.copy(fontSize = 104.sp))
        }
        Spacer(Modifier.weight(1f))
        Text(now.condition, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        // For example, "Feels like" plus a range gives "Feels like X   H Y   L Z", with three
        // spaces before each part.
        val range = today?.let { "   H ${temp(it.high)}   L ${temp(it.low)}" }.orEmpty()
        Text(
            "Feels like ${temp(now.feelsLike)}$range",
            style = MaterialTheme.typography.bodyLarge,
            color = Mono.muted,
        )
    }
}

@Composable
private fun Tile(
    title: String,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Content runs in the same ColumnScope after the title, so tiles can use weight and align
    // inside it.
    Column(
        modifier.glass(shape = RoundedCornerShape(22.dp)).padding(18.dp),
        content = {
            Text(title, style = MaterialTheme.typography.labelLarge, color = Mono.muted)
            Spacer(Modifier.height(10.dp))
            content()
        },
    )
}

@Composable
private fun BigValue(value: String, unit: String = "") = Row(verticalAlignment = Alignment.Bottom) {
    Text(value, style = MaterialTheme.typography.headlineMedium.copy(fontSize = 34.sp))
    if (unit.isNotEmpty()) {
        Spacer(Modifier.width(6.dp))
        Text(unit, style = MaterialTheme.typography.bodyMedium, color = Mono.muted, modifier = Modifier.padding(bottom = 6.dp))
    }
}

@Composable
private fun DetailTiles(report: WeatherReport, modifier: Modifier) {
    val now = report.current
    val labels = report.labels
    // Both rows have weight 1, so the 310 dp parent height minus the 16 dp gap gives each row 147
    // dp.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Tile("Wind", Modifier.weight(1f).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        BigValue(now.windSpeed?.roundToInt()?.toString() ?: "–", labels.speed)
                        val dir = cardinal(now.windDir)
                        Text(
                            "From " + dir + (now.windGusts?.let { ", gusts ${it.roundToInt()}" }.orEmpty()),
                            style = MaterialTheme.typography.bodyMedium,
                            color = Mono.muted,
                        )
                    }
                    WindCompass(now.windDir, Modifier.size(78.dp))
                }
            }
            Tile("Humidity", Modifier.weight(1f).fillMaxHeight()) {
                BigValue(now.humidity?.let { "${it.roundToInt()}%" } ?: "–")
                Spacer(Modifier.weight(1f))
                // A missing humidity empties the meter while the value shows "–"; 65% becomes a
                // fraction of 0.65.
                SegmentMeter(
                    fraction = ((now.humidity ?: 0.0) / 100).toFloat(),
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                )
                Spacer(Modifier.height(10.dp))
                Text("Dew point ${temp(now.dewPoint)}", style = MaterialTheme.typography.bodyMedium, color = Mono.muted)
            }
            Tile("UV index", Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
                    // A UV of 5.5 fills half the arc; a missing UV draws an empty arc under a "–".
                    ArcGauge(((now.uv ?: 0.0) / 11).toFloat(), Modifier.fillMaxSize())
                    Text(now.uv?.let { "${it.roundToInt()}" } ?: "–", style = MaterialTheme.typography.headlineMedium)
                }
                Spacer(Modifier.height(6.dp))
                Text(uvLabel(now.uv), style = MaterialTheme.typography.bodyMedium, color = Mono.muted, modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Null when the report has no air data or no AQI, which switches the caption to "Not
            // available here".
            val aqi = report.air?.usAqi
            Tile("Air quality", Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
                    // An AQI of 150 gives a fraction of 0.5.
                    ArcGauge(((aqi ?: 0.0) / 300).toFloat(), Modifier.fillMaxSize())
                    Text(aqi?.roundToInt()?.toString() ?: "–", style = MaterialTheme.typography.headlineMedium)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    if (aqi == null) "Not available here" else aqiLabel(aqi),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Mono.muted,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
            Tile("Pressure", Modifier.weight(1f).fillMaxHeight()) {
                BigValue(
                    now.pressure?.let { if (report.units == "imperial") "%.2f".format(it) else it.roundToInt().toString() } ?: "–",
                    labels.pressure,
                )
                Spacer(Modifier.weight(1f))
                Text("Cloud cover ${now.cloudCover?.roundToInt() ?: "–"}%", style = MaterialTheme.typography.bodyMedium, color = Mono.muted)
            }
            Tile("Visibility", Modifier.weight(1f).fillMaxHeight()) {
                val v = now.visibility
                BigValue(
                    v?.let { if (it >= 10) it.roundToInt().toString() else "%.1f".format(it) } ?: "–",
                    labels.distance,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    when {
                        v == null -> ""
                        v >= 6 -> "Clear view"
                        v >= 2 -> "Some haze"
                        else -> "Poor visibility"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = Mono.muted,
                )
            }
        }
    }
}

@Composable
private fun WeekCard(report: WeatherReport, modifier: Modifier) {
    val days = report.daily
    // Low and high are taken over the whole week so every DayRow is scaled against one shared
    // range; with no values the range falls back to 0 to 1.
    val overallLow = days.mapNotNull { it.low }.minOrNull() ?: 0.0
    val overallHigh = days.mapNotNull { it.high }.maxOrNull() ?: 1.0
    // Uses the device's default time zone and ISO yyyy-MM-dd text, so a row is marked as today
    // only when day.date uses the same form.
    val todayIso = LocalDate.now().toString()
    Column(modifier.glass(shape = CardShape).padding(22.dp)) {
        CardTitle("7 days")
        Spacer(Modifier.height(8.dp))
        // Every row receives the current temperature, but each row also gets its own isToday flag.
        days.forEach { day ->
            DayRow(day, overallLow, overallHigh, isToday = day.date == todayIso, nowTemp = report.current.temp)
        }
    }
}
