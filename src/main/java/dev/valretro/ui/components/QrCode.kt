/*
 * Turns text into a QR code drawn on a Compose canvas, plus a helper that builds a link to a page
 * on the paired server. The module matrix is encoded once per text and kept. Drawing scales each
 * module to fill the canvas.
 */
package dev.valretro.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import dev.valretro.data.AppSettings

/** The server's web page at [path], for a phone to open. */
fun AppSettings.webLink(path: String): String = "${serverUrl.trimEnd('/')}/$path"

/** [text] as a QR code: dark modules on white, with a two-module quiet zone. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // At width 0 the writer returns one cell per module, quiet zone included.
    val matrix = remember(text) {
        // Remembered per text, so the code is encoded again only when the text changes, not on
        // every redraw. The margin hint sets the quiet zone to two modules on each side.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
    }
    // The content description includes the encoded text, so screen readers can read the link out.
    Canvas(modifier.semantics { contentDescription = "QR code for $text" }) {
        // The white background covers the whole canvas, including any strip the square code leaves
        // empty.
        drawRect(Color.White)
        // The smaller of the two ratios keeps the modules square and the code inside the canvas.
        // For example, a 25-module matrix on a 500-pixel canvas gives 20-pixel cells. On a canvas
        // that is not square, the spare space ends up on the right or at the bottom.
        val cell = minOf(size.width / matrix.width, size.height / matrix.height)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // A set bit is a dark module. Unset modules show the white background.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
