/*
 * Provides the connection-test sheet's retry and close button labels as RowScope composable
 * lambdas, for use as button content.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

internal object ConnTestSheetSlots {
   internal val retryLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.conntest_retry))
   }

   /**
    * Reads the sheet's own conntest_close string, not the close resource used by the call screen's
    * close label.
    */
   internal val closeLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.conntest_close))
   }
}
