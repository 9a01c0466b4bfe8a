/*
 * Reads the path of the pane at an index; an out-of-range index throws.
 */
package com.brilevio.simplefiles.ui

private class CurrentPathLookup {
    operator fun invoke(panes: List<PaneState>, index: Int): String = panes[index].path
}
