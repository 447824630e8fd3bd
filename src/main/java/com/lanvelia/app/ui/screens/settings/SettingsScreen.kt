/*
 * Turns SettingsViewModel's state into a scrolling form. Each edit goes to one of the view model's
 * update methods and returns as new state, so the fields show what the model holds. The screen
 * keeps only two kinds of local state: whether the delete dialog is open, and the text typed into
 * each grace field. Logout, deletion and About are left to the caller's callbacks, and deletion
 * runs only from the dialog's confirm button. While isBusy is set, saving, the reminder switch,
 * logout and delete are disabled, but the text fields and About are not.
 */
package com.lanvelia.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Edits the grace period, preset message and server address (saved together), toggles the daily
 * reminder (saved at once), and offers logout, account deletion after a confirmation, and About.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
    onAbout: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // This uses plain remember, so an open dialog is not restored if the activity is recreated.
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Only isBusy gates controls; isLoading shows the progress bar but leaves everything enabled.
    val enabled = !uiState.isBusy

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = "设置", style = MaterialTheme.typography.headlineMedium)
        if (uiState.isLoading || uiState.isBusy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // An error wins over a plain message. With both set, only errorMessage is shown, and the
        // colour follows whichever one is shown.
        val notice = uiState.errorMessage ?: uiState.message
        if (notice != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = notice,
                    color = if (uiState.errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f)
                )
                // The clear_messages tag lets tests dismiss the notice.
                TextButton(onClick = viewModel::clearMessages, modifier = Modifier.testTag("clear_messages")) {
                    Text("知道了")
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Hours and minutes are separate Int fields, and each keeps its own typed text, so
            // clearing one leaves the other as it was.
            GracePeriodField(uiState.gracePeriodHours, viewModel::updateGracePeriodHours, "宽限期（小时）", "grace_hours")
            GracePeriodField(uiState.gracePeriodMinutes, viewModel::updateGracePeriodMinutes, "宽限期（分钟）", "grace_minutes")
        }
        OutlinedTextField(
            value = uiState.presetMessage,
            onValueChange = viewModel::updatePresetMessage,
            label = { Text("预设消息") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth().testTag("settings_preset")
        )
        OutlinedTextField(
            value = uiState.serverUrl,
            onValueChange = viewModel::updateServerUrl,
            label = { Text("服务器地址") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth().testTag("server_url")
        )
        // AppLaunchTest clicks this and then waits for the saved notice, so that text must keep
        // appearing after a successful save.
        Button(
            onClick = viewModel::saveSettings,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().testTag("save_settings")
        ) {
            Text("保存设置")
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "每日提醒", modifier = Modifier.weight(1f))
            // Like the logout and delete buttons below, the switch is disabled while isBusy is
            // set.
            Switch(
                checked = uiState.dailyReminder,
                onCheckedChange = viewModel::updateDailyReminder,
                enabled = enabled,
                modifier = Modifier.testTag("daily_reminder")
            )
        }

        // About has no enabled argument, so it stays usable while the model is busy.
        OutlinedButton(onClick = onAbout, modifier = Modifier.fillMaxWidth().testTag("about")) {
            Text("关于")
        }
        OutlinedButton(
            onClick = onLogout,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().testTag("logout")
        ) {
            Text("退出登录")
        }
        // This only opens the confirmation dialog; onDeleteAccount is called from the dialog's
        // confirm button.
        Button(
            onClick = { showDeleteDialog = true },
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            modifier = Modifier.fillMaxWidth().testTag("delete_account")
        ) {
            Text("注销账号")
        }
    }

    // The dialog is declared outside the Column and appears whenever the flag is true.
    if (showDeleteDialog) {
        // Tapping outside, Cancel and Confirm all clear the flag. Confirm clears it before calling
        // onDeleteAccount, so the dialog is gone even if the callback leaves the screen.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("注销账号") },
            text = { Text("注销后账号将被删除且无法恢复，确定要继续吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDeleteAccount()
                    },
                    modifier = Modifier.testTag("confirm_delete")
                ) {
                    Text("确定注销")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("取消")
                }
            }
        )
    }
}

/**
 * A grace-period number field. An emptied field counts as 0; other non-numeric input is ignored.
 * It shows the text typed into it while that text stands for the value, else the value itself.
 */
@Composable
private fun RowScope.GracePeriodField(value: Int, onValueChange: (Int) -> Unit, label: String, tag: String) {
    // The typed text starts as "0" and is remembered without a key, so it is not reset when value
    // changes. The display rule below makes up for a stale entry.
    var typed by remember { mutableStateOf("0") }
    // Loading 24 with typed "0": 0 ≠ 24, so "24" is shown. Clearing the field: "" becomes "0",
    // then 0 is sent and typed is set to "". On the next pass, "" reads as 0, which equals value,
    // so the field stays empty instead of jumping to "0". Typing "1a" or a number too big for Int:
    // toIntOrNull is null, so the keystroke is dropped.
    OutlinedTextField(
        value = typed.takeIf { (it.toIntOrNull() ?: 0) == value } ?: value.toString(),
        onValueChange = { text -> text.ifEmpty { "0" }.toIntOrNull()?.let { typed = text; onValueChange(it) } },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.weight(1f).testTag(tag)
    )
}
