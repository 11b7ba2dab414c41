/*
 * Draws the device screen from the caller's AppUiState: a header with a back action, a passphrase
 * field, an error line, then a scrolling list of devices. The typed passphrase lives only in local
 * composition state and is not part of AppUiState. Each remove button passes its row's device id
 * and a new char array copied from that text to the callback. The callback's Boolean result is the
 * only thing that resets the field.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState

/**
 * Lists the devices and lets the user remove any device other than the current one.
 * Removal takes the passphrase typed into the secret field; the field is cleared only
 * when [onRemove] reports success.
 */
@Composable
fun DevicesScreen(state: AppUiState, onRemove: (String, CharArray) -> Boolean, onBack: () -> Unit) {
    // Remembered state keeps the text across recompositions, starts empty, and is dropped when the
    // screen leaves composition.
    var passphrase by remember { mutableStateOf("") }
    // The inset paddings keep the content clear of the system bars and the keyboard before the
    // fixed 24dp margin is applied.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SubPageHeader(title = stringResource(R.string.devices)) {
            // The test tag lets UI tests find the back action.
            TextButton(onClick = onBack, modifier = Modifier.testTag("devices.back"), content = DevicesScreenSlots.backLabel)
        }
        SecretField("devices.passphrase", passphrase, { passphrase = it },
            stringResource(R.string.passphrase_for_remove))
        ErrorText("devices.error", state.devicesError)
        // weight(1f) gives the list the height left after the header, field and error, so only the
        // list scrolls.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("devices.list"),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Keying rows by deviceId keeps row identity across updates, so ids must be unique
            // because LazyColumn rejects duplicate keys.
            items(state.devices, key = { it.deviceId }) { device ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The current device's id gets two spaces and a localized suffix;
                    // MiddleEllipsis keeps both ends of a long id visible on one line.
                    Text(
                        device.deviceId + if (device.current) "  " + stringResource(R.string.this_device_paren) else "",
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.MiddleEllipsis,
                        maxLines = 1,
                    )
                    // The current device gets no button, so it cannot be removed from this screen.
                    if (!device.current) {
                        // The button is disabled while state.busy is set. An empty field is still
                        // sent, as an empty array.
                        OutlinedButton(
                            modifier = Modifier.testTag("devices.remove.${device.deviceId}"),
                            enabled = !state.busy,
                            onClick = {
                                // Clear the field only when the removal reports success.
                                val chars = passphrase.toCharArray()
                                if (onRemove(device.deviceId, chars)) passphrase = ""
                            },
                            content = DevicesScreenSlots.removeLabel,
                        )
                    }
                }
            }
        }
    }
}
