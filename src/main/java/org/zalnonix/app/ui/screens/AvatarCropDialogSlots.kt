/*
 * Supplies the avatar crop dialog's button labels as composable RowScope lambdas, the shape
 * Material3 buttons accept for their content.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

internal object AvatarCropDialogSlots {
   // Label of the cancel TextButton, drawn in white
   internal val cancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.cancel), color = Color.White)
   }

   /**
    * No color is set here, so Text falls back to the content color that the enclosing button
    * provides.
    */
   internal val confirmLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.avatar_crop_confirm))
   }
}
