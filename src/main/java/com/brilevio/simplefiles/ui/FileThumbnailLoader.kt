package com.brilevio.simplefiles.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.util.UUID

/** Makes small thumbnails of images for the rows, and keeps them in memory and in the cache folder. */
object FileThumbnailLoader {
    private var cacheDir: File? = null
    private val memory = LruCache<String, Bitmap>(128)

    fun init(dir: File) {
        cacheDir = File(dir, "thumbnails").apply { mkdirs() }
    }

    /** A thumbnail of [file] at most [sizePx] on its longer side, or null when it can't be decoded. */
    fun load(file: File, sizePx: Int): Bitmap? {
        // The modification time is part of the key, so an edited image gets a new thumbnail.
        val key = "${file.absolutePath}|${file.lastModified()}|$sizePx"
        memory.get(key)?.let { return it }
        // A name-based UUID of the key names the file, so two keys don't share a file the way a 32-bit
        // hash code can.
        val stored = cacheDir?.let { File(it, "${UUID.nameUUIDFromBytes(key.toByteArray())}.png") }
        val bitmap = stored?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
            ?: decode(file, sizePx)?.also { made ->
                // Written aside and renamed into place, so a row that reads the same thumbnail at
                // the same time (both panes on one folder) never sees half a file.
                stored?.let { target ->
                    runCatching {
                        val part = File.createTempFile("thumb", ".part", target.parentFile)
                        part.outputStream().use { out -> made.compress(Bitmap.CompressFormat.PNG, 100, out) }
                        if (!part.renameTo(target)) part.delete()
                    }
                }
            }
            ?: return null
        memory.put(key, bitmap)
        return bitmap
    }

    private fun decode(file: File, sizePx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        if (longer <= 0 || sizePx <= 0) return null
        // Decoding at a power-of-two sample keeps large photos from being read in full.
        var sample = 1
        while (longer / (sample * 2) >= sizePx) sample *= 2
        val image = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val scale = sizePx.toFloat() / maxOf(image.width, image.height)
        if (scale >= 1f) return image
        return Bitmap.createScaledBitmap(
            image, (image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), true,
        )
    }
}
