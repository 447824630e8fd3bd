/*
 * Drives AuthViewModel through registration, login and logout, password reset and input refusals
 * against StubServer, then checks both its uiState and what ApiClient has stored. Every view model
 * is built through the Factory with the shared client, so values read back through that client
 * show what the view model wrote. Requests finish asynchronously, so each action is followed by a
 * waitUntil poll. Verification codes are read from StubServer.codeFor, not from UI state.
 */
package com.lanvelia.app.ui.screens.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvelia.app.StubServer
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.waitUntil
import java.net.ServerSocket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthViewModel against the stub server: register, login/logout, password reset and refusals. */
@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val client = ApiClient(context)
    private fun <T> stored(flow: Flow<T>) = runBlocking { flow.first() }
    /**
     * System.nanoTime gives each call its own address, so a registration never meets an account
     * left by an earlier test.
     */
    private fun email() = "a${System.nanoTime()}@test.cn"

    /**
     * url defaults to StubServer.url. A test can pass an address with no listener to provoke a
     * connection failure.
     */
    private fun model(email: String, password: String, url: String = StubServer.url) =
        AuthViewModel.Factory(client).create(AuthViewModel::class.java).apply {
            updateServerUrl(url)
            updateEmail(email)
            updatePassword(password)
        }

    /**
     * The wait ends on success or on an error, so the same helper returns the settled state for
     * refused logins too. Waiting on isLoggedIn alone would hang when the login is refused.
     */
    private fun AuthViewModel.loginAs(password: String): AuthUiState {
        updatePassword(password)
        login()
        waitUntil { uiState.value.run { !isLoading && (isLoggedIn || errorMessage != null) } }
        return uiState.value
    }

    @Test fun registersWithTheEmailedCodeAndStoresTheLogin() {
        val email = email()
        val vm = model(email, "secret1")
        vm.register()
        waitUntil { vm.uiState.value.isCodeSent }
        vm.updateVerificationCode(StubServer.codeFor(email))
        vm.verifyCode()
        waitUntil { vm.uiState.value.isLoggedIn }
        assertTrue(vm.uiState.value.isRegistered)
        assertTrue(stored(client.isLoggedIn))
        assertEquals(email, stored(client.userEmail))
        assertEquals(vm.uiState.value.userId, stored(client.userId))
        assertEquals(StubServer.url, stored(client.baseUrl))
    }

    @Test fun logoutClearsTheLoginAndLoginStoresItAgain() {
        val email = email()
        // signIn returns the user id, which the later login must restore unchanged.
        val id = StubServer.signIn(context, email)
        val vm = model(email, "")
        vm.logout()
        waitUntil { !stored(client.isLoggedIn) }
        // After logout the stored email is an empty string, not the old address.
        assertEquals("", stored(client.userEmail))
        assertTrue(vm.loginAs("secret1").isLoggedIn)
        assertEquals(email, stored(client.userEmail))
        assertEquals(id, stored(client.userId))
    }

    @Test fun resetsTheForgottenPasswordWithTheEmailedCode() {
        val email = email()
        StubServer.signIn(context, email)
        // This remembers the code from before the reset, so the wait below can tell when
        // StubServer holds the new reset code; otherwise codeFor could still return this one.
        val registerCode = StubServer.codeFor(email)
        val vm = model(email, "")
        vm.forgotPassword()
        waitUntil { vm.uiState.value.isResetCodeSent && StubServer.codeFor(email) != registerCode }
        vm.updateVerificationCode(StubServer.codeFor(email))
        vm.updateNewPassword("newpass2")
        vm.updateConfirmPassword("newpass2")
        var done = false
        vm.resetPassword { done = true }
        waitUntil { done }
        // The reset must both reject the old password and accept the new one.
        assertEquals("邮箱或密码错误", vm.loginAs("secret1").errorMessage)
        assertTrue(vm.loginAs("newpass2").isLoggedIn)
    }

    @Test fun refusesBlankFieldsWrongPasswordDeadServerAndMismatchedConfirmation() {
        val email = email()
        StubServer.signIn(context, email)
        val vm = model(email, "")
        // With an empty password, login is refused synchronously: the error is set and loading is
        // off with no wait.
        vm.login()
        assertEquals("请填写服务器地址、邮箱和密码", vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.isLoading)
        vm.updateVerificationCode("1")
        vm.updateNewPassword("a1")
        vm.updateConfirmPassword("b1")
        var called = false
        // A mismatched confirmation is rejected before any request, and the callback is never
        // called.
        vm.resetPassword { called = true }
        assertEquals("两次输入的密码不一致", vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.isLoading || called)
        val wrong = vm.loginAs("wrong1")
        assertEquals("邮箱或密码错误", wrong.errorMessage)
        assertFalse(wrong.isLoggedIn)
        // ServerSocket(0) binds a free port and closes it at once, so nothing listens there.
        // startsWith accepts any detail after the connection-failure prefix.
        val dead = model(email, "", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        assertTrue(dead.loginAs("secret1").errorMessage!!.startsWith("无法连接服务器"))
    }
}
