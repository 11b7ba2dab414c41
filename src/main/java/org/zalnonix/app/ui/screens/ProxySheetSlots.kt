/*
 * Holds the proxy sheet's field and button labels as composable lambdas, each showing one string
 * resource in Text; as object vals, each is created once and the same instance is passed on every
 * recomposition.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zalnonix.app.R

/** Shared composable lambdas used by the proxy sheet. */
internal object ProxySheetSlots {

    val hostLabel: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.proxy_host))
    }

    val portLabel: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.proxy_port))
    }

    /**
     * The RowScope receiver lets this and the next two fit row-content slots such as Material3
     * Button content.
     */
    val clearPasswordLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.proxy_clear_password))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.cancel))
    }

    val saveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.proxy_save))
    }
}
