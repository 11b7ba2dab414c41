/*
 * Passes the conversation id it receives to the view model's openConversation.
 */
package org.zalnonix.app.ui.screens

import org.zalnonix.app.ui.AppViewModel

internal class OpenConversationAction(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(id: String) = vm.openConversation(id)
}
