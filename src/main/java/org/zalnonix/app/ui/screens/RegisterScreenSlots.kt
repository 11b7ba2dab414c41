/*
 * Holds the register screen's labels as composable lambdas, each showing one string resource in
 * Text; as object vals, each is built once and reused across recompositions.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

/** Shared composable lambdas used by the register screen. */
internal object RegisterScreenSlots {

    val usernameRetryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.username_retry))
    }

    /**
     * Unlike its neighbours, this has no RowScope receiver, so it fits plain composable slots such
     * as a text field label.
     */
    val entropyPadLabel: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.entropy_pad))
    }

    val continueLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.continue_))
    }

    val backLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.back))
    }
}
