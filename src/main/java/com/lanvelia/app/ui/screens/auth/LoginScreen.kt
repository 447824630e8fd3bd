/*
 * Login screen, plus two composables that the auth screens share. AuthForm lays out the title,
 * progress bar and messages above each screen's own content. AuthField is a single-line,
 * full-width text field with a test tag. LoginScreen binds AuthViewModel's state and actions to
 * these and leaves navigation to its callbacks.
 */
package com.lanvelia.app.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on isLoggedIn, so the effect reruns only when the flag changes. It calls
    // onLoginSuccess on each change to true, and right away if the screen is composed while
    // already logged in.
    LaunchedEffect(uiState.isLoggedIn) {
        if (uiState.isLoggedIn) onLoginSuccess()
    }

    AuthForm(title = "登录", uiState = uiState) {
        // The address typed here is saved by the view model when login is pressed, and later calls
        // reuse it.
        AuthField(uiState.serverUrl, viewModel::updateServerUrl, "服务器地址", "server")
        AuthField(uiState.email, viewModel::updateEmail, "邮箱", "email")
        AuthField(uiState.password, viewModel::updatePassword, "密码", "password", isPassword = true)
        Button(
            onClick = viewModel::login,
            enabled = !uiState.isLoading,
            modifier = Modifier.fillMaxWidth().testTag("login")
        ) {
            Text("登录")
        }
        // Navigation callbacks only; the typed values stay in the view model.
        TextButton(onClick = onNavigateToRegister, modifier = Modifier.testTag("to_register")) {
            Text("没有账号？立即注册")
        }
        TextButton(onClick = onNavigateToForgotPassword, modifier = Modifier.testTag("to_forgot")) {
            Text("忘记密码？")
        }
    }
}

/**
 * Scrollable column shared by the auth screens: title, progress while a request runs, the error
 * (error colour) or success message, then the screen's own content.
 */
@Composable
internal fun AuthForm(title: String, uiState: AuthUiState, content: @Composable ColumnScope.() -> Unit) {
    // The whole form scrolls, so the content stays reachable on small screens or with the keyboard
    // open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = title, style = MaterialTheme.typography.headlineMedium)
        // Shown only while isLoading is true, which request sets for each call.
        if (uiState.isLoading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Both messages would show if both were set; request clears both before each call, so
        // normally only one is visible.
        uiState.errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        uiState.successMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.primary) }
        // Content comes last, inside the same scrolling column as the header.
        content()
    }
}

/**
 * The tag names the field for UI tests. isPassword masks the text on screen only; the value is
 * passed on unchanged.
 */
@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}
