/*
 * Draws the top app bar from state the caller owns and passes in as MutableState values, so clicks
 * here write back to that state and the caller recomposes. The title slot shows either the title
 * text or a search field, depending on searchOpen. The navigation icon opens the drawer on the
 * list screen and returns to the list from any other screen. The action icons toggle search, start
 * a sync through the supplied callbacks, or route to account screens.
 */
package br.com.qualalia.email

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TopChrome(
    colors: AppChromeColors,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    screen: MutableState<Screen>,
    title: MutableState<String>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    accounts: MutableState<List<MailAccountUi>>,
    selectedAccountId: MutableState<String?>,
    syncCurrent: (Boolean, Boolean) -> Unit,
    // Runs the sync with its first option left at the default value.
    syncCurrentDefault: (allFolders: Boolean) -> Unit,
) {
    // Title, navigation and action content are all forced to white, and only the container colour
    // comes from colors.topBar.
    TopAppBar(
        title = {
            if (searchOpen.value) {
                // Typing only rewrites query; nothing in this bar runs a sync on each keystroke.
                TextField(query.value, { query.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Buscar e-mails") }, singleLine = true)
            } else {
                Text(
                    title.value,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = { if (screen.value == Screen.List) scope.launch { drawerState.open() } else screen.value = Screen.List }) {
                // The glyph follows the same test as the click handler, so ☰ opens the drawer on
                // List and ← appears wherever it returns to List.
                Text(if (screen.value == Screen.List) "☰" else "←", color = Color.White, fontSize = 24.sp)
            }
        },
        actions = {
            if (searchOpen.value) {
                // Closing search hides the field and empties query first, so reopening starts
                // blank, and then calls syncCurrentDefault(true).
                IconButton(onClick = { searchOpen.value = false; query.value = ""; syncCurrentDefault(true) }) { Text("×", color = Color.White, fontSize = 25.sp) }
                // In search mode, refresh goes through the default-option variant, while normal
                // mode calls syncCurrent(true, true).
                IconButton(onClick = { syncCurrentDefault(true) }) { Text("↻", color = Color.White, fontSize = 21.sp) }
            } else {
                IconButton(onClick = { searchOpen.value = true }) { Text("⌕", color = Color.White, fontSize = 22.sp) }
                IconButton(onClick = { syncCurrent(true, true) }) { Text("↻", color = Color.White, fontSize = 21.sp) }
                IconButton(onClick = {
                    if (accounts.value.isEmpty()) screen.value = Screen.AddAccount
                    else {
                        // Settings is reached with an account selected, falling back to the first
                        // one; first() cannot throw here because an empty list took the AddAccount
                        // branch.
                        if (selectedAccountId.value == null) selectedAccountId.value = accounts.value.first().id
                        screen.value = Screen.Settings
                    }
                }) { Text("⚙", color = Color.White, fontSize = 22.sp) }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.topBar, navigationIconContentColor = Color.White, titleContentColor = Color.White, actionIconContentColor = Color.White),
    )
}
