package com.lanvelia.app.ui.screens.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.data.repository.CloudRepository
import com.lanvelia.app.service.CheckInNotificationService
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val repository: CloudRepository,
    private val context: Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private val apiClient = ApiClient(context)

    fun loadStats() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // CloudRepository turns every failure into default values, so one direct request
            // first tells an unreachable server apart; an HTTP error response still counts as
            // reached.
            try {
                apiClient.createApi().getUserStats(apiClient.userId.first())
            } catch (e: Exception) {
                e.printStackTrace()
                _uiState.update { it.copy(isLoading = false, errorMessage = "无法连接服务器") }
                return@launch
            }
            val stats = repository.getUserStats()
            val lastCheckIn = stats["last_check_in"] as String
            _uiState.update {
                it.copy(
                    isLoading = false,
                    // last_check_in is "yyyy-MM-dd HH:mm:ss" in the device time zone, so its
                    // date part is compared with today's ISO date.
                    isCheckedInToday = lastCheckIn.startsWith(LocalDate.now().toString()),
                    lastCheckInTime = lastCheckIn,
                    checkInCount = stats["check_in_count"] as Int,
                    consecutiveDays = stats["consecutive_days"] as Int,
                    gracePeriodHours = stats["grace_period_hours"] as Int,
                    gracePeriodMinutes = stats["grace_period_minutes"] as Int,
                    presetMessage = stats["preset_message"] as String
                )
            }
        }
    }

    fun checkIn() {
        viewModelScope.launch {
            if (!repository.insertCheckIn()) {
                _uiState.update { it.copy(errorMessage = "确认失败，请检查网络连接") }
                return@launch
            }
            loadStats()
            // Only a running service has a status notification to refresh.
            if (_uiState.value.isServiceRunning) {
                CheckInNotificationService.sendCheckInAction(context)
            }
        }
    }

    fun setServiceRunning(running: Boolean) {
        if (running) {
            CheckInNotificationService.start(context)
        } else {
            CheckInNotificationService.stop(context)
        }
        _uiState.update { it.copy(isServiceRunning = running) }
    }

    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The application context is kept so the model does not hold on to an activity.
            return HomeViewModel(CloudRepository(context), context.applicationContext) as T
        }
    }
}
