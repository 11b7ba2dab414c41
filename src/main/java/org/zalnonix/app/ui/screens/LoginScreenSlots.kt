/*
 * Provides the login screen's continue and back button labels as RowScope composable lambdas, used
 * as button content.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

internal object LoginScreenSlots {
   internal val continueLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.continue_))
   }

   /**
    * Shares R.string.back with the devices screen, so editing that resource changes both labels.
    */
   internal val backLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.back))
   }
}
