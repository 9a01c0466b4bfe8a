/*
 * Encodes a string as a QR code with ZXing and copies the resulting bit matrix into a square pixel
 * array for a bitmap.
 */
package com.brilevio.simplefiles.data

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

object QrCode {

    /** Renders [text] as a black-on-white QR [Bitmap], or null if it can't be encoded. */
    fun bitmap(text: String, size: Int = 640): Bitmap? = runCatching {
        val hints = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // Any encoding failure, such as text too long for a QR code, is caught by runCatching and
        // gives null.
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // BitMatrix is read as [x, y], while the pixel array is row-major, so (x, y) goes
                // to index y * size + x.
                pixels[y * size + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }.getOrNull()
}
