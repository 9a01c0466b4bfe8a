package com.brilevio.simplefiles.ui

// Default contentType for the rows: none.
object PaneViewItemsDefault : (Any) -> Any? {
    /**
     * Returns null for every row, so all rows share one content type.
     */
    override fun invoke(value: Any): Any? = null
}
