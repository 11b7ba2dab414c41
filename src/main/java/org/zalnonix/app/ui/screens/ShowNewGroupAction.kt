/*
 * Invoking this object calls the view model's showNewGroup.
 */
package org.zalnonix.app.ui.screens

import org.zalnonix.app.ui.AppViewModel

internal class ShowNewGroupAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.showNewGroup()
}
