/*
 * Sort keys that sortEntries switches on, each with a display label.
 */
package com.brilevio.simplefiles.domain

enum class FileSort(val label: String) {
    NAME("Name"),
    SIZE("Size"),
    DATE("Date")
}
