/*
 * Draws the call UI from an AppUiState snapshot and hands every user action to AppViewModel, so
 * the screen itself keeps no call state. CallScreen picks the ringing layout (Incoming) or the
 * general layout (Ongoing) from call.ringing, and shows call.error beneath either one. Its side
 * effects are tied to composition: the volume keys are routed to the voice-call stream while the
 * screen is shown, and a microphone permission prompt may be raised once a call goes live.
 * callStateLabel and callReasonLabel turn raw state and reason strings into localized text, and
 * leave unknown values readable.
 */
package org.zalnonix.app.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppUiState
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.CallModel
import org.zalnonix.app.ui.CallUi

/**
 * The call surface for 1:1 and group voice calls.
 *
 * Two shapes, one view-model:
 * - Ringing: caller name, "Accept"/"Reject".
 * - Anything else: participant roster, and while the call is live a mute
 *   toggle and hang-up. Once the call has ended, its reason is shown and a
 *   close button dismisses the screen.
 */
@Composable
fun CallScreen(state: AppUiState, vm: AppViewModel) {
    val call = state.call
    val context = LocalContext.current

    // Back only dismisses a call that has already ended.
    BackHandler {
        // The handler is always enabled, so while a call is ringing or live the back press is
        // consumed and does nothing.
        if (call.ended) vm.dismissCall()
    }

    // Pin the hardware volume keys to STREAM_VOICE_CALL for the lifetime of
    // this screen and restore the previous stream when it leaves composition.
    DisposableEffect(Unit) {
        // LocalContext can be a wrapper rather than an Activity; in that case the stream is
        // neither changed nor restored.
        val activity = context as? Activity
        // When there is no activity, prev is never written back, because the restore in onDispose
        // goes through the same null-safe access.
        val prev = activity?.volumeControlStream ?: Int.MIN_VALUE
        activity?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        onDispose {
            activity?.volumeControlStream = prev
        }
    }

    // The launcher has to be registered during composition, before any launch; the grant result
    // goes straight to the view-model.
    val micLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            vm.onMicPermissionResult(granted)
        }
    // Keyed on callId and live, so the check runs again when a different call arrives or when the
    // same call becomes live; other recompositions do not restart it.
    LaunchedEffect(call.callId, call.live) {
        // Only on a *live* call, only when the permission is absent, and only
        // when the view-model lets this call claim the prompt.
        if (!call.live) return@LaunchedEffect

        // The permission is read each time rather than cached, so a grant made between calls means
        // no prompt is shown.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            // The view-model decides from callId whether this prompt may run; if it returns false,
            // no dialog is shown even though the permission is missing.
            if (vm.claimMicRequest(call.callId)) {
                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        // Ringing takes precedence: a ringing call shows only accept and reject, whatever its live
        // or ended flags say.
        if (call.ringing) {
            Incoming(
                call = call,
                accept = { vm.acceptCall() },
                reject = { vm.rejectCall() },
            )
        } else {
            Ongoing(
                call = call,
                onMute = { vm.setMute(it) },
                onHangup = { vm.hangup() },
                onClose = { vm.dismissCall() },
            )
        }
        // An empty string means there is no error; any other text appears below whichever layout
        // was chosen.
        if (call.error.isNotEmpty()) {
            Text(
                call.error,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("call.error"),
            )
        }
    }
}

/**
 * The ringing layout shows a heading chosen by the group flag, the caller's name and the raw state
 * string, then the reject and accept buttons, with reject on the left in the error colour.
 */
@Composable
private fun Incoming(
    call: CallUi,
    accept: () -> Unit,
    reject: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("call.incoming"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(
                if (call.group) R.string.incoming_group_call else R.string.incoming_call,
            ),
        )
        Text(
            call.caller,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("call.caller"),
        )
        // The raw state is shown unmapped here, whereas Ongoing shows both a localized label and
        // the raw value.
        Text(
            call.state,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("call.state"),
        )
        Spacer(Modifier.height(24.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Button(
                onClick = reject,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                ),
                modifier = Modifier.testTag("call.reject"),
                content = CallScreenSlots.rejectLabel,
            )
            Button(
                onClick = accept,
                modifier = Modifier.testTag("call.accept"),
                content = CallScreenSlots.acceptLabel,
            )
        }
    }
}

/**
 * Emits its children straight into CallScreen's Column without a container of its own, so that
 * Column's 16dp spacing and centring apply to each child.
 */
@Composable
private fun Ongoing(
    call: CallUi,
    onMute: (Boolean) -> Unit,
    onHangup: () -> Unit,
    onClose: () -> Unit,
) {
    Text(
        stringResource(
            if (call.group) R.string.group_call else R.string.call,
        ),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
    Text(
        callStateLabel(call.state),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        call.state,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.testTag("call.state"),
    )
    // The reason appears only after the call has ended, and only when one was given.
    if (call.ended && call.reason.isNotEmpty()) {
        Text(
            callReasonLabel(call.reason),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The 280dp cap keeps a long group roster scrolling inside its own area instead of pushing the
    // controls below it off screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .testTag("call.participants"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each name is its own key, so names in the list must be distinct; LazyColumn throws on
        // duplicate keys.
        items(call.participants, key = { it }) { name ->
            Text(name, modifier = Modifier.padding(4.dp))
        }
    }

    Spacer(Modifier.height(16.dp))

    // The live and ended flags are read separately: the controls appear only while live and the
    // close button only once ended. If neither flag is set, only the labels and the roster are
    // shown.
    if (call.live) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A toggleable Surface: a tap calls onMute with the opposite of call.muted. The screen
            // does not flip the value itself; the label and colour change only after the
            // view-model updates call.muted.
            Surface(
                checked = call.muted,
                onCheckedChange = onMute,
                shape = MaterialTheme.shapes.small,
                color = if (call.muted) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
                modifier = Modifier.testTag("call.mute"),
            ) {
                // The label names the action rather than the current state, so a muted call shows
                // the unmute text.
                Text(
                    if (call.muted) stringResource(R.string.unmute) else stringResource(R.string.mute),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
            Button(
                onClick = onHangup,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                ),
                modifier = Modifier.testTag("call.hangup"),
                content = CallScreenSlots.hangUpLabel,
            )
        }
    }

    if (call.ended) {
        OutlinedButton(
            onClick = onClose,
            modifier = Modifier.testTag("call.close"),
            content = CallScreenSlots.closeLabel,
        )
    }
}

/**
 * Known states map to string resources; any other value is returned unchanged, so an unmapped
 * state such as "held" is shown as "held".
 */
@Composable
private fun callStateLabel(s: String): String =
    when (s) {
        CallModel.RINGING -> stringResource(R.string.call_ringing)
        CallModel.CONNECTING -> stringResource(R.string.call_connecting)
        CallModel.ACTIVE -> stringResource(R.string.call_active)
        CallModel.ENDED -> stringResource(R.string.call_ended)
        else -> s
    }

/**
 * Unknown reasons are wrapped in parentheses, so "timeout" is shown as "(timeout)", which sets
 * them apart from the localized reasons.
 */
@Composable
private fun callReasonLabel(s: String): String =
    when (s) {
        "hangup" -> stringResource(R.string.reason_hangup)
        "missed" -> stringResource(R.string.reason_missed)
        "rejected" -> stringResource(R.string.reason_rejected)
        "busy" -> stringResource(R.string.reason_busy)
        "failed" -> stringResource(R.string.reason_failed)
        "removed" -> stringResource(R.string.reason_removed)
        "ended" -> stringResource(R.string.reason_ended)
        else -> "($s)"
    }
