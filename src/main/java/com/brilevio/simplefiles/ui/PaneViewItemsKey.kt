/*
 * Adapts a per-row key function to LazyColumn's index-based key by looking the row up.
 */
package com.brilevio.simplefiles.ui

// LazyColumn `key = { index -> keyFn(rows[index]) }`.
class PaneViewItemsKey(
    private val key: (Any) -> Any,
    private val rows: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(rows[index])
}
