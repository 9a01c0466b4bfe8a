package com.brilevio.simplefiles.domain

/** A storage volume the panes can browse: its label and the path of its top folder. */
data class StorageRoot(
    val label: String,
    val path: String,
)
