/*
 * Turns a per-file content-type function into an index-based one by reading items at that index.
 */
package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.MapFile

internal class LargestListContentType(
    private val contentType: (MapFile) -> Any?,
    private val items: List<MapFile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
