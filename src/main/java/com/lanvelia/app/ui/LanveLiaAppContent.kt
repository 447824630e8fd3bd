/*
 * Builds the app's navigation shell with Jetpack Compose. LanveLiaAppRoot creates one ApiClient
 * and waits for its isLoggedIn flow to emit. It then passes the login state, controller, client
 * and application context to a remembered LanveLiaAppContent, whose invoke lays out the NavHost
 * inside the Scaffold's padding. Each destination's content comes from a top-level factory that
 * returns a composable lambda and wires screen callbacks to navigation. Sign-in and sign-out flows
 * end in toHome or toLogin, which clear the whole back stack.
 */
package com.lanvelia.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.ui.screens.about.AboutScreen
import com.lanvelia.app.ui.screens.auth.AuthViewModel
import com.lanvelia.app.ui.screens.auth.ForgotPasswordScreen
import com.lanvelia.app.ui.screens.auth.LoginScreen
import com.lanvelia.app.ui.screens.auth.RegisterScreen
import com.lanvelia.app.ui.screens.contacts.ContactsScreen
import com.lanvelia.app.ui.screens.contacts.ContactsViewModel
import com.lanvelia.app.ui.screens.home.HomeScreen
import com.lanvelia.app.ui.screens.home.HomeViewModel
import com.lanvelia.app.ui.screens.settings.SettingsScreen
import com.lanvelia.app.ui.screens.settings.SettingsViewModel

/**
 * Holds the dependencies the navigation graph needs, so the root can remember one instance and
 * still see login changes through the shared State rather than a captured Boolean.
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
        // Reading the State inside this composable means invoke recomposes when the login value
        // changes, so the start destination is chosen from the current value.
        val loggedIn = isLoggedIn.value
        // These factories only build lambdas; the screens and their view models are created when
        // NavHost composes the matching destination.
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
            // Settings is built inline because its callbacks need both view models, and these can
            // only be obtained inside the destination's composable scope.
            composable(Screen.Settings.route) {
                // Inside a NavHost destination, viewModel is scoped to that back stack entry, so
                // this AuthViewModel is a separate instance from the one the Login screen uses.
                val authViewModel: AuthViewModel =
                    viewModel(factory = AuthViewModel.Factory(apiClient))
                val settingsViewModel: SettingsViewModel =
                    viewModel(factory = SettingsViewModel.Factory(context))
                // Logout needs only the auth model, while account deletion also goes through settings.
                SettingsScreen(
                    viewModel = settingsViewModel,
                    onLogout = logoutCallback(authViewModel, navController),
                    onDeleteAccount = deleteAccountCallback(
                        settingsViewModel,
                        authViewModel,
                        navController
                    ),
                    onAbout = { navController.navigate(Screen.About.route) },
                )
            }
            // About is reached only from Settings and is not a tab, so the bottom bar hides while
            // it is shown.
            composable(
                route = Screen.About.route,
                content = aboutContent(),
            )
        }
    }
}

/**
 * The app's root, shown by MainActivity: waits for the stored login state, then renders the
 * navigation graph in a Scaffold, with a bottom bar between Home, Contacts and Settings once signed in.
 */
@Composable
fun LanveLiaAppRoot(navController: NavHostController) {
    // The application context is used because it goes into ApiClient and view model factories that
    // can outlive the activity.
    val context = LocalContext.current.applicationContext
    // remember keeps a single ApiClient across recompositions, so the isLoggedIn flow below is
    // collected from the same instance each time.
    val apiClient = remember { ApiClient(context) }
    // The null initial value marks "not read yet", which is kept apart from a stored false.
    val storedLogin: Boolean? by apiClient.isLoggedIn.collectAsState(initial = null)
    // While the stored value is still null, the root returns early and draws nothing. This keeps
    // the NavHost from starting on the wrong screen. rememberUpdatedState then keeps one State
    // object whose value is refreshed on each recomposition.
    val isLoggedIn = rememberUpdatedState(storedLogin ?: return)
    // Created once. It reads login changes through the State passed in, so it never needs to be
    // rebuilt.
    val content = remember { LanveLiaAppContent(navController, isLoggedIn, apiClient, context) }
    // This is null until the graph has an entry; a null route matches no tab, so the bar stays
    // hidden.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    // Each tab pairs a destination with its label and icon. Selection and the test tag are both
    // derived from the destination's route.
    val tabs = listOf(
        Triple(Screen.Home, "首页", Icons.Default.Home),
        Triple(Screen.Contacts, "联系人", Icons.Default.Person),
        Triple(Screen.Settings, "设置", Icons.Default.Settings),
    )
    MaterialTheme {
        Scaffold(
            bottomBar = {
                if (isLoggedIn.value && tabs.any { it.first.route == route }) {
                    // The bar appears only when the user is signed in and the current route is one
                    // of the three tabs. Login, Register, ForgotPassword and About therefore show
                    // no bar.
                    NavigationBar {
                        tabs.forEach { (screen, label, icon) ->
                            NavigationBarItem(
                                selected = route == screen.route,
                                onClick = {
                                    navController.navigate(screen.route) {
                                        // Pops everything above Home without removing it. For
                                        // example, the stack Home, Contacts becomes Home, Settings
                                        // after tapping Settings, so back always returns to Home.
                                        popUpTo(Screen.Home.route)
                                        // Tapping the tab that is already on top reuses that entry
                                        // instead of pushing a duplicate.
                                        launchSingleTop = true
                                    }
                                },
                                icon = { Icon(icon, contentDescription = null) },
                                label = { Text(label) },
                                modifier = Modifier.testTag("tab_${screen.route}"),
                            )
                        }
                    }
                }
            },
        ) { innerPadding -> content(innerPadding) }
    }
}

/** Leaves the signed-in part: Login becomes the only screen on the back stack. */
private fun NavHostController.toLogin() = navigate(Screen.Login.route) { popUpTo(graph.id) { inclusive = true } }

/**
 * After sign-in, Home becomes the only entry, so back cannot return to Login or Register.
 */
private fun NavHostController.toHome() = navigate(Screen.Home.route) { popUpTo(graph.id) { inclusive = true } }

/**
 * A successful login clears the stack via toHome. Register and ForgotPassword are pushed on top of
 * Login, so their back actions return here.
 */
fun loginContent(
    apiClient: ApiClient,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LoginScreen(
        viewModel = viewModel(factory = AuthViewModel.Factory(apiClient)),
        onLoginSuccess = { navController.toHome() },
        onNavigateToRegister = { navController.navigate(Screen.Register.route) },
        onNavigateToForgotPassword = { navController.navigate(Screen.ForgotPassword.route) },
    )
}

/**
 * Registration success goes straight to Home with the stack cleared. Back pops to the Login entry
 * below.
 */
fun registerContent(
    apiClient: ApiClient,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    RegisterScreen(
        viewModel = viewModel(factory = AuthViewModel.Factory(apiClient)),
        onRegisterSuccess = { navController.toHome() },
        onNavigateBack = { navController.popBackStack() },
    )
}

/**
 * Both a completed reset and back pop this entry, which returns to Login so the user can sign in.
 */
fun forgotPasswordContent(
    apiClient: ApiClient,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ForgotPasswordScreen(
        viewModel = viewModel(factory = AuthViewModel.Factory(apiClient)),
        onResetSuccess = { navController.popBackStack() },
        onNavigateBack = { navController.popBackStack() },
    )
}

/**
 * The Home view model is built from the application context and lives as long as the Home back
 * stack entry.
 */
fun homeContent(context: Context): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HomeScreen(viewModel = viewModel(factory = HomeViewModel.Factory(context)))
}

/**
 * The Contacts view model is scoped to its own entry, so it survives tab switches only while that
 * entry stays on the stack.
 */
fun contactsContent(context: Context): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ContactsScreen(viewModel = viewModel(factory = ContactsViewModel.Factory(context)))
}

/**
 * About needs no view model or callbacks; leaving it relies on the system back action.
 */
fun aboutContent(): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AboutScreen()
}

/** Log out: the auth model clears the stored login, then Login opens with the back stack cleared. */
fun logoutCallback(authVM: AuthViewModel, navController: NavHostController): () -> Unit = {
    authVM.logout()
    navController.toLogin()
}

/** Account deletion: once the server has deleted it, the auth model logs out and Login opens. */
fun deleteAccountCallback(
    settingsVM: SettingsViewModel,
    authVM: AuthViewModel,
    navController: NavHostController,
): () -> Unit = {
    settingsVM.deleteAccount(onSuccess = {
        authVM.logout()
        navController.toLogin()
    })
}
