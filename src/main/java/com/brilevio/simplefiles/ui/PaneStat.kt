package com.brilevio.simplefiles.ui

import com.brilevio.simplefiles.domain.StorageStat

// Storage stat for the pane's root.
fun paneStat(vm: FilesViewModel, pane: PaneState): StorageStat = vm.storageStat(pane.root)
