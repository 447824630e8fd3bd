/*
 * Preferences edit callback that writes a full SMTP configuration into preferences in one call.
 */
package com.lanvelia.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SmtpConfigEdit(
    private val host: String,
    private val port: Int,
    private val username: String,
    private val password: String,
    private val security: String
) : suspend (MutablePreferences) -> Unit {
    /**
     * All five keys are overwritten on every call, so changing one field still requires passing
     * the current values of the others; the security string is stored as given.
     */
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[LocalDataSource.SMTP_HOST_KEY] = host
        prefs[LocalDataSource.SMTP_PORT_KEY] = port
        prefs[LocalDataSource.SMTP_USERNAME_KEY] = username
        prefs[LocalDataSource.SMTP_PASSWORD_KEY] = password
        prefs[LocalDataSource.SMTP_SECURITY_KEY] = security
    }
}
