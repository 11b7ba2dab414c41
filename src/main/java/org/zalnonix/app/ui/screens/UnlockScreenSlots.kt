/*
 * Holds composable lambdas that render localized text for unlock-screen buttons and a
 * reset-account title. Each lambda is created once with the object and shared by every caller.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zalnonix.app.R

internal object UnlockScreenSlots {
    val unlockLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unlock))
    }

    /**
     * Unlike the other labels, this one is drawn in the theme's error color.
     */
    val resetAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reset_account), color = MaterialTheme.colorScheme.error)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val resetAccountTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.reset_account_title))
    }
}
