/*
 * Tests SettingsViewModel against StubServer: loading a signed-in user's settings, saving edits,
 * refusing invalid input, the daily reminder switch, and deleting or logging out of the account.
 * open builds a view model and waits for its first load. settled waits for either a success
 * message or an error, because save, reminder and delete each report through one of the two.
 * Server-side effects are checked by opening a second view model or by calling the API through a
 * fresh ApiClient.
 */
package com.lanvelia.app.ui.screens.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvelia.app.StubServer
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.data.api.LoginRequest
import com.lanvelia.app.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SettingsViewModel against the server stand-in: load, save, refusals, reminder and account. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every newly signed-in user loads this preset message, as the first two tests assert.
     */
    private val defaultMessage = "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。"

    private fun open() = SettingsViewModel.Factory(context).create(SettingsViewModel::class.java)
        .also { vm -> waitUntil { !vm.uiState.value.isLoading } }

    private fun SettingsViewModel.settled() = waitUntil { uiState.value.run { message ?: errorMessage } != null }

    private fun loggedIn() = runBlocking { ApiClient(context).isLoggedIn.first() }

    @Test fun opensWithTheUsersSettingsAndSavesEdits() {
        StubServer.signIn(context)
        val vm = open()
        with(vm.uiState.value) {
            // Defaults are a 24-hour, 0-minute grace period.
            assertEquals(listOf(24, 0), listOf(gracePeriodHours, gracePeriodMinutes))
            assertEquals(defaultMessage, presetMessage)
            assertTrue(dailyReminder)
            assertEquals(StubServer.url, serverUrl)
        }
        vm.updateGracePeriodHours(2)
        vm.updateGracePeriodMinutes(30)
        vm.updatePresetMessage("请联系我")
        vm.saveSettings()
        vm.settled()
        assertEquals("设置已保存到云端", vm.uiState.value.message)
        assertTrue(vm.uiState.value.isSaved)
        vm.clearMessages()
        // clearMessages resets both isSaved and message.
        assertEquals(listOf(false, null), vm.uiState.value.run { listOf(isSaved, message) })
        // A second view model reloads from the server, so these values prove the save reached it.
        with(open().uiState.value) {
            assertEquals(listOf(2, 30), listOf(gracePeriodHours, gracePeriodMinutes))
            assertEquals("请联系我", presetMessage)
        }
    }

    @Test fun invalidInputIsRefusedAndNothingSaved() {
        val uid = StubServer.signIn(context)
        val vm = open()
        // Validation is synchronous, so the error is checked with no wait. Edits persist between
        // calls, so each lambda first repairs the previous bad field (hours to 1, message
        // restored). That way only the new fault is reported, and the order of calls matters.
        fun refused(error: String, edit: () -> Unit) {
            edit()
            vm.saveSettings()
            assertEquals(error, vm.uiState.value.errorMessage)
        }
        refused("宽限期不能为负数") { vm.updateGracePeriodHours(-1) }
        refused("宽限期不能为0") { vm.updateGracePeriodHours(0) }
        refused("预设消息不能为空") { vm.updateGracePeriodHours(1); vm.updatePresetMessage(" ") }
        refused("请输入有效的服务器地址（以 http 开头）") { vm.updatePresetMessage("请联系我"); vm.updateServerUrl("ftp://x") }
        // None of the refused saves reached the server: the stats still hold the defaults, and the
        // stored base URL ignores the ftp edit.
        runBlocking {
            val stats = ApiClient(context).createApi().getUserStats(uid).body()!!
            assertEquals(listOf(24, 0, defaultMessage), stats.run { listOf(gracePeriodHours, gracePeriodMinutes, presetMessage) })
            assertEquals(StubServer.url, ApiClient(context).baseUrl.first())
        }
    }

    @Test fun withTheAccountGoneChangesFailAndLogoutEndsTheLogin() {
        val uid = StubServer.signIn(context)
        val vm = open()
        // The account is deleted directly through the API, so every later request from the view
        // model fails.
        runBlocking { ApiClient(context).createApi().deleteAccount(uid) }
        vm.saveSettings()
        vm.settled()
        // Both the grace period save and the preset save fail, and their errors are joined with ";
        // ".
        assertEquals("保存宽限期失败; 保存预设消息失败", vm.uiState.value.errorMessage)
        vm.clearMessages()
        assertNull(vm.uiState.value.errorMessage)
        vm.updateDailyReminder(false)
        vm.settled()
        assertEquals("设置提醒失败", vm.uiState.value.errorMessage)
        // After the failed request, the reminder still shows true.
        assertTrue(vm.uiState.value.dailyReminder)
        vm.clearMessages()
        var deleted = false
        vm.deleteAccount { deleted = true }
        vm.settled()
        assertEquals("注销失败，请稍后重试", vm.uiState.value.errorMessage)
        assertFalse(deleted)
        // A failed delete neither calls back nor ends the login, while logout below still clears
        // it.
        assertTrue(loggedIn())
        vm.logout()
        waitUntil { !loggedIn() }
    }

    @Test fun dailyReminderIsSavedAtOnce() {
        StubServer.signIn(context)
        val vm = open()
        vm.updateDailyReminder(false)
        vm.settled()
        assertEquals("已关闭每日提醒", vm.uiState.value.message)
        // Reopening shows false, so the toggle was saved without calling saveSettings.
        assertFalse(open().uiState.value.dailyReminder)
    }

    @Test fun deletedAccountEndsTheLoginAndCanNoLongerLogIn() {
        val email = "d${System.nanoTime()}@test.cn"
        StubServer.signIn(context, email)
        var deleted = false
        open().deleteAccount { deleted = true }
        waitUntil { deleted }
        assertFalse(loggedIn())
        val login = runBlocking { ApiClient(context).createApi().login(LoginRequest(email, "secret1")) }
        // Dividing by 100 accepts any 4xx status for the refused login.
        assertEquals(4, login.code() / 100)
    }
}
