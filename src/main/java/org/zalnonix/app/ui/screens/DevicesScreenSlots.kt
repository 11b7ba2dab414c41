/*
 * Provides the devices screen's back and remove button labels as RowScope composable lambdas for
 * button content slots.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

internal object DevicesScreenSlots {
   /**
    * Uses the same back string resource as the login screen's back label.
    */
   internal val backLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.back))
   }

   internal val removeLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.remove))
   }
}
