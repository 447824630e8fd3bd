/*
 * Immutable snapshot of the sign-in screens: server address, typed form fields, progress and
 * result flags, optional messages and user id.
 */
package com.lanvelia.app.ui.screens.auth

/**
 * All fields have defaults, so AuthUiState() starts with empty fields, every flag false, no
 * messages and userId -1.
 */
data class AuthUiState(
    // 服务器
    val serverUrl: String = "http://localhost:8000",

    // 登录注册
    val email: String = "",
    val password: String = "",
    val verificationCode: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",

    // 状态
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val isRegistered: Boolean = false,
    val isCodeSent: Boolean = false,
    val isResetCodeSent: Boolean = false,

    // 消息
    val errorMessage: String? = null,
    val successMessage: String? = null,

    // 当前用户
    val userId: Int = -1
)
