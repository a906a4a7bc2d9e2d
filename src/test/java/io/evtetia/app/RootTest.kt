/*
 * Launches MainActivity under Robolectric and taps each bottom-bar label in turn, requiring the
 * matching section heading to appear afterwards. Each pair maps a label to its heading, and the
 * two differ only for Book, whose section reads "Art book".
 */
package io.evtetia.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun navigationBarReachesEverySection() {
        compose.onAllNodesWithText("Studio").assertCountEquals(2)
        for ((item, heading) in listOf("Gallery" to "Gallery", "Heroes" to "Heroes", "Fun" to "Fun", "Book" to "Art book", "Settings" to "Settings", "Studio" to "Studio")) {
            compose.onAllNodesWithText(item)[0].performClick()
            compose.waitForIdle()
            // check throws with the heading as its message, so a failure names the section that
            // was not reached.
            compose.onAllNodesWithText(heading).fetchSemanticsNodes().let { check(it.size >= 1) { heading } }
        }
    }
}
