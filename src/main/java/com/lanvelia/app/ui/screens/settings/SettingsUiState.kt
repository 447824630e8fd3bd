package com.lanvelia.app.ui.screens.settings

/**
 * Immutable snapshot; starts loading with the default grace period (24 h), preset message and
 * server URL, the daily reminder on, and no messages.
 */
data class SettingsUiState(
    val gracePeriodHours: Int = 24,
    val gracePeriodMinutes: Int = 0,
    val presetMessage: String = "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。",
    val serverUrl: String = "http://localhost:8000",
    val dailyReminder: Boolean = true,
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val isSaved: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null
)
