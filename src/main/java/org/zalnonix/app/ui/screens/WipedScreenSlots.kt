/*
 * Provides one reusable RowScope lambda that renders the localized log-in-again text as a button's
 * content.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zalnonix.app.R

internal object WipedScreenSlots {
    val loginAgainLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.login_again))
    }
}
