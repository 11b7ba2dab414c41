/*
 * Lets the user type a server address, test connectivity to it, and start a probe of it, then
 * confirm or reject the server's identity in a dialog. The typed address stays in local composable
 * state and reaches the view model only through testConnectivity or probeServer. Everything else
 * is driven by AppUiState. A non-null probe shows the trust dialog, whose buttons call
 * confirmServer or cancelProbe. A non-null connTest shows the result sheet, and the busy flag
 * gates the connect button and the spinner. Only the proxy sheet's visibility is local.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.ProbeUi

private const val DEBUG_SERVER_ADDRESS = "127.0.0.1:59493"
/**
 * The initial field value when nothing is committed.
 */
private const val RELEASE_SERVER_ADDRESS = "server.example:8443"

/** Manual server address entry with proxy settings. */
@Composable
fun ServerScreen(state: AppUiState, vm: AppViewModel) {
    // The committed server address wins; otherwise the release server is suggested.
    var address by remember { mutableStateOf(state.server.address.ifEmpty { RELEASE_SERVER_ADDRESS }) }
    // Like address, this flag uses remember, so its initial value is computed only on first
    // composition. A later change to state.server.address does not overwrite what the user has
    // typed. Neither value is kept across a configuration change, because remember is not
    // rememberSaveable.
    var showProxySheet by remember { mutableStateOf(false) }
    PageColumn {
        Title(stringResource(R.string.server_choose))
        Text(stringResource(R.string.server_hint))

        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            modifier = Modifier.fillMaxWidth().testTag("server.address"),
            singleLine = true,
            label = ServerScreenSlots.addressLabel,
            placeholder = ServerScreenSlots.addressPlaceholder,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                autoCorrectEnabled = false,
            ),
        )

        TextButton(
            onClick = { showProxySheet = true },
            modifier = Modifier.testTag("server.proxy"),
        ) {
            // Shows a host and port summary when a proxy is enabled, otherwise a generic
            // proxy-settings label.
            Text(proxyLabel(state))
        }

        // Manual connectivity test against the entered address.
        TextButton(
            onClick = { vm.testConnectivity(address, fromServerPage = true) },
            modifier = Modifier.testTag("server.test"),
            content = ServerScreenSlots.connTestLabel,
        )

        ErrorText("server.error", state.serverError)

        // Only this button is gated on busy, so a second probe cannot start while one is running.
        // The connectivity test button above stays enabled.
        Button(
            onClick = { vm.probeServer(address) },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth().testTag("server.connect"),
            content = ServerScreenSlots.connectLabel,
        )
        // Driven by the same busy flag as the connect button's enabled state, so the spinner
        // appears exactly while connecting is blocked.
        if (state.busy) CircularProgressIndicator()

        // Navigates away without passing the typed address, so unsubmitted edits are not handed to
        // the view model by this screen.
        OutlinedButton(
            onClick = vm::goWelcome,
            modifier = Modifier.fillMaxWidth().testTag("server.back"),
            content = ServerScreenSlots.backLabel,
        )
    }

    // Trust confirmation dialog, shown while a probe result awaits a decision.
    state.probe?.let { ui ->
        ServerTrustDialog(ui, onConfirm = vm::confirmServer, onCancel = vm::cancelProbe)
    }

    if (showProxySheet) {
        // The sheet clears only the local flag on dismiss, and proxy changes reach this screen
        // through state. proxyLabel then re-reads them on the next recomposition.
        ProxySheet(state, vm, onDismiss = { showProxySheet = false })
    }

    // Connectivity test results.
    state.connTest?.let { ui ->
        ConnTestSheet(ui, vm)
    }
}

/**
 * Composable because stringResource needs a composition. For example, an enabled proxy with host
 * "h" and port 8080 formats proxy_summary with those two values. A disabled proxy ignores host and
 * port entirely.
 */
@Composable
fun proxyLabel(state: AppUiState): String {
    val p = state.server.proxy
    return if (p.enabled) stringResource(R.string.proxy_summary, p.host, p.port)
    else stringResource(R.string.proxy_settings)
}

/** Modal trust confirmation showing the server's identity material. */
@Composable
private fun ServerTrustDialog(ui: ProbeUi, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Dismissing by back press or an outside tap is routed to onCancel, so closing the dialog is
    // treated as rejection, never as confirmation.
    AlertDialog(
        onDismissRequest = onCancel,
        modifier = Modifier.testTag("servertrust.dialog"),
        title = ServerScreenSlots.trustTitle,
        text = {
            // Identity material is selectable so it can be copied; monospace eases
            // character-by-character comparison of the fingerprint.
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(ui.address, modifier = Modifier.testTag("servertrust.url"))
                    Text(stringResource(R.string.server_id), style = MaterialTheme.typography.labelMedium)
                    Text(ui.serverId, modifier = Modifier.testTag("servertrust.serverId"))
                    Text(stringResource(R.string.cert_fingerprint), style = MaterialTheme.typography.labelMedium)
                    Text(
                        ui.fingerprint,
                        modifier = Modifier.testTag("servertrust.fingerprint"),
                        fontFamily = FontFamily.Monospace,
                    )
                    // The single caTrusted flag selects both wording and color. True gives the
                    // trusted string in the primary color, and false gives the untrusted string in
                    // the error color, so the two can never disagree.
                    Text(
                        stringResource(if (ui.caTrusted) R.string.servertrust_trusted else R.string.servertrust_untrusted),
                        modifier = Modifier.testTag("servertrust.caTrusted"),
                        color = if (ui.caTrusted) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                    )
                    // Static note rendered below the identity fields, independent of caTrusted.
                    Text(stringResource(R.string.servertrust_pin_note), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.testTag("servertrust.confirm"),
                content = ServerScreenSlots.confirmLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.testTag("servertrust.cancel"),
                content = ServerScreenSlots.cancelLabel,
            )
        },
    )
}
