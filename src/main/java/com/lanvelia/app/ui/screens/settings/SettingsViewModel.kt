/*
 * Holds the settings screen's editable state in one StateFlow and moves it to and from
 * CloudRepository. Loading reads the grace period, preset message and daily reminder once, then
 * keeps collecting the repository's base URL. Edit methods change only local state and clear
 * isSaved, and saveSettings validates that state before writing it. The daily reminder toggle is
 * written at once, while account deletion and logout clear the stored login state.
 */
package com.lanvelia.app.ui.screens.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanvelia.app.data.repository.CloudRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(private val repository: CloudRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        loadSettings()
    }

    fun loadSettings() {
        viewModelScope.launch {
            // isLoading goes back to false only on the first URL emission or in the catch block.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                // The pair holds hours in first and minutes in second.
                val gracePeriod = repository.getGracePeriod()
                val presetMessage = repository.getPresetMessage()
                val dailyReminder = repository.getDailyReminder()

                // 同时监听当前服务器地址
                repository.baseUrl.collect { url ->
                    _uiState.update {
                        // collect suspends for as long as baseUrl emits, so each new URL also
                        // re-applies the grace period and message read at load time. That
                        // overwrites any unsaved edits to those fields.
                        it.copy(
                            gracePeriodHours = gracePeriod.first,
                            gracePeriodMinutes = gracePeriod.second,
                            presetMessage = presetMessage,
                            serverUrl = url,
                            dailyReminder = dailyReminder,
                            isLoading = false,
                            errorMessage = null
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "加载设置失败: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * There is no range check here; negative or all-zero values are rejected only in saveSettings.
     */
    fun updateGracePeriodHours(hours: Int) {
        _uiState.update { it.copy(gracePeriodHours = hours, isSaved = false, errorMessage = null) }
    }

    fun updateGracePeriodMinutes(minutes: Int) {
        _uiState.update { it.copy(gracePeriodMinutes = minutes, isSaved = false, errorMessage = null) }
    }

    fun updatePresetMessage(message: String) {
        _uiState.update { it.copy(presetMessage = message, isSaved = false, errorMessage = null) }
    }

    /**
     * Unlike the other fields, this one is written to the repository right away. Local state
     * changes only on success, so a failed toggle keeps the old value shown.
     */
    fun updateDailyReminder(enabled: Boolean) {
        viewModelScope.launch {
            val success = repository.setDailyReminder(enabled)
            if (success) {
                _uiState.update { it.copy(dailyReminder = enabled, message = if (enabled) "已开启每日提醒" else "已关闭每日提醒") }
            } else {
                _uiState.update { it.copy(errorMessage = "设置提醒失败") }
            }
        }
    }

    /**
     * onSuccess runs only after deleteAccount returns true and the login state is cleared. On
     * false or an exception it is not called, and isBusy is reset.
     */
    fun deleteAccount(onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null) }
            try {
                val success = repository.deleteAccount()
                if (!success) {
                    _uiState.update { it.copy(isBusy = false, errorMessage = "注销失败，请稍后重试") }
                    return@launch
                }
                repository.clearLoginState()
                _uiState.update { it.copy(isBusy = false) }
                onSuccess()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = "注销失败: ${e.message}"
                    )
                }
            }
        }
    }

    fun updateServerUrl(url: String) {
        _uiState.update { it.copy(serverUrl = url, isSaved = false, errorMessage = null) }
    }

    fun saveSettings() {
        // The coroutine below saves this snapshot, so edits made while a save is running are not
        // included.
        val state = _uiState.value
        // 验证输入
        when {
            // The checks run in order, and only the first failing message is shown. For example, 0
            // hours and 0 minutes passes this check and fails the next one.
            state.gracePeriodHours < 0 || state.gracePeriodMinutes < 0 -> {
                _uiState.update { it.copy(errorMessage = "宽限期不能为负数") }
                return
            }
            state.gracePeriodHours == 0 && state.gracePeriodMinutes == 0 -> {
                _uiState.update { it.copy(errorMessage = "宽限期不能为0") }
                return
            }
            state.presetMessage.isBlank() -> {
                _uiState.update { it.copy(errorMessage = "预设消息不能为空") }
                return
            }
            // Only the prefix is checked, so both http and https addresses pass.
            state.serverUrl.isBlank() || !state.serverUrl.startsWith("http") -> {
                _uiState.update { it.copy(errorMessage = "请输入有效的服务器地址（以 http 开头）") }
                return
            }
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null, message = null) }
            try {
                // Both saves are attempted even if the first fails. If both fail, the text ends
                // with "; ", which trimEnd strips before display.
                var errorMsg = ""
                val graceSuccess = repository.setGracePeriod(state.gracePeriodHours, state.gracePeriodMinutes)
                if (!graceSuccess) errorMsg += "保存宽限期失败; "
                val presetSuccess = repository.setPresetMessage(state.presetMessage)
                if (!presetSuccess) errorMsg += "保存预设消息失败; "
                repository.setBaseUrl(state.serverUrl)

                if (errorMsg.isEmpty()) {
                    _uiState.update {
                        it.copy(isBusy = false, isSaved = true, message = "设置已保存到云端")
                    }
                } else {
                    _uiState.update {
                        it.copy(isBusy = false, isSaved = false, errorMessage = errorMsg.trimEnd(';', ' '))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        isSaved = false,
                        errorMessage = "保存设置失败: ${e.message}"
                    )
                }
            }
        }
    }

    /**
     * Clears all three feedback fields so a shown result is not shown again.
     */
    fun clearMessages() {
        _uiState.update { it.copy(isSaved = false, errorMessage = null, message = null) }
    }

    /**
     * No state update reports when the clear finishes.
     */
    fun logout() {
        viewModelScope.launch {
            repository.clearLoginState()
        }
    }

    /**
     * Each created ViewModel gets a new CloudRepository built from this context. Because the cast
     * is unchecked, a SettingsViewModel is returned whatever class is requested.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SettingsViewModel(CloudRepository(context)) as T
        }
    }
}
