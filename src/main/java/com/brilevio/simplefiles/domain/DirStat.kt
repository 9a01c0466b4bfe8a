/*
 * Holds a size total and per-category sizes for a directory, and merges two of them by adding them
 * up.
 */
package com.brilevio.simplefiles.domain

data class DirStat(
    val total: Long = 0,
    val categories: Map<FileCategory, Long> = emptyMap(),
) {
    fun sizeFor(category: FileCategory): Long =
        if (category == FileCategory.ALL) total else categories[category] ?: 0L

    /**
     * On a tie, maxByOrNull picks the entry it meets first. An empty map gives OTHER.
     */
    val dominant: FileCategory
        get() = categories.maxByOrNull { it.value }?.key ?: FileCategory.OTHER

    operator fun plus(other: DirStat): DirStat {
        // When other has a zero total, this is returned unchanged and no map is copied.
        if (other.total == 0L) return this
        val merged = HashMap<FileCategory, Long>(categories.size + other.categories.size)
        categories.forEach { (k, v) -> merged[k] = v }
        other.categories.forEach { (k, v) -> merged[k] = (merged[k] ?: 0L) + v }
        return DirStat(total + other.total, merged)
    }
}
