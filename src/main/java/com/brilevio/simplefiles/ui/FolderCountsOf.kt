package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.FolderCounts

// Counts for the folder at `path`.
fun folderCountsOf(vm: FilesViewModel, path: String): FolderCounts = vm.folderCounts(path)
