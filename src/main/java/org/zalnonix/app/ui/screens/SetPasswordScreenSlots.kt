/*
 * Keeps two shared RowScope composable lambdas, each drawing one Text from a string resource, and
 * the getters return them unchanged so every caller gets the same instance.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

// Compose lambda objects for static Composable parameters
public object SetPasswordScreenSlots {
  private val `lambda$1316577659`: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.finish))
  }

  private val `lambda$111832456`: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.back))
  }

  /**
   * Run the returned lambda only inside a composition, because stringResource needs one.
   */
  public fun `getLambda$1316577659$app_release`(): @Composable (RowScope.() -> Unit) = `lambda$1316577659`

  public fun `getLambda$111832456$app_release`(): @Composable (RowScope.() -> Unit) = `lambda$111832456`
}
