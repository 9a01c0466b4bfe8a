package com.brilevio.simplefiles.domain

/** Where [node] is drawn on the treemap, in the layout's own units. */
data class MapRect(
    val node: MapNode,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
