/*
 * Draws Home from HomeViewModel's state and sends taps back to it. The check-in button calls
 * checkIn, and the switch calls setServiceRunning. The scrolling column centres the button, the
 * counts, the last check-in time, the grace period, the preset message, any error and the service
 * switch. Each state update recomposes the screen. Apart from the scroll position, no screen state
 * is held locally.
 */
package com.lanvelia.app.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvelia.app.ui.components.CircularCheckInButton

@Composable
fun HomeScreen(viewModel: HomeViewModel) {
    // Collection pauses while the screen's lifecycle is below STARTED. Updates made in the
    // meantime show once it resumes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The bottom bar returns to the same model, so stats are loaded each time Home is shown.
    LaunchedEffect(Unit) { viewModel.loadStats() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The bar sits above the old values rather than replacing them, so the last loaded stats
        // stay readable during a reload.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // AppLaunchTest waits for this tag to know that Home is on screen.
        CircularCheckInButton(
            isCheckedIn = uiState.isCheckedInToday,
            onClick = viewModel::checkIn,
            modifier = Modifier.testTag("checkin_button")
        )
        Text(
            text = "累计确认 ${uiState.checkInCount} 次",
            style = MaterialTheme.typography.titleMedium
        )
        Text(text = "连续 ${uiState.consecutiveDays} 天")
        // A blank lastCheckInTime shows a placeholder instead of an empty label.
        Text(text = "上次确认：${uiState.lastCheckInTime.ifEmpty { "暂无" }}")
        // After Settings saves 12 hours 30 minutes, AppLaunchTest expects exactly this line, so
        // changing its wording breaks that test.
        Text(text = "宽限期：${uiState.gracePeriodHours} 小时 ${uiState.gracePeriodMinutes} 分钟")
        Text(
            text = "预设消息：${uiState.presetMessage}",
            style = MaterialTheme.typography.bodySmall
        )
        uiState.errorMessage?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (uiState.isServiceRunning) "状态通知服务运行中" else "状态通知服务已停止",
                modifier = Modifier.weight(1f)
            )
            // The switch shows the flag last set through setServiceRunning, which starts or stops
            // the service before it records the new value.
            Switch(
                checked = uiState.isServiceRunning,
                onCheckedChange = viewModel::setServiceRunning,
                modifier = Modifier.testTag("service_switch")
            )
        }
    }
}
