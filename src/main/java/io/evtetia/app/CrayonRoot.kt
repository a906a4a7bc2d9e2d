/*
 * Hosts the whole app in one Scaffold: a bottom NavigationBar built from DESTINATIONS, with the
 * screen for the chosen route above it. The chosen route is a single saveable state value. Tapping
 * a bar item writes it, and the when block reads it to choose which screen composable to show. No
 * back stack is kept, so switching tabs replaces the screen outright, and the old screen's
 * remembered state is dropped when it leaves composition.
 */
package io.evtetia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import io.evtetia.app.ui.book.BookScreen
import io.evtetia.app.ui.characters.CharactersScreen
import io.evtetia.app.ui.funtab.FunScreen
import io.evtetia.app.ui.gallery.GalleryScreen
import io.evtetia.app.ui.settings.SettingsScreen
import io.evtetia.app.ui.studio.StudioScreen

/** Bottom-bar destinations in order: route, visible label, icon. */
private val DESTINATIONS = listOf(
    Triple(Routes.STUDIO, "Studio", Icons.Filled.Create),
    Triple(Routes.GALLERY, "Gallery", Icons.Filled.Favorite),
    Triple(Routes.CHARACTERS, "Heroes", Icons.Filled.Face),
    Triple(Routes.FUN, "Fun", Icons.Filled.Star),
    Triple(Routes.BOOK, "Book", Icons.Filled.Share),
    Triple(Routes.SETTINGS, "Settings", Icons.Filled.Settings),
)

/** The app's single Scaffold: the current destination above a bar reaching all of them. */
@Composable
fun CrayonRoot() {
    // rememberSaveable keeps the selected tab across recreation such as rotation, and Studio is
    // the tab shown on first launch.
    var route by rememberSaveable { mutableStateOf(Routes.STUDIO) }
    // Scaffold reports the bar's height through innerPadding, and the Box below applies it so no
    // screen is drawn under the bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each Triple is destructured in list order, so the bar's left-to-right order is
                // the order of DESTINATIONS. An item shows as selected only when its key equals
                // route.
                DESTINATIONS.forEach { (key, label, icon) ->
                    NavigationBarItem(
                        selected = route == key,
                        onClick = { route = key },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(Modifier.padding(innerPadding)) {
            // Only the branch for the current route is composed, so every other screen is absent
            // from composition until its tab is picked.
            when (route) {
                Routes.STUDIO -> StudioScreen()
                Routes.GALLERY -> GalleryScreen()
                Routes.CHARACTERS -> CharactersScreen()
                Routes.FUN -> FunScreen()
                Routes.BOOK -> BookScreen()
                Routes.SETTINGS -> SettingsScreen()
            }
        }
    }
}
