/*
 * Sealed set of navigation destinations; each object carries the route string that identifies its
 * screen.
 */
package com.lanvelia.app.ui

/**
 * Navigation routes of the app's screens.
 */
sealed class Screen(val route: String) {
    data object Login : Screen("login")
    data object Register : Screen("register")
    data object ForgotPassword : Screen("forgot_password")
    data object Home : Screen("home")
    data object Contacts : Screen("contacts")
    data object Settings : Screen("settings")
    data object About : Screen("about")
}
