/*
 * Connects billing through the application's shared graph, then renders CrayonRoot inside
 * CrayonTheme as the activity's content.
 */
package io.evtetia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import io.evtetia.core.ui.CrayonTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every activity creation, recreation included.
        AppGraph.from(this).billing.connect()

        setContent {
            CrayonTheme {
                CrayonRoot()
            }
        }
    }
}
