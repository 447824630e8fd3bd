/*
 * Holds the state of the login, registration and password-reset forms in one StateFlow and turns
 * button presses into server calls. Each action first checks the typed fields locally. It then
 * gives a suspend block to request, which sets the loading flag, may store the server address and
 * builds the API. The block reads the Retrofit response and then signs in through signIn, sets a
 * flag and a success message, or shows the server's error through fail. Only login and register
 * send the typed address; the other calls use whatever address ApiClient already holds.
 */
package com.lanvelia.app.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.data.api.ApiResponse
import com.lanvelia.app.data.api.ForgotPasswordRequest
import com.lanvelia.app.data.api.LanveLiaApi
import com.lanvelia.app.data.api.LoginRequest
import com.lanvelia.app.data.api.LoginResponse
import com.lanvelia.app.data.api.RegisterRequest
import com.lanvelia.app.data.api.ResetPasswordRequest
import com.lanvelia.app.data.api.VerifyCodeRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Login, registration by e-mailed code, password reset and logout on the server set in ApiClient.
 */
class AuthViewModel(private val apiClient: ApiClient) : ViewModel() {

    /**
     * One state object feeds every auth form drawn from this view model, including flags such as
     * isCodeSent and isResetCodeSent.
     */
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // first() takes the stored address once; later changes to the stored value are not
            // followed here.
            val url = apiClient.baseUrl.first()
            // An address typed before the stored one has loaded is kept.
            _uiState.update { if (it.serverUrl == AuthUiState().serverUrl) it.copy(serverUrl = url) else it }
        }
    }

    fun updateServerUrl(url: String) {
        // Each field setter clears errorMessage so a stale error disappears as the user types, but
        // successMessage is kept.
        _uiState.update { it.copy(serverUrl = url, errorMessage = null) }
    }

    fun updateEmail(email: String) {
        _uiState.update { it.copy(email = email, errorMessage = null) }
    }

    fun updatePassword(password: String) {
        _uiState.update { it.copy(password = password, errorMessage = null) }
    }

    fun updateVerificationCode(code: String) {
        _uiState.update { it.copy(verificationCode = code, errorMessage = null) }
    }

    fun updateNewPassword(password: String) {
        _uiState.update { it.copy(newPassword = password, errorMessage = null) }
    }

    fun updateConfirmPassword(password: String) {
        _uiState.update { it.copy(confirmPassword = password, errorMessage = null) }
    }

    fun clearMessages() {
        _uiState.update { it.copy(errorMessage = null, successMessage = null) }
    }

    fun login() {
        // Takes a snapshot before launching, so edits made while the request runs are not sent.
        val state = _uiState.value
        if (credentialsMissing(state)) return
        // Passing the typed address makes request save it before the API is built, so this call
        // and all later ones go there.
        request(state.serverUrl) { api ->
            val response = api.login(LoginRequest(state.email.trim(), state.password))
            signIn(response, state.email.trim(), "登录失败，请检查邮箱和密码")
        }
    }

    // The server e-mails a code; verifyCode finishes the registration.
    fun register() {
        val state = _uiState.value
        if (credentialsMissing(state)) return
        request(state.serverUrl) { api ->
            val response = api.register(RegisterRequest(state.email.trim(), state.password))
            if (response.isSuccessful) {
                // isCodeSent reveals the code field on the register form; pressing register again
                // asks for a new code. The server's message is preferred, with a fixed text when
                // the body is empty.
                _uiState.update { it.copy(isCodeSent = true, successMessage = response.body()?.message ?: "验证码已发送") }
            } else {
                fail(response, "注册失败")
            }
        }
    }

    fun verifyCode() {
        val state = _uiState.value
        if (state.verificationCode.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请输入验证码") }
            return
        }
        // null keeps the address that register stored. The e-mail is read from the field now, so
        // editing it after registering sends the new value.
        request(null) { api ->
            val response = api.verifyCode(VerifyCodeRequest(state.email.trim(), state.verificationCode.trim()))
            // registered = true sets isRegistered, which RegisterScreen watches to leave the form.
            signIn(response, state.email.trim(), "验证码错误", registered = true)
        }
    }

    fun forgotPassword() {
        val state = _uiState.value
        if (state.email.isBlank()) {
            _uiState.update { it.copy(errorMessage = "请输入邮箱") }
            return
        }
        // No address is sent here, so the code request goes to the address ApiClient already
        // holds.
        request(null) { api ->
            val response = api.forgotPassword(ForgotPasswordRequest(state.email.trim()))
            if (response.isSuccessful) {
                _uiState.update { it.copy(isResetCodeSent = true, successMessage = response.body()?.message ?: "验证码已发送") }
            } else {
                fail(response, "发送验证码失败")
            }
        }
    }

    /**
     * Sends nothing unless code and new password are filled in and confirmed; onSuccess runs only
     * after the server accepted the new password.
     */
    fun resetPassword(onSuccess: () -> Unit) {
        val state = _uiState.value
        val error = when {
            // Blank checks come first, so with an empty code and passwords "a" and "b" the fill-in
            // message is shown rather than the mismatch.
            state.verificationCode.isBlank() || state.newPassword.isBlank() -> "请填写验证码和新密码"
            state.newPassword != state.confirmPassword -> "两次输入的密码不一致"
            else -> null
        }
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error) }
            return
        }
        request(null) { api ->
            val response = api.resetPassword(
                ResetPasswordRequest(state.email.trim(), state.verificationCode.trim(), state.newPassword)
            )
            if (response.isSuccessful) {
                // Clearing isResetCodeSent hides the code and password fields again, and the
                // success text is set before onSuccess runs.
                _uiState.update { it.copy(isResetCodeSent = false, successMessage = "密码重置成功，请登录") }
                onSuccess()
            } else {
                fail(response, "重置密码失败")
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The stored login is cleared before the state changes; isRegistered and the typed
            // fields are left as they are.
            apiClient.clearLoginState()
            _uiState.update { it.copy(isLoggedIn = false, userId = -1) }
        }
    }

    /** Login and registration both need the address, e-mail and password; a missing one is shown. */
    private fun credentialsMissing(state: AuthUiState): Boolean {
        val missing = state.serverUrl.isBlank() || state.email.isBlank() || state.password.isBlank()
        if (missing) _uiState.update { it.copy(errorMessage = "请填写服务器地址、邮箱和密码") }
        return missing
    }

    /**
     * Runs one call while isLoading is set; a given url is stored first so every later call goes
     * there too. An exception (e.g. an unreachable server) becomes the error message.
     */
    private fun request(url: String?, block: suspend (LanveLiaApi) -> Unit) {
        viewModelScope.launch {
            // Both messages are cleared at the start, so only this call's result shows.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, successMessage = null) }
            try {
                // Stored before createApi so the new API is built for this address; a failure here
                // also ends up in the catch below.
                if (url != null) apiClient.setBaseUrl(url.trim())
                block(apiClient.createApi())
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "无法连接服务器: ${e.message}") }
            }
            // Not in finally, but because the catch swallows the exception it still runs after
            // both success and failure.
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    private suspend fun signIn(
        response: Response<LoginResponse>,
        email: String,
        fallback: String,
        registered: Boolean = false
    ) {
        val body = response.body()
        // A successful reply without a body also goes to fail. There errorBody() is null, so the
        // fallback text is shown.
        if (!response.isSuccessful || body == null) return fail(response, fallback)
        // The login is saved before isLoggedIn flips, so the screen that opens next already finds
        // it stored.
        apiClient.saveLoginState(body.userId, email)
        _uiState.update {
            it.copy(
                isLoggedIn = true,
                isRegistered = it.isRegistered || registered,
                userId = body.userId,
                successMessage = body.message
            )
        }
    }

    /**
     * Shows the server's {"message"} from the error body, or the fallback when there is none.
     */
    private fun fail(response: Response<*>, fallback: String) {
        val message = try {
            // A body of {"message":"x"} yields "x". A missing body gives null, because Gson
            // returns null for a null string. A non-JSON body throws, and both cases fall back to
            // the given text.
            Gson().fromJson(response.errorBody()?.string(), ApiResponse::class.java)?.message
        } catch (e: Exception) {
            null
        }
        _uiState.update { it.copy(errorMessage = message ?: fallback) }
    }

    class Factory(private val apiClient: ApiClient) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so this factory must only be asked for AuthViewModel.
            return AuthViewModel(apiClient) as T
        }
    }
}
