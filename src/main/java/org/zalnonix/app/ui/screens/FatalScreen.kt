/*
 * Shows a fixed cannot-start title, the given error message and a full-width quit button whose
 * label comes from FatalScreenSlots; clicking the button just calls onQuit.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import org.zalnonix.app.R

@Composable
fun FatalScreen(message: String, onQuit: () -> Unit) {
    PageColumn {
        Title(stringResource(R.string.cannot_start))
        ErrorText("fatal.error", message)
        // The fatal.quit test tag lets UI tests find this button.
        Button(
            onClick = onQuit,
            modifier = Modifier.fillMaxWidth().testTag("fatal.quit"),
            content = FatalScreenSlots.quitLabel,
        )
    }
}
