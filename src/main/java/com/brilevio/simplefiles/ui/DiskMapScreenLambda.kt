package com.brilevio.simplefiles.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Holds the screen's arguments so the body can run as a (Composer, Int) lambda; every field is
 * passed through unchanged.
 */
private class DiskMapScreenLambda(
    private val path: String,
    private val size: Long,
    private val onAction: () -> Unit,
    private val model: FilesViewModel,
    private val state: MutableState<CompletedState>,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        diskMapScreenBody(
            path = path,
            size = size,
            onAction = onAction,
            model = model,
            state = state,
            composer = composer,
            changed = changed,
        )
    }
}
