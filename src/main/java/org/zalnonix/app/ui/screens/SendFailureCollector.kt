package org.zalnonix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import org.zalnonix.app.ui.SendFailure

/** Restores a failed message text only while the composer is still empty. */
internal class SendFailureCollector(
    private val convId: String,
    private val currentInput: State<String>,
    private val input: MutableState<String>,
) : FlowCollector<SendFailure> {
    override suspend fun emit(failure: SendFailure) {
        // Failures from other conversations are ignored, and text typed since sending is never
        // overwritten by the failed message.
        if (failure.convId == convId && currentInput.value.isEmpty()) {
            input.value = failure.text
        }
    }
}
