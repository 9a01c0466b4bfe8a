package com.brilevio.simplefiles.domain

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

/** Paths of the Wi-Fi share: relative to the shared root, as they travel in URLs and forms. */
object SharePaths {

    /** The decoded value of [name] in a query string or form body, or null when it is absent. */
    fun queryParam(query: String, name: String): String? =
        query.split('&').firstNotNullOfOrNull { pair ->
            val key = pair.substringBefore('=')
            if (URLDecoder.decode(key, "UTF-8") == name) URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") else null
        }

    /** The file at [relative] under [root], or null when the path leads outside it. */
    fun resolve(root: File, relative: String): File? {
        val base = root.canonicalFile
        val file = File(base, relative).canonicalFile
        return file.takeIf { isInside(base.path, it.path) }
    }

    /** The path of [file] relative to [root], "" for the root itself, with '/' separators. */
    fun relative(root: File, file: File): String =
        file.canonicalPath.removePrefix(root.canonicalPath).trim(File.separatorChar)
            .replace(File.separatorChar, '/')

    /** The relative path of [file]'s folder. */
    fun parentRelative(root: File, file: File): String =
        file.parentFile?.let { relative(root, it) } ?: ""

    /** [relative] encoded for a query string. */
    fun encode(relative: String): String =
        URLEncoder.encode(relative, "UTF-8").replace("+", "%20")
}

/** [text] with the characters that HTML gives a meaning escaped. */
fun htmlEscape(text: String): String = buildString(text.length) {
    for (c in text) when (c) {
        '&' -> append("&amp;")
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '"' -> append("&quot;")
        '\'' -> append("&#39;")
        else -> append(c)
    }
}
