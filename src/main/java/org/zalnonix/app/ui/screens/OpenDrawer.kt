/*
 * Suspends while the given Material drawer state animates open.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) = drawerState.open()
