/*
 * Reads the current path and category from their states at call time and returns childrenOf's
 * result for that directory, so callers holding the states always pass fresh values.
 */
package com.brilevio.simplefiles.ui

import androidx.compose.runtime.MutableState
import com.brilevio.simplefiles.domain.DiskIndex
import com.brilevio.simplefiles.domain.FileCategory
import com.brilevio.simplefiles.domain.MapNode
import com.brilevio.simplefiles.domain.childrenOf
import java.io.File

internal fun loadChildren(
    index: DiskIndex,
    currentPath: MutableState<String>,
    category: MutableState<FileCategory>,
): List<MapNode> =
    childrenOf(
        index,
        File(currentPath.value),
        category.value,
    )
