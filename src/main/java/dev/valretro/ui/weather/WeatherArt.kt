package dev.valretro.ui.weather

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import kotlin.math.cos
import kotlin.math.sin

/**
 * Hand-drawn weather-condition artwork drawn with Compose primitives — no
 * image pack, no animation. One atmosphere covers a whole *family* of WMO
 * codes.
 */

/** One atmosphere shared by a family of WMO codes. */
enum class Sky { Clear, Partly, Cloudy, Fog, Drizzle, Rain, Snow, Thunder }

/**
 * A null code becomes -1 and falls through to else.
 */
fun skyFor(code: Int?): Sky = when (code ?: -1) {
    0 -> Sky.Clear
    1, 2 -> Sky.Partly
    3 -> Sky.Cloudy
    45, 48 -> Sky.Fog
    in 51..57 -> Sky.Drizzle
    in 61..67, in 80..82 -> Sky.Rain
    in 71..77, 85, 86 -> Sky.Snow
    in 95..99 -> Sky.Thunder
    // Missing or unknown code: fall back to a nondescript cloud.
    else -> Sky.Cloudy
}

/**
 * With the default topLeft of Offset.Zero, a non-square canvas gets the art in its top-left square
 * rather than centred.
 */
fun DrawScope.drawWeatherIcon(
    code: Int?,
    isDay: Boolean,
    color: Color,
    topLeft: Offset = Offset.Zero,
    side: Float = size.minDimension,
) {
    // Artwork is designed on a 24-unit grid. Scaling the unit instead of
    // redefining every coordinate keeps proportions exact at any size.
    val unit = side / 24f
    // With side=48, unit=2 and the stroke is 3.4 px wide.
    val stroke = Stroke(width = unit * 1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    fun pt(x: Float, y: Float) = Offset(topLeft.x + x * unit, topLeft.y + y * unit)
    fun seg(x1: Float, y1: Float, x2: Float, y2: Float) =
        drawLine(color, pt(x1, y1), pt(x2, y2), stroke.width, StrokeCap.Round)

    fun cloud(yOffset: Float, scale: Float = 1f, xOffset: Float = 0f): Path {
        fun circle(dx: Float, dy: Float, r: Float) = Path().apply {
            addOval(Rect(pt(xOffset + dx * scale, yOffset + dy * scale), r * scale * unit))
        }
        // A cloud is a few overlapping circles plus a body rect, merged with
        // Path.combine into one outline so it can also serve as a clip.
        val body = Path().apply {
            // The rect runs from the left lobe's centre to the right lobe's and down to y 18.5
            // (14.5+4), which fills in the flat base between the lobes.
            addRect(Rect(pt(xOffset + 8f * scale, yOffset + 14.5f * scale), pt(xOffset + 17.5f * scale, yOffset + 18.5f * scale)))
        }
        return listOf(
            circle(8f, 14.5f, 4f),
            circle(13f, 11.5f, 5f),
            circle(17.5f, 14.5f, 4f),
            body,
        ).reduce { acc, path -> Path.combine(PathOperation.Union, acc, path) }
    }

    fun sun(cx: Float, cy: Float, r: Float) {
        drawCircle(color, r * unit, pt(cx, cy), style = stroke)
        for (i in 0 until 8) {
            val a = Math.toRadians(i * 45.0)
            // Rays run from r+1.8 to r+3.4 units out. For r=4.6 at (12,12) the tips reach 8 units,
            // so they span 4..20 and stay on the 24-unit grid.
            seg(cx + (r + 1.8f) * cos(a).toFloat(), cy + (r + 1.8f) * sin(a).toFloat(), cx + (r + 3.4f) * cos(a).toFloat(), cy + (r + 3.4f) * sin(a).toFloat())
        }
    }

    fun moon(cx: Float, cy: Float, r: Float) {
        val cradle = Path().apply { addOval(Rect(pt(cx, cy), r * unit)) }
        val bite = Path().apply { addOval(Rect(pt(cx + r * 0.55f, cy - r * 0.45f), r * 0.82f * unit)) }
        // Subtracting a smaller oval (0.82r), offset right and up, from the disc leaves a
        // crescent. Both ovals are stroked along the cut.
        drawPath(Path.combine(PathOperation.Difference, cradle, bite), color, style = stroke)
    }

    when (skyFor(code)) {
        Sky.Clear -> if (isDay) sun(12f, 12f, 4.6f) else moon(12f, 12f, 7.5f)

        // Low sun, small cloud. The sun is clipped to the *outside* of the
        // cloud, so the cloud sits in front of it.
        Sky.Partly -> {
            val cloudOnly = cloud(yOffset = 2f, scale = 0.95f, xOffset = 1.6f)
            // ClipOp.Difference paints the sun or moon only outside the cloud outline. This is why
            // cloud() unions its shapes into one path, and why the cloud stroke is drawn after the
            // clip block.
            clipPath(cloudOnly, clipOp = ClipOp.Difference) {
                if (isDay) sun(9f, 9f, 3.2f) else moon(9f, 9f, 5f)
            }
            // Stroke both, fill neither.
            drawPath(cloudOnly, color, style = stroke)
        }

        Sky.Cloudy -> drawPath(cloud(0f), color, style = stroke)

        // Fog has no shape to speak of — just staggered horizontal lines.
        Sky.Fog -> {
            seg(3f, 7.5f, 21f, 7.5f)
            seg(5.5f, 11.5f, 18.5f, 11.5f)
            seg(3f, 15.5f, 21f, 15.5f)
            seg(6.5f, 19.5f, 17.5f, 19.5f)
        }

        // A cloud with short marks falling under it. Drizzle's marks are
        // short; rain's are longer and slanted.
        Sky.Drizzle -> {
            // Lifting the cloud 3 units puts its base at 15.5, which leaves room below for the
            // marks.
            drawPath(cloud(-3f), color, style = stroke)
            listOf(9f to 19.5f, 13f to 21f, 17f to 19.5f).forEach { (x, y) ->
                seg(x, y, x - 0.4f, y + 1.2f)
            }
        }
        Sky.Rain -> {
            drawPath(cloud(-3f), color, style = stroke)
            listOf(9f, 13f, 17f).forEach { x ->
                seg(x, 18f, x - 1.2f, 21.8f)
            }
        }
        Sky.Snow -> {
            drawPath(cloud(-3f), color, style = stroke)
            listOf(9f to 19.5f, 13f to 21.5f, 17f to 19.5f).forEach { (x, y) ->
                drawCircle(color, 1.15f * unit, pt(x, y))
            }
        }

        // Cloud with a lightning bolt below it.
        Sky.Thunder -> {
            drawPath(cloud(-3f), color, style = stroke)
            drawPath(Path().apply {
                moveTo(pt(13.5f, 16f).x, pt(13.5f, 16f).y)
                lineTo(pt(10.5f, 19.8f).x, pt(10.5f, 19.8f).y)
                lineTo(pt(13.5f, 19.8f).x, pt(13.5f, 19.8f).y)
                lineTo(pt(11.2f, 23.2f).x, pt(11.2f, 23.2f).y)
            }, color, style = stroke)
        }
    }
}

/**
 * The weather drawn from scratch: one calm glyph per [skyFor] atmosphere,
 * sized to whatever the container gives it.
 *
 * No animation, no brand art: each mark is drawn from the condition itself.
 */
@Composable
fun WeatherIcon(code: Int?, isDay: Boolean, modifier: Modifier = Modifier, color: Color = Color.White) {
    // Keying remember on code, isDay and color keeps the same draw lambda across recompositions
    // while these stay equal, and builds a new one when any of them changes.
    val draw: DrawScope.() -> Unit = remember(code, isDay, color) { { drawWeatherIcon(code, isDay, color) } }
    Canvas(modifier, onDraw = draw)
}
