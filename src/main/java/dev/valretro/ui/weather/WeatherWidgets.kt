/*
 * Turns raw weather values into short display strings and draws the weather widgets built on them.
 * The helpers at the top are pure functions: temp, localTime, cardinal and the label functions.
 * The composables below call them while laying out a WeatherReport, WeatherDay or WeatherHour with
 * Compose rows, or while drawing directly on a Canvas. Timestamps are ISO strings with an offset,
 * converted to the device's zone before being formatted or compared with the current time. Drawn
 * widgets clamp their fractions to 0..1 before turning them into arc sweeps, bar widths or lit
 * segments, and no state is shared between them.
 */
package dev.valretro.ui.weather

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.valretro.data.WeatherDay
import dev.valretro.data.WeatherHour
import dev.valretro.data.WeatherReport
import dev.valretro.ui.DottedDivider
import dev.valretro.ui.Mono
import dev.valretro.ui.formatTime
import dev.valretro.ui.glass
import dev.valretro.ui.Outfit

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.TextStyle as JTextStyle
import java.util.Locale

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Rounds to the nearest whole degree, with halves going up, and appends the degree sign, so 21.5
 * gives "22°" and -0.4 gives "0°". A null reading gives an en dash, which the widgets here use
 * wherever a number is missing.
 */
fun temp(value: Double?): String = value?.roundToInt()?.let { "$it\u00b0" } ?: "\u2013"

fun localTime(stamp: String?): LocalDateTime? = stamp?.let {
    // Parses a timestamp that carries an offset, moves it to the device's default zone and drops
    // the zone. For example, 06:00 at +02:00 becomes 04:00 on a device set to UTC. A string
    // without an offset, or one that fails to parse, becomes null instead of throwing.
    runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
}

fun cardinal(degrees: Double?): String {
    // A missing bearing yields an empty string rather than a direction.
    if (degrees == null) return ""
    val directions = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    // Folds negative and over-360 bearings into 0..360, then rounds to the nearest of eight 45°
    // sectors, and the final % 8 maps the rounded 8 back to N. For example, 350° gives 7.78, then
    // 8, then 0, so "N"; -100° becomes 260°, gives 5.78, then 6, so "W".
    val index = (((degrees % 360) + 360) % 360 / 45.0).roundToInt() % 8
    return directions[index]
}

/**
 * Bands include their lower bound: 2.9 is "Low", 3.0 is already "Moderate", and 11 or more is
 * "Extreme". A null index gives an empty string.
 */
fun uvLabel(uv: Double?): String = when {
    uv == null -> ""
    uv < 3 -> "Low"
    uv < 6 -> "Moderate"
    uv < 8 -> "High"
    uv < 11 -> "Very high"
    else -> "Extreme"
}

/**
 * Unlike uvLabel, the bands include their upper bound: exactly 50 is "Good" while 50.5 is
 * "Moderate", and anything above 300 is "Hazardous".
 */
fun aqiLabel(aqi: Double?): String = when {
    aqi == null -> ""
    aqi <= 50 -> "Good"
    aqi <= 100 -> "Moderate"
    aqi <= 150 -> "Unhealthy for some"
    aqi <= 200 -> "Unhealthy"
    aqi <= 300 -> "Very unhealthy"
    else -> "Hazardous"
}

fun updatedLabel(report: WeatherReport): String {
    // A zero fetchedAt yields an empty label instead of an age measured from the epoch.
    if (report.fetchedAt == 0L) return ""
    // Integer division truncates to whole minutes. If fetchedAt is later than the device clock,
    // the result is negative and falls into "just now".
    val minutes = (System.currentTimeMillis() - report.fetchedAt) / 60_000
    return when {
        minutes < 2 -> "Updated just now"
        minutes < 60 -> "Updated $minutes min ago"
        // Hours are truncated as well, so 150 minutes reads "Updated 2 hr ago"; from 1440 minutes
        // (24 h) on, the text stops counting.
        minutes < 1440 -> "Updated ${minutes / 60} hr ago"
        else -> "Updated over a day ago"
    }
}

/** Compact clickable weather summary; prompts for a location when there is no report. */
@Composable
fun WeatherPill(report: WeatherReport?, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area covers the full 58 dp pill including its
    // inner padding, in both the empty and the filled state.
    Row(
        modifier = Modifier
            .height(58.dp)
            .glass(shape = CircleShape)
            .clickable(onClick = onClick)
            .padding(start = 14.dp, end = 22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a report the pill shows a faint fixed icon (code 2, daytime) and a prompt, and
        // tapping it still calls onClick.
        if (report == null) {
            WeatherIcon(2, isDay = true, modifier = Modifier.size(28.dp), color = Mono.faint)
            Spacer(Modifier.width(12.dp))
            Text("Add your location", color = Mono.muted, style = MaterialTheme.typography.labelLarge)
        } else {
            val c = report.current
            WeatherIcon(c.code, c.isDay, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Text(
                temp(c.temp),
                style = MaterialTheme.typography.headlineSmall.copy(fontSize = 28.sp),
            )
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(c.condition, style = MaterialTheme.typography.labelLarge)
                // The high/low line comes from the first daily entry and is left out entirely when
                // the daily list is empty.
                report.daily.firstOrNull()?.let {
                    Text(
                        "H ${temp(it.high)}   L ${temp(it.low)}",
                        color = Mono.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/** Large glance card: current conditions + short hourly outlook. */
@Composable
fun SleepWeatherCard(report: WeatherReport, use24h: Boolean, modifier: Modifier = Modifier) {
    val current = report.current
    // The first daily entry is treated as today; when the list is empty this is null and the
    // high/low line below is skipped.
    val today = report.daily.firstOrNull()
    Column(
        modifier = modifier
            .width(460.dp)
            .glass(
                shape = RoundedCornerShape(30.dp),
                color = Mono.paper.copy(alpha = 0.38f),
                border = Mono.ink.copy(alpha = 0.16f),
            )
            .padding(26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WeatherIcon(current.code, current.isDay, modifier = Modifier.size(76.dp))
            Spacer(Modifier.width(20.dp))
            Text(temp(current.temp), color = Mono.ink, style = MaterialTheme.typography.displayLarge.copy(fontSize = 72.sp))
            Spacer(Modifier.width(18.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(current.condition, color = Mono.ink, style = MaterialTheme.typography.titleLarge)
                Text(
                    "Feels like ${temp(current.feelsLike)}",
                    color = Mono.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
                today?.let {
                    Text(
                        "H ${temp(it.high)}   L ${temp(it.low)}",
                        color = Mono.muted,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        DottedDivider(color = Mono.ink.copy(alpha = 0.2f))
        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Shows at most six hourly entries; when there are fewer, SpaceBetween spreads them
            // across the row.
            report.hourly.take(6).forEachIndexed { index, hour ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The first slot is always labelled "Now" without checking its timestamp.
                    // Later slots show their local time through formatTime, or a blank label when
                    // the stamp does not parse.
                    val label = if (index == 0) "Now"
                    else localTime(hour.time)?.let { formatTime(it.toLocalTime(), use24h) } ?: ""
                    Text(label, color = Mono.muted, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(8.dp))
                    WeatherIcon(hour.code, hour.isDay, modifier = Modifier.size(28.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(temp(hour.temp), color = Mono.ink, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}

/** Hand-drawn compass showing where the wind is coming *from*. */
@Composable
fun WindCompass(degrees: Double?, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer()
    val label = TextStyle(color = Mono.faint, fontSize = 10.sp, fontFamily = Outfit)
    Canvas(modifier) {
        // The radius leaves a 2 dp margin so the 1 dp ring is not clipped at the canvas edge.
        val radius = size.minDimension / 2f - 2.dp.toPx()
        val center = Offset(size.width / 2f, size.height / 2f)
        drawCircle(Mono.border, radius, center, style = Stroke(1.dp.toPx()))
        // Draws 36 ticks at 10° steps; every ninth tick (0°, 90°, 180°, 270°) is a longer, darker
        // major tick at a cardinal point. Each tick is drawn pointing straight up from the ring
        // and then rotated clockwise about the centre.
        repeat(36) { tick ->
            val major = tick % 9 == 0
            withTransform({ rotate(tick * 10f, center) }) {
                drawLine(
                    color = if (major) Mono.ink else Mono.faint,
                    start = Offset(center.x, center.y - radius),
                    end = Offset(center.x, center.y - radius + (if (major) 7.dp.toPx() else 4.dp.toPx())),
                    strokeWidth = (if (major) 1.6f.dp else 1.dp).toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        listOf("N" to 0f, "E" to 90f, "S" to 180f, "W" to 270f).forEach { (name, bearing) ->
            val measured = measurer.measure(name, label)
            // Converts a compass bearing (0 at the top, clockwise) to a canvas angle (0 at the
            // right, y downward) by subtracting 90°. N lands at -90°, where cos is 0 and sin is
            // -1, straight above the centre; E lands at 0°, to the right.
            val angle = (bearing - 90f) * PI.toFloat() / 180f
            // Letters sit 16 dp inside the ring, further in than the 7 dp major ticks. Half of
            // each measured size is subtracted so the letter is centred on its point.
            val distance = radius - 16.dp.toPx()
            drawText(
                measured,
                topLeft = Offset(
                    center.x + cos(angle) * distance - measured.size.width / 2f,
                    center.y + sin(angle) * distance - measured.size.height / 2f,
                ),
            )
        }
        degrees?.let { from ->
            val rotation = from.toFloat() + 180f // point where the wind blows *to*
            withTransform({ rotate(rotation, center) }) {
                val tip = Offset(center.x, center.y - radius * 0.62f)
                // The dot drawn at the tail marks the side the wind comes from; the tip marks
                // where it goes.
                val tail = Offset(center.x, center.y + radius * 0.5f)
                drawLine(Mono.ink, tail, tip, strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                // The triangular head starts 2 dp beyond the tip and widens to 5 dp on each side 7
                // dp back, so the shaft's rounded end sits inside the head.
                val head = Path().apply {
                    moveTo(tip.x, tip.y - 2.dp.toPx())
                    lineTo(tip.x - 5.dp.toPx(), tip.y + 7.dp.toPx())
                    lineTo(tip.x + 5.dp.toPx(), tip.y + 7.dp.toPx())
                    close()
                }
                drawPath(head, Mono.ink)
                drawCircle(Mono.ink, 3.dp.toPx(), tail)
            }
        }
    }
}

/** Half-donut progress gauge. */
@Composable
fun ArcGauge(fraction: Float, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val stroke = 7.dp.toPx()
        // Fits a full circle whose upper half is the gauge: the diameter is limited by the width
        // or by twice the height, minus one stroke so the stroke's outer edge stays in bounds. For
        // example, a 200×80 px canvas with a 7 px stroke gives min(200, 160) - 7 = 153 px.
        val diameter = min(size.width, size.height * 2) - stroke
        // Centres the box horizontally and offsets it half a stroke from the top, so the arc's
        // outer edge touches the canvas top and only the upper half of the circle is ever swept.
        val topLeft = Offset((size.width - diameter) / 2f, stroke / 2f)
        val box = Size(diameter, diameter)
        // The background track starts at 180° (9 o'clock) and sweeps 180° clockwise over 12
        // o'clock to 3 o'clock.
        drawArc(
            Mono.cardStrong, 180f, 180f, false, topLeft, box,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
        // Fractions outside 0..1 are clamped, so the value arc never runs past the track.
        val sweep = 180f * fraction.coerceIn(0f, 1f)
        drawArc(
            Brush.horizontalGradient(listOf(Mono.ink.copy(alpha = 0.45f), Mono.ink)),
            180f, sweep, false, topLeft, box,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
        // knob
        val centerX = topLeft.x + diameter / 2f
        val centerY = topLeft.y + diameter / 2f
        // Places the knob at the end of the value arc, on the circle itself. A fraction of 0.5
        // gives 270°, where cos is 0 and sin is -1, the top of the arc.
        val angle = (180f + sweep) * PI.toFloat() / 180f
        val knob = Offset(
            centerX + (diameter / 2f) * cos(angle),
            centerY + (diameter / 2f) * sin(angle),
        )
        // An ink disc with a smaller paper dot on top gives the knob its ring look.
        drawCircle(Mono.ink, stroke * 0.8f, knob)
        drawCircle(Mono.paper, stroke * 0.35f, knob)
    }
}

/** Ten-segment meter. */
@Composable
fun SegmentMeter(fraction: Float, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val segments = 10
        val gap = 4.dp.toPx()
        // The ten segments share the width left after nine 4 dp gaps. For example, at 136 px wide
        // with 4 px gaps, each segment is (136 - 36) / 10 = 10 px.
        val width = (size.width - gap * (segments - 1)) / segments
        // The lit count rounds to the nearest whole segment, with halves going up: 0.34 lights 3
        // segments and 0.35 lights 4. Fractions outside 0..1 are clamped first.
        val lit = (segments * fraction.coerceIn(0f, 1f)).roundToInt()
        repeat(segments) { i ->
            val left = i * (width + gap)
            drawRoundRect(
                color = if (i < lit) Mono.ink else Mono.cardStrong,
                topLeft = Offset(left, 0f),
                size = Size(width, size.height),
                cornerRadius = CornerRadius(size.height / 2),
            )
        }
    }
}

/** Hourly temperature area chart on a horizontally scrolling canvas. */
@Composable
fun HourlyChart(hours: List<WeatherHour>, use24h: Boolean, modifier: Modifier = Modifier) {
    // The early return matters, because min(), max() and points.first() below throw on an empty
    // list.
    if (hours.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val timeStyle = TextStyle(color = Mono.muted, fontSize = 12.sp, fontFamily = Outfit)
    val tempStyle = TextStyle(color = Mono.ink, fontSize = 15.sp, fontFamily = Outfit)
    val hourWidth = 68.dp

    Box(modifier.horizontalScroll(rememberScrollState())) {
        // The canvas is 68 dp wide per hour, so horizontalScroll can pan across it, with each hour
        // owning one column.
        Canvas(
            Modifier
                .width(hourWidth * hours.size)
                .height(210.dp),
        ) {
            val step = hourWidth.toPx()
            // A missing temperature is plotted as 0.0 and counts toward the min/max scaling, while
            // its text label still shows the dash.
            val temps = hours.map { it.temp ?: 0.0 }
            val minT = temps.min()
            val maxT = temps.max()
            // The span has a floor of 1.0 when the range is 0.5 or less, which avoids dividing by
            // zero on a flat day. For example, temperatures of 12 and 12 give span 1, and every
            // point maps to the bottom.
            val span = (maxT - minT).let { if (it > 0.5) it else 1.0 }

            val top = 92.dp.toPx()      // highest curve point, below the time labels and icons
            val bottom = 150.dp.toPx()  // lowest curve point, above the precipitation bars
            // Maps temperature linearly to y, with the warmest point highest. With a minimum of 10
            // and a maximum of 20, 10 maps to 150 dp, 20 to 92 dp and 15 to 121 dp.
            fun y(t: Double): Float = (bottom - ((t - minT) / span) * (bottom - top)).toFloat()

            // Each point is centred in its hour column, at x = (i + 0.5) × step.
            val points = temps.mapIndexed { i, t -> Offset(i * step + step / 2f, y(t)) }

            // area
            val area = Path().apply {
                moveTo(points.first().x, points.first().y)
                for (i in 1 until points.size) {
                    val prev = points[i - 1]
                    val cur = points[i]
                    val mx = (prev.x + cur.x) / 2f
                    // Both control points share the midpoint x and take the two neighbours' y
                    // values, which gives flat tangents at each hour. Because the control y values
                    // equal the endpoint y values, the curve never goes above top or below bottom
                    // between points.
                    cubicTo(mx, prev.y, mx, cur.y, cur.x, cur.y)
                }
                // Drops the outline to 30 dp above the canvas bottom, which is the top of the
                // precipitation track (8 dp margin plus 22 dp track). It then closes back to the
                // first point so the gradient fills the area under the curve.
                lineTo(points.last().x, size.height - 30.dp.toPx())
                lineTo(points.first().x, size.height - 30.dp.toPx())
                close()
            }
            drawPath(
                area,
                Brush.verticalGradient(
                    colors = listOf(Mono.ink.copy(alpha = 0.14f), Color.Transparent),
                    startY = top,
                    endY = size.height - 30.dp.toPx(),
                ),
            )
            // line
            val line = Path().apply {
                moveTo(points.first().x, points.first().y)
                // Uses the same control points as the area's upper edge, so the stroke lies
                // exactly on the fill boundary.
                for (i in 1 until points.size) {
                    val prev = points[i - 1]
                    val cur = points[i]
                    val mx = (prev.x + cur.x) / 2f
                    cubicTo(mx, prev.y, mx, cur.y, cur.x, cur.y)
                }
            }
            drawPath(line, Mono.ink, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))

            // per-hour annotations
            hours.forEachIndexed { i, hour ->
                val cx = i * step + step / 2f
                // t is this hour's curve point; the temperature text and the dot are anchored to
                // it.
                val t = points[i]

                // The first column is always "Now", as on the glance card, and an unparseable
                // stamp leaves a blank label.
                val timeText = if (i == 0) "Now"
                else localTime(hour.time)?.let { formatTime(it.toLocalTime(), use24h) } ?: ""
                val timeMeasured = measurer.measure(timeText, timeStyle)
                drawText(timeMeasured, topLeft = Offset(cx - timeMeasured.size.width / 2f, 0f))

                val iconSize = 26.dp.toPx()
                // The icon is drawn 22 dp from the top, below the time label that starts at 0.
                drawWeatherIcon(hour.code, hour.isDay, Mono.ink, Offset(cx - iconSize / 2f, 22.dp.toPx()), iconSize)

                val tempMeasured = measurer.measure(temp(hour.temp), tempStyle)
                // The temperature text follows the curve, sitting 8 dp above this hour's point.
                drawText(tempMeasured, topLeft = Offset(cx - tempMeasured.size.width / 2f, t.y - tempMeasured.size.height - 8.dp.toPx()))

                drawCircle(Mono.paper, 4.dp.toPx(), t)
                // A paper fill followed by an ink ring hides the line where it passes through each
                // dot.
                drawCircle(Mono.ink, 4.dp.toPx(), t, style = Stroke(2.dp.toPx()))

                // precipitation track + fill (bottom strip)
                val prob = hour.precipProb?.roundToInt() ?: 0
                val barMax = 22.dp.toPx()
                // The fill height is proportional to the rounded probability, so 45% fills 9.9 dp
                // of the 22 dp track. Bars grow upward from 8 dp above the canvas bottom.
                val barHeight = barMax * prob / 100f
                val barTop = size.height - 8.dp.toPx() - barMax
                val barLeft = cx - 10.dp.toPx()
                drawRoundRect(Mono.cardStrong, Offset(barLeft, barTop), Size(20.dp.toPx(), barMax), CornerRadius(4.dp.toPx()))
                // An hour with zero probability shows only the empty track.
                if (prob > 0) {
                    drawRoundRect(
                        Mono.ink.copy(alpha = 0.75f),
                        Offset(barLeft, size.height - 8.dp.toPx() - barHeight),
                        Size(20.dp.toPx(), barHeight),
                        CornerRadius(4.dp.toPx()),
                    )
                }
                // The percentage text appears only at 20% or more, 2 dp above the top of the
                // track.
                if (prob >= 20) {
                    val pct = measurer.measure("$prob%", timeStyle)
                    drawText(pct, topLeft = Offset(cx - pct.size.width / 2f, barTop - pct.size.height - 2.dp.toPx()))
                }
            }
        }
    }
}

/** One row of the daily forecast: day, icon, precipitation, low, range bar, high. */
@Composable
fun DayRow(day: WeatherDay, weekMin: Double, weekMax: Double, isToday: Boolean, nowTemp: Double?) {
    // A date that does not parse as yyyy-MM-dd leaves date null, so the label is blank unless the
    // row is today.
    val date = runCatching { LocalDate.parse(day.date) }.getOrNull()
    val label = when {
        isToday -> "Today"
        // Shows the short weekday name in the device's default locale.
        date != null -> date.dayOfWeek.getDisplayName(JTextStyle.SHORT, Locale.getDefault())
        else -> ""
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.width(78.dp), style = MaterialTheme.typography.titleMedium)
        WeatherIcon(day.code, isDay = true, modifier = Modifier.size(28.dp))
        // Probabilities below 10% leave the column blank, but its fixed 52 dp width keeps the
        // following columns aligned across rows.
        val prob = day.precipProb?.roundToInt() ?: 0
        Text(
            if (prob >= 10) "$prob%" else "",
            modifier = Modifier
                .width(52.dp)
                .padding(start = 8.dp),
            color = Mono.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(temp(day.low), modifier = Modifier.width(44.dp), color = Mono.muted, textAlign = TextAlign.End)

        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the bar whatever width is left between the fixed-width text columns.
        Canvas(Modifier.weight(1f).height(8.dp)) {
            // weekMin and weekMax set one shared scale, so every row's bar lines up on the same
            // axis. A week span of zero or less falls back to 1.0.
            val span = (weekMax - weekMin).let { if (it > 0) it else 1.0 }
            // A missing low or high stretches the bar to that end of the week scale. For example,
            // with a week of 5..25, a day of 10..20 and a 100 px bar, lowX is 25 and highX is 75.
            // The range width is at least the bar height, so a narrow range still shows as a round
            // dot.
            val lowX = (((day.low ?: weekMin) - weekMin) / span).toFloat() * size.width
            val highX = (((day.high ?: weekMax) - weekMin) / span).toFloat() * size.width
            // track
            drawRoundRect(Mono.cardStrong, cornerRadius = CornerRadius(size.height / 2))
            // range
            drawRoundRect(
                brush = Brush.horizontalGradient(listOf(Mono.ink.copy(alpha = 0.5f), Mono.ink), lowX, highX),
                topLeft = Offset(lowX, 0f),
                size = Size((highX - lowX).coerceAtLeast(size.height), size.height),
                cornerRadius = CornerRadius(size.height / 2),
            )
            if (isToday && nowTemp != null) {
                // The current-temperature marker is clamped to the bar's ends and drawn as a paper
                // halo around an ink dot.
                val x = (((nowTemp - weekMin) / span).toFloat()).coerceIn(0f, 1f) * size.width
                drawCircle(Mono.paper, size.height * 0.9f, Offset(x, size.height / 2))
                drawCircle(Mono.ink, size.height * 0.55f, Offset(x, size.height / 2))
            }
        }

        Spacer(Modifier.width(12.dp))
        Text(temp(day.high), modifier = Modifier.width(44.dp), textAlign = TextAlign.Start)
    }
}

/** Sun path arc with current position, sunrise and sunset times. */
@Composable
fun SunArc(day: WeatherDay, use24h: Boolean, modifier: Modifier = Modifier) {
    val sunrise = localTime(day.sunrise)
    val sunset = localTime(day.sunset)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(120.dp),
        ) {
            val stroke = 2.dp.toPx()
            // The diameter is limited by the width minus 24 dp of side margin, or by twice the
            // height minus 12 dp, so the semicircle fits; at the 120 dp height the height limit is
            // 216 dp.
            val diameter = min(size.width - 24.dp.toPx(), (size.height - 12.dp.toPx()) * 2f)
            // Puts the circle's centre 6 dp above the canvas bottom. The upper half becomes the
            // visible sky arc, and the horizon line is drawn through that centre.
            val topLeft = Offset((size.width - diameter) / 2f, size.height - 6.dp.toPx() - diameter / 2f)
            val box = Size(diameter, diameter)
            val radius = diameter / 2f

            // horizon line
            drawLine(
                Mono.border,
                Offset(0f, topLeft.y + radius),
                Offset(size.width, topLeft.y + radius),
                strokeWidth = 1.dp.toPx(),
            )
            // track
            drawArc(
                Mono.faint, 180f, 180f, false, topLeft, box,
                style = Stroke(stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx()))),
            )

            // The sun's position needs both times; if either is missing, only the dashed track is
            // drawn.
            if (sunrise != null && sunset != null) {
                // localTime has already moved sunrise and sunset into the system zone, so all
                // three times share one local frame. The calendar day counts too, so a day other
                // than today clamps to 0 or 1.
                val now = LocalDateTime.now()
                // Setting the total to at least one second avoids dividing by zero, or by a
                // negative span, when sunset is not after sunrise.
                val total = Duration.between(sunrise, sunset).seconds.toFloat().coerceAtLeast(1f)
                val elapsed = Duration.between(sunrise, now).seconds.toFloat()
                // Before sunrise the progress is 0 (sun at the left horizon), and after sunset it
                // is 1 (right horizon). Halfway through daylight the sun sits at 270°, the top of
                // the arc.
                val progress = (elapsed / total).coerceIn(0f, 1f)
                drawArc(
                    Mono.ink, 180f, 180f * progress, false, topLeft, box,
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
                // Uses the same angle convention as ArcGauge's knob, measured from the circle
                // centre at topLeft plus radius.
                val angle = (180f + 180f * progress) * PI.toFloat() / 180f
                val sun = Offset(
                    topLeft.x + radius + radius * cos(angle),
                    topLeft.y + radius + radius * sin(angle),
                )
                drawCircle(Mono.ink.copy(alpha = 0.15f), 14.dp.toPx(), sun)
                drawCircle(Mono.ink, 7.dp.toPx(), sun)
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Sunrise", color = Mono.muted, style = MaterialTheme.typography.labelMedium)
                Text(sunrise?.let { formatTime(it.toLocalTime(), use24h) } ?: "\u2013", style = MaterialTheme.typography.titleLarge)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                Text("Sunset", color = Mono.muted, style = MaterialTheme.typography.labelMedium)
                Text(sunset?.let { formatTime(it.toLocalTime(), use24h) } ?: "\u2013", style = MaterialTheme.typography.titleLarge)
            }
        }
        if (sunrise != null && sunset != null) {
            // Daylight is split into whole hours and minutes, so 745 minutes reads "12 hr 25 min
            // of daylight".
            val daylight = Duration.between(sunrise, sunset)
            Spacer(Modifier.height(8.dp))
            Text(
                "${daylight.toMinutes() / 60} hr ${daylight.toMinutes() % 60} min of daylight",
                color = Mono.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
fun Badge(text: String, modifier: Modifier = Modifier) {
    // Clipping before the background makes the fill round, and padding after the background keeps
    // the text inset inside the pill.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Mono.cardStrong)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = MaterialTheme.typography.labelMedium)
    }
}
