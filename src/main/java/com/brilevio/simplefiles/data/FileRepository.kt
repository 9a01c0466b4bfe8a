/*
 * Does the app's file work on shared storage with plain java.io and android.system calls. It finds
 * storage volumes, lists a folder as FileEntry records, and creates, renames, deletes, copies,
 * moves, reads, zips and unzips files. Every method does blocking I/O on the calling thread.
 * Expected failures are raised as IllegalStateException through check or error, with a short
 * message naming the file. storageStat and countChildren fall back to zeros instead. Copy and move
 * share copyRecursively.
 */
package com.brilevio.simplefiles.data

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.system.Os
import android.system.OsConstants
import android.webkit.MimeTypeMap
import com.brilevio.simplefiles.domain.FileEntry
import com.brilevio.simplefiles.domain.FileType
import com.brilevio.simplefiles.domain.FolderCounts
import com.brilevio.simplefiles.domain.StorageRoot
import com.brilevio.simplefiles.domain.StorageStat
import com.brilevio.simplefiles.domain.extensionOf
import com.brilevio.simplefiles.domain.fileTypeFromMime
import com.brilevio.simplefiles.domain.fileTypeOf
import com.brilevio.simplefiles.domain.isInside
import com.brilevio.simplefiles.domain.uniqueTarget
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Direct java.io access to shared storage. */
class FileRepository(private val context: Context) {

    /** Available storage volumes: primary plus any external (SD-card) roots. */
    fun roots(): List<StorageRoot> {
        val roots = mutableListOf<StorageRoot>()

        // The primary volume is added first, so it wins the duplicate check below.
        Environment.getExternalStorageDirectory()?.let { primary ->
            if (primary.exists()) roots += StorageRoot("Internal storage", primary.absolutePath)
        }

        context.getExternalFilesDirs(null).filterNotNull().forEach { dir ->
            // The app files dir looks like /storage/XXXX/Android/data/pkg/files;
            // the volume root is the parent of the "Android" dir.
            var root: File? = dir
            // Example: /storage/1234-ABCD/Android/data/pkg/files climbs to the Android folder,
            // whose parent /storage/1234-ABCD becomes the root; a path with no Android ancestor
            // ends as null and is skipped.
            while (root != null && root.name != "Android") root = root.parentFile
            root = root?.parentFile
            // The primary volume's files dir resolves to the primary path, so this string
            // comparison keeps it from being listed twice; every other volume is labelled SD card.
            if (root != null && root.exists() && roots.none { it.path == root!!.absolutePath }) {
                roots += StorageRoot("SD card", root.absolutePath)
            }
        }
        return roots
    }

    fun list(directory: File, showHidden: Boolean): List<FileEntry> {
        // list returns null for a non-directory or unreadable path, which becomes an exception
        // carrying that path.
        val children = directory.list()
            ?: error("Cannot open ${directory.absolutePath}")

        return buildList(children.size) {
            for (name in children) {
                // Entries shown because showHidden is on are still flagged hidden below.
                if (!showHidden && name.startsWith(".")) continue
                val file = File(directory, name)
                // Os.stat gives mode, size and mtime in one call; entries that cannot be
                // stat'ed are skipped.
                val stat = runCatching { Os.stat(file.absolutePath) }.getOrNull() ?: continue
                // Os.stat follows symbolic links, so a link to a folder is listed as a folder.
                val isDirectory = OsConstants.S_ISDIR(stat.st_mode)
                var type = fileTypeOf(name, isDirectory)
                // The extension-based type wins; the MIME lookup only refines files left as OTHER,
                // and a null MIME keeps OTHER.
                if (type == FileType.OTHER && !isDirectory) {
                    val mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extensionOf(name))
                    fileTypeFromMime(mime)?.let { type = it }
                }
                // st_mtime is in seconds, so times 1000 gives milliseconds; folders report size 0
                // rather than their inode size.
                add(
                    FileEntry(
                        file = file,
                        name = name,
                        isDirectory = isDirectory,
                        size = if (isDirectory) 0L else stat.st_size,
                        lastModified = stat.st_mtime * 1000L,
                        type = type,
                        hidden = name.startsWith("."),
                    )
                )
            }
        }
    }

    fun createFolder(parent: File, name: String): File {
        val target = File(parent, name)
        // mkdir fails if the name already exists or the parent is missing.
        check(target.mkdir()) { "Could not create $name" }
        return target
    }

    // ---- Extended file operations ----

    /** Direct children of a folder: [folders, files] counts. */
    fun countChildren(directory: File): FolderCounts {
        // An unreadable folder or a plain file yields 0 and 0 instead of an error.
        val children = directory.listFiles() ?: return FolderCounts(0, 0)
        var folders = 0
        var files = 0
        for (child in children) if (child.isDirectory) folders++ else files++
        return FolderCounts(folders, files)
    }

    // ---- Storage usage ----

    /** Total and available bytes for the volume containing [path]. */
    fun storageStat(path: String): StorageStat = runCatching {
        // Any failure, such as a vanished path, is reported as 0 total and 0 available.
        val fs = StatFs(path)
        StorageStat(total = fs.totalBytes, available = fs.availableBytes)
    }.getOrElse { StorageStat(0L, 0L) }

    fun rename(file: File, newName: String): File {
        // A file with no parent, such as the filesystem root, is returned unchanged.
        val parent = file.parentFile ?: return file
        val target = File(parent, newName)
        // The exists check is needed because rename on Linux would silently replace a file of that
        // name.
        if (target.exists()) error("$newName already exists")
        check(file.renameTo(target)) { "Could not rename ${file.name}" }
        return target
    }

    /** Deletes a file or an entire folder tree. */
    fun delete(file: File) {
        // deleteRecursively keeps going after a failure, so when this fires part of the tree may
        // already be gone.
        check(file.deleteRecursively()) { "Could not delete ${file.name}" }
    }

    /** Copies source into [targetDirectory] under a unique name. Returns the new file. */
    fun copy(source: File, targetDirectory: File): File {
        // isInside counts the folder itself, and not a sibling such as /a/bc of /a/b.
        check(
            !source.isDirectory || !isInside(source.absolutePath, targetDirectory.absolutePath)
        ) { "Cannot copy a folder into itself" }
        // Only folders are checked; a file may be copied into its own folder, with the name chosen
        // by uniqueTarget.
        val dest = uniqueTarget(targetDirectory, source.name)
        copyRecursively(source, dest)
        return dest
    }

    /** Moves source into [targetDirectory]. Tries a fast rename, falls back to copy+delete. */
    fun move(source: File, targetDirectory: File): File {
        check(
            !source.isDirectory || !isInside(source.absolutePath, targetDirectory.absolutePath)
        ) { "Cannot move a folder into itself" }
        val dest = uniqueTarget(targetDirectory, source.name)
        // renameTo fails across mount points, such as internal storage to an SD card, so then the
        // copy-then-delete path runs.
        if (source.renameTo(dest)) return dest
        copyRecursively(source, dest)
        // If this fires, the finished copy at dest stays while the original may be partly deleted.
        check(source.deleteRecursively()) { "Copied but could not remove original" }
        return dest
    }

    // ---- Text file viewing ----

    /** Reads up to [limitBytes] of a text file. Returns the text and whether it was truncated. */
    fun readText(file: File, limitBytes: Int = 512 * 1024): Pair<String, Boolean> {
        // Truncation is judged from the length before reading: a 600 KiB file against the 512 KiB
        // default reads 524288 bytes and reports true.
        val truncated = file.length() > limitBytes
        // The buffer is always limitBytes long, even for a small file; read counts how much is
        // filled.
        val buffer = ByteArray(limitBytes)
        var read = 0
        file.inputStream().use { input ->
            while (read < buffer.size) {
                val n = input.read(buffer, read, buffer.size - read)
                // read returns -1 at end of file; the loop also ends once the buffer is full.
                if (n <= 0) break
                read += n
            }
        }
        return String(buffer, 0, read, Charsets.UTF_8) to truncated
    }

    // ---- Zip support ----

    /** Compresses [source] (file or folder) into a zip inside [destinationDirectory]. */
    fun zip(source: File, destinationDirectory: File): File {
        // A folder keeps its full name while a file drops its extension: Photos gives Photos.zip,
        // notes.txt gives notes.zip.
        val baseName = if (source.isDirectory) source.name else source.nameWithoutExtension
        val dest = uniqueTarget(destinationDirectory, "$baseName.zip")

        ZipOutputStream(dest.outputStream()).use { out ->
            val root = source.parentFile?.absolutePath ?: ""
            val files = if (source.isDirectory) source.walkTopDown() else sequenceOf(source)
            for (file in files) {
                val relative = file.absolutePath.removePrefix(root).trimStart(File.separatorChar)
                // An empty path arises only for a source at the filesystem root, which has no
                // parent.
                if (relative.isEmpty()) continue
                if (file.isDirectory) {
                    // The trailing slash marks a directory entry, so empty folders survive
                    // extraction.
                    out.putNextEntry(ZipEntry("$relative/"))
                    out.closeEntry()
                } else {
                    out.putNextEntry(ZipEntry(relative))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
        return dest
    }

    /** Extracts [archive] into [destinationDirectory]. */
    fun unzip(archive: File, destinationDirectory: File) {
        // Canonicalized before the folder exists, so entries below are compared in the same
        // resolved form.
        val target = destinationDirectory.canonicalFile
        if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
            error("Could not create the destination folder")
        }

        ZipInputStream(archive.inputStream()).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                // canonicalFile resolves .. segments first; the check then requires a separator
                // after the target path, so an entry resolving to the destination itself or to a
                // sibling like /dest2 throws, leaving entries extracted before it in place.
                val out = File(destinationDirectory, entry.name).canonicalFile
                // Guard against zip path traversal.
                check(out.absolutePath.startsWith(target.absolutePath + File.separator)) {
                    "Unsafe archive entry"
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    // Parents are created on demand because an archive need not list folder
                    // entries before their files; an existing file at out is overwritten.
                    out.parentFile?.mkdirs()
                    out.outputStream().use { input.copyTo(it) }
                }
                input.closeEntry()
                entry = input.nextEntry
            }
        }
    }

    private fun copyRecursively(source: File, target: File) {
        if (source.isDirectory) {
            // An existing target folder is merged into, not replaced; a null listFiles copies the
            // folder as empty.
            if (!target.exists()) check(target.mkdirs()) { "Could not create ${target.name}" }
            source.listFiles()?.forEach { child ->
                copyRecursively(child, File(target, child.name))
            }
        } else {
            // Only bytes are copied: modification times are not carried over, and an existing
            // target file is overwritten.
            target.parentFile?.mkdirs()
            source.inputStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
    }
}
