/*
 * Adapts a per-file key function to an index-based one by looking the file up in items.
 */
package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.MapFile

internal class LargestListItemKey(
    private val key: (MapFile) -> String,
    private val items: List<MapFile>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
