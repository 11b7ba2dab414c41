/*
 * Holds prebuilt composable slot lambdas for the chat screen: icons with localized content
 * descriptions, text labels, button labels with a RowScope receiver, and one empty-results list
 * item. Strings and palette colours are looked up inside each lambda body, so every invocation
 * reads the current resources and theme while the lambda instance stays the same object. Callers
 * pass these values straight into slot parameters, and none of them holds state.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import org.zalnonix.app.R
import org.zalnonix.app.ui.theme.LocalPalette

/**
 * Composable slot lambdas used by [ChatScreen]. Each one is created once and
 * reused across recompositions.
 */
internal object ChatScreenLambdas {
    /**
     * The content description is read through stringResource at invocation time, so screen readers
     * get the current localized word and not a string captured when the object was initialised.
     */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, stringResource(R.string.close)) }
    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content, and
     * the pill is given the full row width.
     */
    val noResultsItem: @Composable LazyItemScope.() -> Unit = {
        Pill(stringResource(R.string.no_results), Modifier.fillMaxWidth())
    }
    /**
     * The RowScope receiver matches the content slot of Material buttons, so these labels can be
     * handed to them without wrapping.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val sendButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.send)) }
    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
    val searchIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Search, stringResource(R.string.search_in_chat)) }
    val joinCallButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.join_call)) }
    val callIcon: @Composable () -> Unit = { Icon(Icons.Filled.Call, stringResource(R.string.call)) }
    val infoIcon: @Composable () -> Unit = { Icon(Icons.Filled.Info, stringResource(R.string.info)) }
    val moreIcon: @Composable () -> Unit = { Icon(Icons.Filled.MoreVert, stringResource(R.string.more)) }
    /**
     * Uses the same string as searchIcon, so this label and the icon's description read
     * identically.
     */
    val searchInChatText: @Composable () -> Unit = { Text(stringResource(R.string.search_in_chat)) }
    val infoText: @Composable () -> Unit = { Text(stringResource(R.string.info)) }
    val copyText: @Composable () -> Unit = { Text(stringResource(R.string.copy)) }
    val saveAsButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.save_as)) }
    /**
     * The emoji is literal text, not a string resource, and has a fixed 20sp size that does not
     * depend on the surrounding text style.
     */
    val attachEmoji: @Composable () -> Unit = { Text("📎", fontSize = 20.sp) }
    val attachPhotoText: @Composable () -> Unit = { Text(stringResource(R.string.attach_photo)) }
    val attachFileText: @Composable () -> Unit = { Text(stringResource(R.string.attach_file)) }
    val messagePlaceholderText: @Composable () -> Unit = { Text(stringResource(R.string.message_placeholder)) }
    val micEmoji: @Composable () -> Unit = { Text("🎤", fontSize = 20.sp) }
    // `LocalPalette` must be read in a `@Composable` context, so the danger colour
    // is resolved inside the composable lambda body — it is still a single allocation
    // stored once in the object, but the `LocalPalette.current` read happens each
    // time the parameter is invoked, giving it a reactive dependency on the palette.
    val leaveGroupButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.leave_group), color = LocalPalette.current.danger)
    }
    /**
     * Shows the same cancel string as cancelButtonText, without the danger colour that its paired
     * leave button uses.
     */
    val cancelLeaveButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val leaveBodyText: @Composable () -> Unit = { Text(stringResource(R.string.leave_body)) }
    /**
     * Like the leave label, this reads the palette's danger colour each time it is composed.
     */
    val removeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.remove), color = LocalPalette.current.danger)
    }
    /**
     * Color.White is fixed and not taken from the palette, so this label and the close icon below
     * stay white under every theme.
     */
    val saveAsWhiteText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.save_as), color = Color.White) }
    val closeWhiteIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, stringResource(R.string.close), tint = Color.White)
    }
}
