/*
 * Result of one scan: per-directory stats, the largest files, and totals.
 */
package com.brilevio.simplefiles.domain

data class DiskIndex(
    val rootPath: String,
    val directories: Map<String, DirStat>,
    val largest: List<MapFile>,
    val fileCount: Long,
    val scannedAt: Long,
)
