/*
 * Single activity that asks for the notification permission on a fresh launch, then hands a new
 * navigation controller to the Compose root, which draws the whole UI.
 */
package com.lanvelia.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.lanvelia.app.ui.LanveLiaAppRoot

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android 13 notifications need the runtime grant; the app goes on whatever the answer.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The null state check keeps a rotation or restore from asking again; request code 0
            // is never read, since this class does not override the result callback.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            val navController = rememberNavController()
            LanveLiaAppRoot(navController)
        }
    }
}
