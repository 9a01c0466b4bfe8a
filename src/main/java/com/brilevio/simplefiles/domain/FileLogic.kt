/*
 * Helpers that sort files into FileType by extension or MIME type, order entry lists with folders
 * on top, format sizes and dates for display, and work with paths and names. The extension sets
 * below are used only by fileTypeOf, whose branch order decides which set wins when an extension
 * appears in more than one. uniqueTarget and parentOf use java.io.File; the other helpers work
 * only on strings and values.
 */
package com.brilevio.simplefiles.domain

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val WordExtensions = setOf("", "", "", "", "", "")
private val SheetExtensions = setOf("", "", "", "", "", "", "")
private val SlideExtensions = setOf("", "", "", "", "", "")
private val TextExtensions = setOf("txt", "", "log", "ini", "properties", "")
private val CodeExtensions = setOf(
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
)
private val EbookExtensions = setOf("", "", "", "", "", "", "", "")
private val ImageExtensions = setOf(
    "jpg", "jpeg", "png", "gif", "", "bmp", "heic", "heif", "avif",
    "tiff", "", "svg", "", "", "", ""
)
private val VideoExtensions = setOf(
    "", "", "", "", "", "", "", "", "", "", "", ""
)
private val AudioExtensions = setOf(
    "", "", "", "wav", "ogg", "flac", "opus", "", "aiff", "", "mid"
)
private val ArchiveExtensions = setOf(
    "", "", "", "", "", "", "", "", "", "", "", ""
)
private val FontExtensions = setOf("", "", "", "", "")
private val DesignExtensions = setOf(
    "", "", "", "", "", "", "", ""
)

/**
 * With no locale passed, month names follow the default locale when the formatter is created.
 * Hours use the 24-hour clock.
 */
private val DateFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")

/** Lowercased extension of [name] without the dot, or empty. */
fun extensionOf(name: String): String =
    name.substringAfterLast('.', "").lowercase(Locale.US)

/** Classifies a file (or folder) into a [FileType] from its name/extension. */
fun fileTypeOf(name: String, isDirectory: Boolean): FileType {
    // Directories are FOLDER whatever their name, so a folder called x.pdf stays a folder.
    if (isDirectory) return FileType.FOLDER
    val ext = extensionOf(name)
    // The first match wins, so branch order settles extensions that sit in more than one set, and
    // CODE is tried before TEXT. Example: Photo.JPG gives jpg, which reaches the image set and
    // yields IMAGE.
    return when (ext) {
        in WordExtensions -> FileType.WORD
        in SheetExtensions -> FileType.SHEET
        in SlideExtensions -> FileType.SLIDES
        "pdf" -> FileType.PDF
        in EbookExtensions -> FileType.EBOOK
        in ImageExtensions -> FileType.IMAGE
        in VideoExtensions -> FileType.VIDEO
        in AudioExtensions -> FileType.AUDIO
        in FontExtensions -> FileType.FONT
        in DesignExtensions -> FileType.DESIGN
        in CodeExtensions -> FileType.CODE
        in TextExtensions -> FileType.TEXT
        in ArchiveExtensions -> FileType.ARCHIVE
        "apk", "" -> FileType.APK
        else -> FileType.OTHER
    }
}

/**
 * Classifies a file from its MIME type. Returns null when the MIME type is
 * absent or not recognized.
 */
fun fileTypeFromMime(mime: String?): FileType? {
    // A null MIME type returns null at once. Lowercasing lets mixed-case types such as Image/PNG
    // match.
    val m = mime?.lowercase(Locale.US) ?: return null
    // OOXML families match by substring, so every variant in a family gets its category. Prefix
    // checks follow the exact ones and text/ comes last, so any type that no branch matches gets
    // no category.
    return when {
        "wordprocessingml" in m || m == "application/msword" -> FileType.WORD
        "spreadsheetml" in m || m == "application/vnd.ms-excel" -> FileType.SHEET
        "presentationml" in m || m == "application/vnd.ms-powerpoint" -> FileType.SLIDES
        m == "application/pdf" -> FileType.PDF
        m.startsWith("image/") -> FileType.IMAGE
        m.startsWith("video/") -> FileType.VIDEO
        m.startsWith("audio/") -> FileType.AUDIO
        m == "application/epub+zip" -> FileType.EBOOK
        m.startsWith("font/") || m == "application/font-sfnt" -> FileType.FONT
        m == "application/vnd.android.package-archive" -> FileType.APK
        // Only these two archive types are recognized. Other archive MIME types fall through to
        // null.
        m == "application/zip" || m == "application/x-rar-compressed" -> FileType.ARCHIVE
        m.startsWith("text/") -> FileType.TEXT
        else -> null
    }
}

/** Sorts entries: folders always first, then by the chosen field/direction. */
fun sortEntries(entries: List<FileEntry>, sort: FileSort, ascending: Boolean): List<FileEntry> {
    val byField: Comparator<FileEntry> = when (sort) {
        // Names compare case-insensitively, so apple sorts before Banana.
        FileSort.NAME -> compareBy { it.name.lowercase(Locale.US) }
        FileSort.SIZE -> compareBy { it.size }
        FileSort.DATE -> compareBy { it.lastModified }
    }
    // When the chosen field ties, entries fall back to name order.
    val ordered = entries.sortedWith(byField.thenBy { it.name.lowercase(Locale.US) })
    // Descending reverses the whole list, so name tie-breaks also run Z to A. Example, size
    // descending: folder B (0), a.txt (10), c.txt (10) sorts to B, a.txt, c.txt, then reverses to
    // c.txt, a.txt, B.
    val oriented = if (ascending) ordered else ordered.reversed()
    // Folders move to the front after the direction is applied, and each group keeps its order.
    // The example ends as B, c.txt, a.txt, so folders lead in both directions.
    return oriented.filter { it.isDirectory } + oriented.filter { !it.isDirectory }
}

/**
 * Thresholds are powers of 1000, not 1024, and the divided value is a Double. Below 1000,
 * negatives included, the raw byte count comes back as is. Example: 1_500 takes the third branch
 * with 1.5.
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_000_000_000 -> "".format(Locale.US, bytes / 1e9)
    bytes >= 1_000_000 -> "".format(Locale.US, bytes / 1e6)
    bytes >= 1_000 -> "".format(Locale.US, bytes / 1e3)
    else -> "$bytes"
}

/**
 * Any exception, such as millis outside the Instant range, yields the default instead of
 * propagating. The output depends on the device time zone.
 */
fun formatDate(millis: Long): String = runCatching {
    DateFormat.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
}.getOrDefault("")

/** True when [name] is a legal single file/folder name (no separators). */
fun isValidFileName(name: String): Boolean =
    name.isNotBlank() && name != "." && name != ".." &&
        '/' !in name && '\\' !in name

/** The parent of [path], or null when it has none or is its own parent. */
fun parentOf(path: String): String? {
    // A bare name or the root has no parent file, so the result is null.
    val parent = File(path).parentFile ?: return null
    if (parent.absolutePath == path) return null
    // The result is always absolute, so a relative input like a/b yields a resolved against the
    // working directory.
    return parent.absolutePath
}

/** The non-empty segments of [path]. */
fun pathParts(path: String): List<String> =
    path.trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }

/** The absolute path made of the first [index] + 1 segments of [path]. */
fun partPath(path: String, index: Int): String =
    "/" + pathParts(path).take(index + 1).joinToString("/")

/** A free target under [directory] for [name], de-duplicated as needed. */
fun uniqueTarget(directory: File, name: String): File {
    var candidate = File(directory, name)
    // If the requested name is free, it is returned unchanged.
    if (!candidate.exists()) return candidate
    // The name splits at the last dot: report.pdf gives report and pdf, archive.tar.gz gives
    // archive.tar and gz, and notes has no extension.
    val base = name.substringBeforeLast('.', name)
    val ext = name.substringAfterLast('.', "")
    var counter = 1
    // There is no upper bound: the loop runs until some counter gives a name that does not exist
    // yet.
    while (true) {
        // The counter goes before the extension: report (1).pdf, then report (2).pdf, while notes
        // becomes notes (1).
        val next = if (ext.isEmpty()) "$base ($counter)" else "$base ($counter).$ext"
        candidate = File(directory, next)
        if (!candidate.exists()) return candidate
        counter++
    }
}
