/*
 * Suspends until the given navigation drawer finishes closing.
 */
package br.com.qualalia.email

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
