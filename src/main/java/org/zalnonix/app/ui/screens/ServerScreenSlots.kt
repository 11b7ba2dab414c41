/*
 * Stores text-only composable lambdas in an object and returns them through getters, so every
 * caller shares one instance instead of creating a new lambda on each composition. Each lambda
 * draws a single Text and looks up its string with stringResource only when it runs, so the text
 * follows the resources current at that time. Lambdas with a RowScope receiver match row-style
 * content slots such as Material3 button content, while the others match plain composable slots.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

// Compose lambda objects for static Composable parameters
public object ServerScreenSlots {
  /**
   * As an object property, this lambda is created once, and its getter always returns that same
   * instance.
   */
  private val `lambda$432730390`: @Composable () -> Unit = { Text(stringResource(R.string.server_address)) }

  private val `lambda$442500951`: @Composable () -> Unit = {
    Text(stringResource(R.string.server_address_placeholder))
  }

  /**
   * The body never uses the RowScope receiver, which is there only so the type matches row content
   * slots.
   */
  private val `lambda$1862993212`: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.conntest_open))
  }

  private val `lambda$1036980992`: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.server_connect))
  }

  private val `lambda$529732286`: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.back))
  }

  private val `_lambda$_143412792`: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.servertrust_confirm))
  }

  private val `lambda$2101145606`: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.cancel))
  }

  private val `_lambda$_1213354207`: @Composable () -> Unit = { Text(stringResource(R.string.servertrust_title)) }

  /**
   * The returned lambda has to run inside a composition, because stringResource reads from the
   * current composition.
   */
  public fun `getLambda$432730390$app_release`(): @Composable () -> Unit = `lambda$432730390`

  public fun `getLambda$442500951$app_release`(): @Composable () -> Unit = `lambda$442500951`

  public fun `getLambda$1862993212$app_release`(): @Composable (RowScope.() -> Unit) = `lambda$1862993212`

  public fun `getLambda$1036980992$app_release`(): @Composable (RowScope.() -> Unit) = `lambda$1036980992`

  public fun `getLambda$529732286$app_release`(): @Composable (RowScope.() -> Unit) = `lambda$529732286`

  public fun `getLambda$_143412792$app_release`(): @Composable (RowScope.() -> Unit) = `_lambda$_143412792`

  public fun `getLambda$2101145606$app_release`(): @Composable (RowScope.() -> Unit) = `lambda$2101145606`

  public fun `getLambda$_1213354207$app_release`(): @Composable () -> Unit = `_lambda$_1213354207`
}
