/*
 * Stores text-only composable lambdas in an object, so every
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
   * As an object property, this lambda is created once, and every use gets that same
   * instance. It has to run inside a composition, because stringResource reads from the
   * current composition.
   */
  internal val addressLabel: @Composable () -> Unit = { Text(stringResource(R.string.server_address)) }

  internal val addressPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.server_address_placeholder))
  }

  /**
   * The body never uses the RowScope receiver, which is there only so the type matches row content
   * slots.
   */
  internal val connTestLabel: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.conntest_open))
  }

  internal val connectLabel: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.server_connect))
  }

  internal val backLabel: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.back))
  }

  internal val confirmLabel: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.servertrust_confirm))
  }

  internal val cancelLabel: @Composable (RowScope.() -> Unit) = { ->
    Text(stringResource(R.string.cancel))
  }

  internal val trustTitle: @Composable () -> Unit = { Text(stringResource(R.string.servertrust_title)) }
}
