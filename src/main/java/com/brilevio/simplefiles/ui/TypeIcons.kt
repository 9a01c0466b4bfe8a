/*
 * Maps each FileType to a Material icon and a tint, and each FileCategory to a tint by picking one
 * FileType whose colour stands for it, so the disk map and the file lists draw from one palette.
 * Each when is an expression over an enum with no else branch, so a new FileType or FileCategory
 * constant stops compilation until every function that switches on it gives it a branch.
 */
package com.brilevio.simplefiles.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.TextSnippet
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.FontDownload
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.brilevio.simplefiles.domain.FileCategory
import com.brilevio.simplefiles.domain.FileType
import com.brilevio.simplefiles.ui.theme.FolderAmber

/** The icon drawn for a file of [type]. */
fun typeIcon(type: FileType): ImageVector = when (type) {
    FileType.FOLDER -> Icons.Filled.Folder
    FileType.WORD -> Icons.Filled.Description
    FileType.SHEET -> Icons.Filled.TableChart
    FileType.SLIDES -> Icons.Filled.Slideshow
    FileType.PDF -> Icons.Filled.PictureAsPdf
    // The AutoMirrored icons flip horizontally in right-to-left layouts, while the others keep one
    // orientation.
    FileType.TEXT -> Icons.AutoMirrored.Filled.TextSnippet
    FileType.CODE -> Icons.Filled.Code
    FileType.EBOOK -> Icons.AutoMirrored.Filled.MenuBook
    FileType.IMAGE -> Icons.Filled.Image
    FileType.VIDEO -> Icons.Filled.Movie
    FileType.AUDIO -> Icons.Filled.MusicNote
    FileType.ARCHIVE -> Icons.Filled.FolderZip
    FileType.APK -> Icons.Filled.Android
    FileType.FONT -> Icons.Filled.FontDownload
    FileType.DESIGN -> Icons.Filled.Brush
    FileType.OTHER -> Icons.AutoMirrored.Filled.InsertDriveFile
}

/** The tint of [typeIcon]; folders keep the theme's folder amber. */
fun typeColor(type: FileType): Color = when (type) {
    FileType.FOLDER -> FolderAmber
    // The literals are 0xAARRGGBB with alpha FF, so every type tint is fully opaque.
    FileType.WORD -> Color(0xFF2B6CD4)
    FileType.SHEET -> Color(0xFF1E8E4A)
    FileType.SLIDES -> Color(0xFFD2561E)
    FileType.PDF -> Color(0xFFD93025)
    FileType.TEXT -> Color(0xFF607D8B)
    FileType.CODE -> Color(0xFF7B4FD0)
    FileType.EBOOK -> Color(0xFF8D6E63)
    FileType.IMAGE -> Color(0xFF00A3A3)
    FileType.VIDEO -> Color(0xFFC2185B)
    FileType.AUDIO -> Color(0xFFE65C9C)
    FileType.ARCHIVE -> Color(0xFF9E7B2F)
    FileType.APK -> Color(0xFF3DDC84)
    FileType.FONT -> Color(0xFF5C6BC0)
    FileType.DESIGN -> Color(0xFFFF7043)
    FileType.OTHER -> Color(0xFF8A939E)
}

/** The tint of a disk-map rectangle: the colour of a type of that category. */
fun categoryColor(category: FileCategory): Color = typeColor(
    when (category) {
        // DOCUMENTS borrows the WORD tint, so a documents rectangle on the disk map matches the
        // colour of WORD entries in the lists.
        FileCategory.DOCUMENTS -> FileType.WORD
        FileCategory.IMAGES -> FileType.IMAGE
        FileCategory.VIDEO -> FileType.VIDEO
        FileCategory.AUDIO -> FileType.AUDIO
        FileCategory.ARCHIVES -> FileType.ARCHIVE
        // APPS borrows the APK tint.
        FileCategory.APPS -> FileType.APK
        // ALL and OTHER both resolve to the OTHER tint, so the two cannot be told apart by colour.
        FileCategory.ALL, FileCategory.OTHER -> FileType.OTHER
    }
)
