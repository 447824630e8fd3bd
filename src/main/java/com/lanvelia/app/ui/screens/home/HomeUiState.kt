/*
 * Holds one snapshot of the home screen's state, starting as loading, not checked in today, with a
 * 24-hour grace period.
 */
package com.lanvelia.app.ui.screens.home

/**
 * As a data class with only val fields, it is changed by copy(), which builds a new instance.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val isCheckedInToday: Boolean = false,
    val lastCheckInTime: String = "",
    val checkInCount: Int = 0,
    val consecutiveDays: Int = 0,
    val gracePeriodHours: Int = 24,
    val gracePeriodMinutes: Int = 0,
    val presetMessage: String = "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。",
    val isServiceRunning: Boolean = true,
    val errorMessage: String? = null
)
