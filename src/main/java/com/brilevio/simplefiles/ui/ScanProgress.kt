package com.brilevio.simplefiles.ui

/** Progress of a running scan: files counted so far and the current entry. */
data class ScanProgress(val files: Long, val current: String)
