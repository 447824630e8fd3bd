/*
 * Serializable record of one check-in: its time in epoch milliseconds, whether it succeeded, and
 * an optional note.
 */
package com.lanvelia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInRecord(
    val id: Long = System.currentTimeMillis(),
    val timestamp: Long = System.currentTimeMillis(),
    val isSuccess: Boolean = true,
    val note: String? = null,
)
