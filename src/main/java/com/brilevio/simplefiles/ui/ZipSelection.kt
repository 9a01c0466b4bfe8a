package com.brilevio.simplefiles.ui

import java.io.File

// Zip each selected path into the pane's folder, counting failures.
fun countFailedZips(selection: Set<String>, model: FilesViewModel, pane: PaneState): Int {
    var failed = 0
    // Each zip is wrapped separately, so one failure never stops the rest; an empty selection
    // returns 0.
    selection.forEach { p ->
        if (runCatching { model.repository.zip(File(p), File(pane.path)) }.isFailure) failed++
    }
    return failed
}
