/*
 * Launches MainActivity under Robolectric and checks what appears. It waits on tags and texts
 * because screens fill in after asynchronous loads. One test starts with no stored login and
 * expects the login screen and a notification permission request. The other signs in through
 * StubServer, moves through the tabs, saves a new grace period and reads it back on Home.
 */
package com.lanvelia.app

import android.Manifest
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvelia.app.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: LanveLiaApp and MainActivity, as the launcher opens them. */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    /**
     * The rule is empty because ActivityScenario, not the rule, starts the activity; the rule then
     * finds its composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<LanveLiaApp>()

    /**
     * Polls for up to 10 s and fails with a timeout if the tag never appears.
     */
    private fun showsTag(tag: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithTagCount(tag) > 0
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size

    private fun showsText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun withoutStoredLoginShowsLoginAndAsksForTheNotificationGrant() {
        // The login is cleared before launch, because the first screen depends on the stored
        // login.
        runBlocking { ApiClient(context).clearLoginState() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            showsTag("login")
            scenario.onActivity {
                assertArrayEquals(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    shadowOf(it).lastRequestedPermission?.requestedPermissions
                )
            }
        }
    }

    @Test fun withStoredLoginShowsHomeAndTheBottomBarMovesBetweenTabsAndHomeShowsSavedSettings() {
        // signIn stores the server address and a login first, so the launch lands on Home.
        StubServer.signIn(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            showsTag("checkin_button")
            rule.onNodeWithTag("tab_contacts").performClick()
            showsTag("add_contact")
            rule.onNodeWithTag("tab_settings").performClick()
            // Settings shows the address that signIn stored, so this waits until the settings have
            // loaded.
            showsText(StubServer.url)
            // Clearing leaves each field empty, then the typed digits must show exactly as typed,
            // with no leftover "0".
            for ((tag, typed) in listOf("grace_hours" to "12", "grace_minutes" to "30")) {
                rule.onNodeWithTag(tag).performTextClearance()
                rule.onNodeWithTag(tag).performTextInput(typed)
                rule.onNodeWithTag(tag).assert(hasText(typed))
            }
            rule.onNodeWithTag("save_settings").performClick()
            showsText("设置已保存到云端")
            rule.onNodeWithTag("tab_home").performClick()
            // Home reloads its stats each time it is shown, so the saved values come back from the
            // server.
            showsText("宽限期：12 小时 30 分钟")
        }
    }
}
