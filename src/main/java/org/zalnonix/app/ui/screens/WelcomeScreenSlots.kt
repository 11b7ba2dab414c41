/*
 * Provides two reusable lambdas showing localized create-account and log-in-existing text; their
 * RowScope receiver lets a Button take them directly as content.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zalnonix.app.R

internal object WelcomeScreenSlots {
    val createAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_account))
    }

    val loginExistingLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.login_existing))
    }
}
