/*
 * Keeps the call screen's four button labels as shared RowScope composable lambdas. Each one
 * resolves its string resource when composed, so the text follows the current locale.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

internal object CallScreenSlots {
   /**
    * Because these lambdas live in an object, each one is a single instance that is reused across
    * every call site and recomposition.
    */
   internal val rejectLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.reject))
   }

   internal val acceptLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.accept))
   }

   internal val hangUpLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.hang_up))
   }

   internal val closeLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.close))
   }
}
