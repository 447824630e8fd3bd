/*
 * Two-step registration form over AuthViewModel. Server, e-mail and password go out with the
 * register button. Once isCodeSent is set, a code field and a verify button appear, and a
 * successful verification leaves through onRegisterSuccess.
 */
package com.lanvelia.app.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Registration in two steps: the server e-mails a code, and verifying it signs the user in.
 */
@Composable
fun RegisterScreen(
    viewModel: AuthViewModel,
    onRegisterSuccess: () -> Unit,
    onNavigateBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // isRegistered is only ever set to true, so the form also leaves at once if it is composed
    // again after a successful verification.
    LaunchedEffect(uiState.isRegistered) {
        if (uiState.isRegistered) onRegisterSuccess()
    }

    AuthForm(title = "注册", uiState = uiState) {
        // The address typed here is stored by register, and verifyCode then reuses it.
        AuthField(uiState.serverUrl, viewModel::updateServerUrl, "服务器地址", "server")
        AuthField(uiState.email, viewModel::updateEmail, "邮箱", "email")
        AuthField(uiState.password, viewModel::updatePassword, "密码", "password", isPassword = true)
        Button(
            onClick = viewModel::register,
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth().testTag("register")
        ) {
            // Pressing again after the code was sent re-registers with the current e-mail and
            // password, which sends another code.
            Text(if (uiState.isCodeSent) "重新发送验证码" else "注册")
        }
        // The verify step shows only after the server accepted the registration request.
        if (uiState.isCodeSent) {
            AuthField(uiState.verificationCode, viewModel::updateVerificationCode, "验证码", "code")
            Button(
                onClick = viewModel::verifyCode,
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth().testTag("verify")
            ) {
                Text("验证并登录")
            }
        }
        TextButton(onClick = onNavigateBack, modifier = Modifier.testTag("back")) {
            Text("已有账号？返回登录")
        }
    }
}
