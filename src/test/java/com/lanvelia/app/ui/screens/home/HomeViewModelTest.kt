/*
 * Checks HomeViewModel stats, check-in and its control of CheckInNotificationService, using
 * StubServer and Robolectric's record of started services. openHome creates the view model, calls
 * loadStats and waits for loading to end. startedActions drains the shadow application's queue of
 * started service intents. Calling it once before an action discards earlier starts, so a later
 * call returns only what that action started.
 */
package com.lanvelia.app.ui.screens.home

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lanvelia.app.StubServer
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.service.CheckInNotificationService.Companion.ACTION_CHECK_IN
import com.lanvelia.app.service.CheckInNotificationService.Companion.ACTION_START
import com.lanvelia.app.service.CheckInNotificationService.Companion.ACTION_STOP
import com.lanvelia.app.waitUntil
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** HomeViewModel against the server stand-in: stats, check-in and the status service switch. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun openHome() = HomeViewModel.Factory(app).create(HomeViewModel::class.java)
        .also { vm -> vm.loadStats(); waitUntil { !vm.uiState.value.isLoading } }

    /**
     * The sequence stops when nextStartedService returns null. Each call removes one intent, so
     * the actions are consumed, not just read.
     */
    private fun startedActions() =
        generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    @Test fun signedInUserSeesStatsAndCheckInUpdatesThemAndTheService() {
        StubServer.signIn(app)
        val vm = openHome()
        with(vm.uiState.value) {
            // A newly signed-in user starts with zero check-ins and zero consecutive days.
            assertEquals(listOf(0, 0), listOf(checkInCount, consecutiveDays))
            assertFalse(isCheckedInToday)
            assertNull(errorMessage)
        }
        startedActions()
        vm.checkIn()
        waitUntil { vm.uiState.value.checkInCount == 1 }
        with(vm.uiState.value) {
            assertTrue(isCheckedInToday)
            assertEquals(1, consecutiveDays)
        }
        assertTrue(ACTION_CHECK_IN in startedActions())
    }

    @Test fun unreachableServerShowsErrors() {
        // The port is closed right after binding, so requests to it find no listener.
        val port = ServerSocket(0).use { it.localPort }
        // A separate ApiClient sets the base URL, and the view model created next uses it, as the
        // connection error shows.
        runBlocking { ApiClient(app).setBaseUrl("http://127.0.0.1:$port") }
        val vm = openHome()
        // A failed load and a failed check-in report different messages, and a failed check-in
        // starts no service action.
        assertEquals("无法连接服务器", vm.uiState.value.errorMessage)
        startedActions()
        vm.checkIn()
        waitUntil { vm.uiState.value.errorMessage == "确认失败，请检查网络连接" }
        assertFalse(ACTION_CHECK_IN in startedActions())
    }

    @Test fun switchStopsAndStartsTheServiceAndCheckInSparesAStoppedOne() {
        StubServer.signIn(app)
        val vm = openHome()
        startedActions()
        // The switch starts exactly one ACTION_STOP synchronously, with no wait.
        vm.setServiceRunning(false)
        assertEquals(listOf(ACTION_STOP), startedActions())
        assertFalse(vm.uiState.value.isServiceRunning)
        vm.checkIn()
        waitUntil { vm.uiState.value.checkInCount == 1 }
        // With the service switched off, a successful check-in starts no service at all.
        assertEquals(emptyList<String>(), startedActions())
        vm.setServiceRunning(true)
        assertEquals(listOf(ACTION_START), startedActions())
        assertTrue(vm.uiState.value.isServiceRunning)
    }
}
