/*
 * Shared Compose building blocks for a flat, monochrome look: a background gradient, card and
 * dashed-outline modifiers, a dashed divider, and small controls. Colours come from Mono's
 * properties, read each time a getter or composable runs. Glyphs are DrawScope lambdas that take a
 * tint; GlyphIcon draws one into a square Canvas, and RoundButton centres one inside a circle.
 * GlassField reuses the glass modifier for its decoration, so fields and cards share one surface
 * style.
 */
package dev.valretro.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Theme-matched background gradient. */
val screenBackground: Brush
    get() = if (Mono.isLight)
        /**
         * The getter builds a new Brush on every read, so the result follows Mono.isLight at that
         * moment. With no end points given, the gradient runs from the top-left to the
         * bottom-right corner of the area it fills.
         */
        Brush.linearGradient(
            listOf(Color(0xFFFAFBFD), Color(0xFFF0F3F7), Color(0xFFE9EDF3)),
        )
    else
        Brush.linearGradient(
            listOf(Color(0xFF20242B), Color(0xFF0E1015), Color(0xFF090A0D)),
        )

/** Flat card surface, outlined by the theme's border (no blur, no drop
 *  shadows). */
fun Modifier.glass(
    shape: Shape = RoundedCornerShape(20.dp),
    color: Color = Mono.card,
    border: Color = Mono.border,
) = this
    .clip(shape)
    .background(color, shape)
    .border(1.dp, border, shape)

/** Dashed outline drawn over the content. */
fun Modifier.dashedBorder(color: Color, radius: Dp, width: Dp = 1.5.dp): Modifier =
    drawWithContent {
        // Content is drawn first so the dashed outline lies on top of it.
        drawContent()
        // A stroke is centred on its path, so the rectangle is inset by half the stroke and shrunk
        // by the full stroke to keep the line inside the bounds. For example, 100x40 px with sw =
        // 4 gives a rect at (2,2) sized 96x36, whose outer edges touch 0 and 100.
        val sw = width.toPx()
        // Dashes are 7dp on and 5dp off, and radius is applied equally on both axes of each
        // corner.
        drawRoundRect(
            color = color,
            topLeft = Offset(sw / 2, sw / 2),
            size = Size(size.width - sw, size.height - sw),
            cornerRadius = CornerRadius(radius.toPx()),
            style = Stroke(
                width = sw,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 5.dp.toPx())),
            ),
        )
    }

/** Dashed 1dp horizontal rule spanning the full width. */
@Composable
fun DottedDivider(
    modifier: Modifier = Modifier,
    color: Color = Mono.border,
) {
    // The canvas is 1dp tall and the stroke width equals that height, so the line drawn through
    // the vertical centre fills it exactly, with 3dp dashes and 4dp gaps.
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx())),
        )
    }
}

/* ------------------------------------------------------------------ */
/*  Glyph icons                                                        */
/* ------------------------------------------------------------------ */

/** Draws a line-art glyph in a square area, tinted with [color]. */
@Composable
fun GlyphIcon(
    glyph: DrawScope.(Color) -> Unit,
    size: Dp,
    color: Color = Mono.ink,
    modifier: Modifier = Modifier,
) {
    // The glyph lambda gets the tint as its argument and draws within a size-by-size area.
    Canvas(modifier.size(size)) { glyph(color) }
}

/* ------------------------------------------------------------------ */
/*  Buttons & controls                                                 */
/* ------------------------------------------------------------------ */

/** Circular icon button, 44dp by default. `active` inverts the colours
 *  (ink fill, paper glyph). */
@Composable
fun RoundButton(
    glyph: DrawScope.(Color) -> Unit,
    label: String,
    onClick: () -> Unit,
    size: Dp = 44.dp,
    active: Boolean = false,
) {
    // Clipping comes before the background and clickable, so both the fill and the press ripple
    // stay inside the circle. The semantics label stands in for the missing text.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (active) Mono.ink else Mono.card)
            .border(1.dp, if (active) Mono.ink else Mono.border, CircleShape)
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 44% of the button, about 19.4dp at the default 44dp, with colours
        // swapped when active.
        GlyphIcon(glyph, size * 0.44f, if (active) Mono.paper else Mono.ink)
    }
}

/** Pill action button — solid ink / paper type. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Padding comes after clickable, so the whole padded pill responds to taps. When disabled,
    // taps are ignored and the muted fill and text colours show it.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (enabled) Mono.ink else Mono.cardStrong)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 30.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Mono.paper else Mono.faint, style = MaterialTheme.typography.labelLarge)
    }
}

/** Monochrome toggle: ink track with a paper knob when on, card track
 *  with an ink knob when off. */
@Composable
fun MonoSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The track is 48dp wide with 4dp padding, which leaves 40dp. A 20dp offset therefore moves
    // the 20dp knob flush to the right edge.
    val pad = animateDpAsState(if (checked) 20.dp else 0.dp, label = "switch")
    // The switch keeps no state of its own. A tap reports the opposite of checked, and the caller
    // must pass the new value back for it to move.
    Box(
        Modifier
            .size(48.dp, 28.dp)
            .clip(CircleShape)
            .background(if (checked) Mono.ink else Mono.cardStrong)
            .border(1.dp, Mono.border, CircleShape)
            .clickable { onCheckedChange(!checked) }
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // offset moves the knob without changing how it is measured or placed in layout.
        Box(
            Modifier
                .offset(x = pad.value)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (checked) Mono.paper else Mono.ink),
        )
    }
}

/** Editable card field with a faint placeholder; single line unless
 *  [singleLine] is false, which makes it a field of at least 2 lines. */
@Composable
fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    // A multi-line field is given at least two lines of height. The lambda below is the decoration
    // box wrapping the editable text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = style.copy(color = Mono.ink),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        cursorBrush = SolidColor(Mono.ink),
        modifier = modifier,
    ) { inner ->
        Box(
            Modifier
                .fillMaxWidth()
                .glass(shape = RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder shares the Box with the text, so it sits beneath it and shows only
            // while value is empty.
            if (value.isEmpty()) Text(placeholder, color = Mono.faint, style = style)
            // inner is the actual editable text and must be called once for the field to appear
            // and accept input.
            inner()
        }
    }
}
