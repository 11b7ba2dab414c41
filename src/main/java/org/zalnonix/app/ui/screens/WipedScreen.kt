/*
 * Shows the notice for the wiped state and offers one way out: the button calls onRelogin, the
 * screen's only input, so it reads and holds no state.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

/**
 * Wiped-state screen: a title, a notice and a "Re-login" button.
 */
@Composable
fun WipedScreen(onRelogin: () -> Unit) {
    PageColumn {
        Title(stringResource(R.string.wiped_title))
        Text(stringResource(R.string.wiped_body), modifier = Modifier.testTag("wiped.notice"))
        // No enabled argument is passed, so unlike the welcome buttons this one stays clickable at
        // all times.
        Button(
            onClick = onRelogin,
            modifier = Modifier.fillMaxWidth().testTag("wiped.relogin"),
            content = WipedScreenSlots.loginAgainLabel,
        )
    }
}
