/*
 * Exposes member removal as a username callback forwarding to the view model.
 */
package org.zalnonix.app.ui.screens

import org.zalnonix.app.ui.AppViewModel

internal class InfoSheetRemoveMember(private val vm: AppViewModel) : (String) -> Unit { override fun invoke(username: String) { vm.removeMember(username) } }
