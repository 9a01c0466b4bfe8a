package com.brilevio.simplefiles.domain

/** Total and available bytes of a storage volume. */
data class StorageStat(
    val total: Long,
    val available: Long,
)
