/*
 * Sync state without @Serializable, whose defaults describe an idle run with no recorded success
 * and no error.
 */
package dev.valretro.data

data class SyncStatus(
    val running: Boolean = false,
    val lastSuccess: Long = 0L,
    val error: String? = null,
)
