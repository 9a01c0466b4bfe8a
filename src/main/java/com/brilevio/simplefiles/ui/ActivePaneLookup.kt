/*
 * Returns the pane at the given index; an out-of-range index throws.
 */
package com.brilevio.simplefiles.ui

private class ActivePaneLookup {
    operator fun invoke(panes: List<PaneState>, index: Int): PaneState = panes[index]
}
