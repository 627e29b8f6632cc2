/*
 * Suspends until the given drawer state finishes opening the drawer.
 */
package br.com.qualalia.email

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
