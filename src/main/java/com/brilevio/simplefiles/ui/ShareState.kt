package com.brilevio.simplefiles.ui

/** An active share: its URL, port and shared root path. */
data class ShareState(val url: String, val port: Int, val rootPath: String)
