/*
 * The single activity, whose onCreate gives the whole screen to the WaiterApp Compose content.
 */
package com.eltator.waiter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WaiterApp() }
    }
}
