/*
 * Invoking this object calls the view model's showSettings.
 */
package org.zalnonix.app.ui.screens

import org.zalnonix.app.ui.AppViewModel

internal class ShowSettingsAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.showSettings()
}
