/*
 * Static about page: a centred, padded column that shows the app name from string resources above
 * a fixed description. It holds no state and offers no actions.
 */
package com.lanvelia.app.ui.screens.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanvelia.app.R

/**
 * Shows the app name and one line on what the app does.
 */
@Composable
fun AboutScreen() {
    // Fills the screen, centres both texts horizontally and puts 12dp between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // Unlike the title, this text is a literal in code rather than a string resource, so
        // changing it means editing this call.
        Text(
            text = "每天签到一次报平安；如果超过宽限期仍未签到，服务器会通知你的紧急联系人。",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
