/*
 * Defines the app's icons as lambdas that draw on a DrawScope in a 24-unit grid. Each glyph gets
 * its scale from unit() and then draws with seg, poly, or direct draw calls styled by line(). The
 * weather glyph hands its drawing to drawWeatherIcon. Nothing is cached, so every draw works out
 * the scale again from the current size.
 */
package dev.valretro.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import dev.valretro.ui.weather.drawWeatherIcon

/**
 * The line-drawn icon set (24×24 grid, 1.8 stroke, round caps). Each glyph is pure
 * DrawScope geometry so it follows `color` and the icon size.
 */
object Glyphs {
    /**
     * Draws a rounded body with a header rule at y=10. Two binding ticks run from y=3 to 7 and
     * cross the body's top edge at y=5. The dot has no style, so it draws filled.
     */
    val calendar: DrawScope.(Color) -> Unit = { color ->
        val u = unit()
        drawRoundRect(color, Offset(3 * u, 5 * u), Size(18 * u, 16 * u), CornerRadius(3.5f * u), style = line(u))
        seg(color, u, 3f, 10f, 21f, 10f); seg(color, u, 8f, 3f, 8f, 7f); seg(color, u, 16f, 3f, 16f, 7f)
        drawCircle(color, 1.3f * u, Offset(8.5f * u, 15f * u))
    }

    val weather: DrawScope.(Color) -> Unit = { color ->
        drawWeatherIcon(2, true, color)
    }

    /**
     * The polyline draws a two-peak ridge inside the frame, and the outlined circle sits above its
     * right peak.
     */
    val photos: DrawScope.(Color) -> Unit = { color -> // image frame
        val u = unit()
        drawRoundRect(color, Offset(3 * u, 4 * u), Size(18 * u, 16 * u), CornerRadius(3.5f * u), style = line(u))
        poly(color, u, 3.5f, 17.5f, 9f, 12f, 13f, 16f, 15.5f, 13.5f, 20.5f, 18.5f)
        drawCircle(color, 1.7f * u, Offset(15.5f * u, 8.8f * u), style = line(u))
    }

    val phone: DrawScope.(Color) -> Unit = { color ->
        val u = unit()
        drawRoundRect(color, Offset(6.5f * u, 2.5f * u), Size(11f * u, 19f * u), CornerRadius(3f * u), style = line(u))
        seg(color, u, 10.5f, 18f, 13.5f, 18f)
    }

    /**
     * Each tooth is a vertical stroke from y=3 to 5.4, rotated about the centre in 45° steps. At
     * 2.6 units wide, the teeth are thicker than the 1.8 outline.
     */
    val gear: DrawScope.(Color) -> Unit = { color ->
        val u = unit()
        val c = 12f * u
        drawCircle(color, 6f * u, Offset(c, c), style = line(u))
        drawCircle(color, 2.4f * u, Offset(c, c), style = line(u))
        repeat(8) { i ->
            rotate(i * 45f, Offset(c, c)) { drawLine(color, Offset(c, 3f * u), Offset(c, 5.4f * u), 2.6f * u, StrokeCap.Round) }
        }
    }

    val plus: DrawScope.(Color) -> Unit = { color ->
        val u = unit()
        seg(color, u, 12f, 5f, 12f, 19f); seg(color, u, 5f, 12f, 19f, 12f)
    }

    /**
     * Chevrons are open three-point polylines, because poly never closes its path.
     */
    val chevronLeft: DrawScope.(Color) -> Unit = { color -> poly(color, unit(), 14.5f, 6f, 8.5f, 12f, 14.5f, 18f) }
    val chevronRight: DrawScope.(Color) -> Unit = { color -> poly(color, unit(), 9.5f, 6f, 15.5f, 12f, 9.5f, 18f) }
    val chevronDown: DrawScope.(Color) -> Unit = { color -> poly(color, unit(), 6f, 9.5f, 12f, 15.5f, 18f, 9.5f) }

    val close: DrawScope.(Color) -> Unit = { color ->
        val u = unit()
        seg(color, u, 6.5f, 6.5f, 17.5f, 17.5f); seg(color, u, 17.5f, 6.5f, 6.5f, 17.5f)
    }

    /**
     * The hands run from (12,7) down to the centre, then out to (15.5,14).
     */
    val clock: DrawScope.(Color) -> Unit = { color ->
        val u = unit()
        drawCircle(color, 9f * u, Offset(12f * u, 12f * u), style = line(u))
        poly(color, u, 12f, 7f, 12f, 12f, 15.5f, 14f)
    }

    /**
     * Four cubics trace a teardrop, starting at the bottom tip and going up the left side, over
     * the top and down the right. The inner circle shares the top arc's centre, (12,9.5).
     */
    val pin: DrawScope.(Color) -> Unit = { color ->
        val u = unit()
        val drop = Path().apply {
            moveTo(12f * u, 21.5f * u)
            cubicTo(7f * u, 16f * u, 5f * u, 12.5f * u, 5f * u, 9.5f * u)
            cubicTo(5f * u, 5.6f * u, 8.1f * u, 2.5f * u, 12f * u, 2.5f * u)
            cubicTo(15.9f * u, 2.5f * u, 19f * u, 5.6f * u, 19f * u, 9.5f * u)
            cubicTo(19f * u, 12.5f * u, 17f * u, 16f * u, 12f * u, 21.5f * u)
            close()
        }
        drawPath(drop, color, style = line(u))
        drawCircle(color, 2.4f * u, Offset(12f * u, 9.5f * u), style = line(u))
    }

    /**
     * Scales by the shorter side, so the glyph always fits in a square. For example, a 48×36
     * canvas gives u = 1.5. Drawing starts at the origin, so the glyph sits at the left rather
     * than centred.
     */
    internal fun DrawScope.unit() = size.minDimension / 24f
    /**
     * Stroke width follows the scale, so u = 2 gives 3.6 px.
     */
    internal fun line(u: Float) = Stroke(width = 1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
    private fun DrawScope.seg(color: Color, u: Float, x1: Float, y1: Float, x2: Float, y2: Float) =
        drawLine(color, Offset(x1 * u, y1 * u), Offset(x2 * u, y2 * u), 1.8f * u, StrokeCap.Round)
    /**
     * p holds x,y pairs in grid units. It needs an even count of at least two: an odd count makes
     * p[i + 1] go out of range.
     */
    private fun DrawScope.poly(color: Color, u: Float, vararg p: Float) {
        val path = Path().apply {
            moveTo(p[0] * u, p[1] * u)
            var i = 2
            while (i < p.size) { lineTo(p[i] * u, p[i + 1] * u); i += 2 }
        }
        drawPath(path, color, style = line(u))
    }
}
