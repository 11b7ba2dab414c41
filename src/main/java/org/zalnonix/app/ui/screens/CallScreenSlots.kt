package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

/**
 * Each val is created once with the object. The RowScope receiver matches the content slot of
 * Material3 buttons.
 */
internal object CallScreenSlots {
   internal val `lambda$1354731415`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.reject))
   }

   internal val `lambda$-862266162`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.accept))
   }

   internal val `lambda$-42224293`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.hang_up))
   }

   /**
    * Only draws text. Any click handling belongs to the caller.
    */
   internal val `lambda$-196162276`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.close))
   }
}
