/*
 * Keeps a shared close-button label and a no-op composable for slots that need content but should
 * show nothing.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zalnonix.app.R

internal object WidgetSlots {
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }

    // 空内容
    val emptyContent: @Composable () -> Unit = {}
}
