/*
 * Compose form for password reset, driven entirely by AuthViewModel state. The e-mail field and
 * send button are always shown. Once isResetCodeSent is set, the code, new-password and confirm
 * fields and the reset button appear.
 */
package com.lanvelia.app.ui.screens.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Password reset against the stored server: a code is e-mailed, then code and new password are
 * sent; onResetSuccess runs once the server accepted them.
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: AuthViewModel,
    onResetSuccess: () -> Unit,
    onNavigateBack: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    AuthForm(title = "找回密码", uiState = uiState) {
        // There is no server field here; the view model sends these calls to the address already
        // stored.
        AuthField(uiState.email, viewModel::updateEmail, "邮箱", "email")
        Button(
            onClick = viewModel::forgotPassword,
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth().testTag("send_code")
        ) {
            // After the first code is sent the label changes, and pressing again requests another
            // code.
            Text(if (uiState.isResetCodeSent) "重新发送验证码" else "发送验证码")
        }
        // After a successful reset the view model clears this flag, so the fields disappear again.
        if (uiState.isResetCodeSent) {
            AuthField(uiState.verificationCode, viewModel::updateVerificationCode, "验证码", "code")
            AuthField(uiState.newPassword, viewModel::updateNewPassword, "新密码", "new_password", isPassword = true)
            AuthField(uiState.confirmPassword, viewModel::updateConfirmPassword, "确认新密码", "confirm_password", isPassword = true)
            Button(
                onClick = { viewModel.resetPassword(onResetSuccess) },
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth().testTag("reset")
            ) {
                Text("重置密码")
            }
        }
        // Going back does not reset the view model, so typed fields and messages are still there
        // on the next visit.
        TextButton(onClick = onNavigateBack, modifier = Modifier.testTag("back")) {
            Text("返回登录")
        }
    }
}
