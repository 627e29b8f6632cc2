package br.com.qualalia.email

import androidx.compose.material3.DrawerState

/**
 * close() suspends until the drawer's close animation ends.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
