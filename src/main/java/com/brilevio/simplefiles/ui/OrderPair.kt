/*
 * Bundles a sort choice and its descending flag into a pair.
 */
package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.FileSort

private class OrderPair {
    operator fun invoke(sort: FileSort, descending: Boolean): Pair<FileSort, Boolean> = sort to descending
}
