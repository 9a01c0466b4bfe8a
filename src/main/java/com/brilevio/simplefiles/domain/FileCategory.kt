package com.brilevio.simplefiles.domain

/**
 * Storage categories for the disk map's size breakdown. [ALL] selects every
 * category; files whose type has no specific category land in [OTHER].
 */
enum class FileCategory(val label: String) {
    /**
     * Filter selector only; categoryOf never returns ALL.
     */
    ALL("All"),
    DOCUMENTS("Documents"),
    IMAGES("Images"),
    VIDEO("Video"),
    AUDIO("Audio"),
    ARCHIVES("Archives"),
    APPS("Apps"),
    OTHER("Other"),
}
