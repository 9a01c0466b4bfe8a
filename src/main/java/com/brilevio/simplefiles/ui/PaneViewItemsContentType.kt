/*
 * Adapts a per-row contentType function to LazyColumn's index-based form by looking the row up in
 * `rows`.
 */
package com.brilevio.simplefiles.ui

// LazyColumn `contentType = { index -> contentTypeFn(rows[index]) }`.
class PaneViewItemsContentType(
    private val contentType: (Any) -> Any?,
    private val rows: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(rows[index])
}
