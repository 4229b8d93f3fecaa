/*
 * Holds one file-listing entry and derives its display size label.
 */
package solvolor.agent.ui.connect

data class FileItem(
    val name: String,
    val size: Long,
    val isDir: Boolean,
) {
    /**
     * Binary steps with integer division truncate, so 1536 bytes shows as "1 KB".
     */
    val displaySize: String get() = when {
        isDir -> "📁"
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "${size / 1024} KB"
        size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
        else -> "${size / (1024 * 1024 * 1024)} GB"
    }
}
