package com.lanvelia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvelia.app.data.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: LanveLiaApp and MainActivity, as the launcher opens them. */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<LanveLiaApp>()

    private fun showsTag(tag: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithTagCount(tag) > 0
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagCount(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().size

    @Test fun withoutStoredLoginShowsLogin() {
        runBlocking { ApiClient(context).clearLoginState() }
        ActivityScenario.launch(MainActivity::class.java).use {
            showsTag("login")
        }
    }

    @Test fun withStoredLoginShowsHomeAndTheBottomBarMovesBetweenTabs() {
        StubServer.signIn(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            showsTag("checkin_button")
            rule.onNodeWithTag("tab_contacts").performClick()
            showsTag("add_contact")
            rule.onNodeWithTag("tab_settings").performClick()
            showsTag("save_settings")
            rule.onNodeWithTag("tab_home").performClick()
            showsTag("checkin_button")
        }
    }
}
