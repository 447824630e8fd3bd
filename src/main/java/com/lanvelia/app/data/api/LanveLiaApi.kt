/*
 * Declares the backend endpoints for Retrofit. Each function is a suspend call that returns a
 * retrofit2 Response, so an HTTP error status comes back as a value, and the caller checks
 * isSuccessful, body() or errorBody(); network failures still throw. Per-user reads put user_id in
 * the path, while the grace period, daily reminder and preset message writes carry it in the Gson
 * body. Every path starts with a slash, so Retrofit resolves it from the host root and drops any
 * path on the base URL.
 */
package com.lanvelia.app.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface LanveLiaApi {

    /**
     * Returns only the generic ApiResponse; a user id arrives through login or verifyCode, whose
     * LoginResponse carries user_id.
     */
    @POST("/api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<ApiResponse>

    @POST("/api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Answers with the generic ApiResponse, while checkInSync below returns its own
     * CheckInSyncResponse.
     */
    @POST("/api/checkin")
    suspend fun checkIn(@Body request: CheckInRequest): Response<ApiResponse>

    // ── Check-In Sync ──────────────────────────────────────────────────────

    @POST("/api/checkin/sync")
    suspend fun checkInSync(@Body request: CheckInSyncRequest): Response<CheckInSyncResponse>

    /**
     * Contacts are created from a body, listed by user_id and deleted by contact_id, so the two
     * path ids are different keys.
     */
    @POST("/api/contacts")
    suspend fun createContact(@Body request: ContactCreateRequest): Response<ApiResponse>

    @GET("/api/contacts/{user_id}")
    suspend fun getContacts(@Path("user_id") userId: Int): Response<ContactsResponse>

    @DELETE("/api/contacts/{contact_id}")
    suspend fun deleteContact(@Path("contact_id") contactId: Int): Response<ApiResponse>

    // ── Grace Period ───────────────────────────────────────────────────────

    @GET("/api/grace-period/{user_id}")
    suspend fun getGracePeriod(@Path("user_id") userId: Int): Response<GracePeriodResponse>

    /**
     * The reply is only ApiResponse; the saved hours and minutes are read back through
     * getGracePeriod or getUserStats.
     */
    @POST("/api/grace-period")
    suspend fun updateGracePeriod(@Body request: GracePeriodRequest): Response<ApiResponse>

    // ── Daily Reminder ─────────────────────────────────────────────────────

    @GET("/api/daily-reminder/{user_id}")
    suspend fun getDailyReminder(@Path("user_id") userId: Int): Response<DailyReminderResponse>

    /**
     * Unlike the other setting writes, this call answers with DailyReminderResponse, which carries
     * the daily_reminder flag.
     */
    @POST("/api/daily-reminder")
    suspend fun updateDailyReminder(@Body request: DailyReminderRequest): Response<DailyReminderResponse>

    // ── Preset Message ─────────────────────────────────────────────────────

    @GET("/api/preset-message/{user_id}")
    suspend fun getPresetMessage(@Path("user_id") userId: Int): Response<PresetMessageResponse>

    /**
     * The reply is only ApiResponse; the text is read back through getPresetMessage or the
     * preset_message field of getUserStats.
     */
    @POST("/api/preset-message")
    suspend fun updatePresetMessage(@Body request: PresetMessageRequest): Response<ApiResponse>

    // ── Account ─────────────────────────────────────────────────────────────

    @DELETE("/api/account/{user_id}")
    suspend fun deleteAccount(@Path("user_id") userId: Int): Response<ApiResponse>

    // ── Check-In History ───────────────────────────────────────────────────

    @GET("/api/checkin/{user_id}")
    suspend fun getCheckIns(@Path("user_id") userId: Int): Response<CheckInsResponse>

    // ── Check-In Count ─────────────────────────────────────────────────────

    @GET("/api/checkin/{user_id}/count")
    suspend fun getCheckInCount(@Path("user_id") userId: Int): Response<CheckInCountResponse>

    // ── User Stats ─────────────────────────────────────────────────────────

    @GET("/api/user/stats/{user_id}")
    suspend fun getUserStats(@Path("user_id") userId: Int): Response<UserStatsResponse>

    // ── Forgot Password ────────────────────────────────────────────────────

    @POST("/api/auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<ForgotPasswordResponse>

    // ── Reset Password ─────────────────────────────────────────────────────

    @POST("/api/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ApiResponse>

    // ── Verify Code ─────────────────────────────────────────────────────────

    @POST("/api/auth/verify")
    suspend fun verifyCode(@Body request: VerifyCodeRequest): Response<LoginResponse>
}
