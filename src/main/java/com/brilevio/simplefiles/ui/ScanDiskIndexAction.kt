package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.DiskIndex
import com.brilevio.simplefiles.domain.scanDisk
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class ScanDiskIndexAction(
    private val root: File,
    private val model: FilesViewModel,
) {
    /**
     * Cancellation is polled through scope.isActive, and each progress callback overwrites
     * _scanProgress, so only the latest count and path remain. Once cancelled, the scan's last
     * report is dropped, so the progress that cancelDiskScan cleared stays cleared.
     */
    suspend operator fun invoke(scope: CoroutineScope): DiskIndex = scanDisk(
        root = root,
        onProgress = { scanned, path -> if (scope.isActive) model._scanProgress.value = ScanProgress(scanned, path) },
        isCancelled = { !scope.isActive },
    )
}
