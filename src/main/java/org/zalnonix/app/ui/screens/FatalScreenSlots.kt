/*
 * Holds the fatal screen's only button label, quit, as a RowScope composable lambda whose text
 * comes from a string resource at composition time.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

internal object FatalScreenSlots {
   internal val quitLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.quit))
   }
}
