/*
 * Categories assigned by fileTypeOf and fileTypeFromMime, each with a human-readable label.
 */
package com.brilevio.simplefiles.domain

/** Coarse file categories. */
enum class FileType(val label: String) {
    FOLDER("Folder"),
    WORD("Word document"),
    SHEET("Spreadsheet"),
    SLIDES("Presentation"),
    PDF("PDF"),
    TEXT("Text"),
    CODE("Code"),
    EBOOK("eBook"),
    IMAGE("Image"),
    VIDEO("Video"),
    AUDIO("Audio"),
    ARCHIVE("Archive"),
    APK("App installer"),
    FONT("Font"),
    DESIGN("Design file"),
    /**
     * fileTypeOf falls back to this, while fileTypeFromMime returns null instead.
     */
    OTHER("File")
}
