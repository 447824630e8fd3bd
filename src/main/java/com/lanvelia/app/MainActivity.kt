package com.lanvelia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.lanvelia.app.ui.LanveLiaAppRoot

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // rememberNavController keeps one controller across recompositions instead of creating
            // a new one each redraw.
            val navController = rememberNavController()
            LanveLiaAppRoot(navController)
        }
    }
}
