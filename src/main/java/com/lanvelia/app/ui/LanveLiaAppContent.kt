package com.lanvelia.app.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.ui.screens.auth.AuthViewModel
import com.lanvelia.app.ui.screens.settings.SettingsScreen
import com.lanvelia.app.ui.screens.settings.SettingsViewModel

/**
 * Holds what the navigation graph needs, so invoke can render the app's screens under the
 * scaffold's inner padding.
 */
private class LanveLiaAppContent(
    private val navController: NavHostController,
    private val isLoggedIn: State<Boolean>,
    private val apiClient: ApiClient,
    private val context: Context,
) {

    @Composable
    operator fun invoke(
        innerPadding: PaddingValues,
    ) {
        // Reading the State here makes this recompose when the login flag changes.
        val loggedIn = isLoggedIn.value
        val loginContent = loginContent(apiClient, navController)
        val registerContent = registerContent(apiClient, navController)
        val forgotPasswordContent = forgotPasswordContent(apiClient, navController)
        val homeContent = homeContent(context)
        val contactsContent = contactsContent(context)
        // Signed-in users start on Home, everyone else on Login.
        NavHost(
            navController = navController,
            startDestination = if (loggedIn) Screen.Home.route else Screen.Login.route,
            modifier = Modifier.padding(paddingValues = innerPadding),
        ) {
            composable(
                route = Screen.Login.route,
                content = loginContent,
            )
            composable(
                route = Screen.Register.route,
                content = registerContent,
            )
            composable(
                route = Screen.ForgotPassword.route,
                content = forgotPasswordContent,
            )
            composable(
                route = Screen.Home.route,
                content = homeContent,
            )
            composable(
                route = Screen.Contacts.route,
                content = contactsContent,
            )
            composable(Screen.Settings.route) {
                // Inside a destination, viewModel() is scoped to that back stack entry, so both
                // instances live while Settings is on the stack, and each factory runs only when
                // its instance is first created.
                val lambdaAuthVM: AuthViewModel =
                    viewModel(factory = AuthViewModel.Factory(apiClient))
                val lambdaSettingsVM: SettingsViewModel =
                    viewModel(factory = SettingsViewModel.Factory(context))
                // Logout needs only the auth model, while the emergency call also reads settings.
                SettingsScreen(
                    viewModel = lambdaSettingsVM,
                    onLogout = settingsCallback1(lambdaAuthVM, navController),
                    onCallEmergency = settingsCallback2(
                        lambdaSettingsVM,
                        lambdaAuthVM,
                        navController
                    ),
                )
            }
            composable(
                route = Screen.About.route,
                content = aboutContent(),
            )
        }
    }
}
