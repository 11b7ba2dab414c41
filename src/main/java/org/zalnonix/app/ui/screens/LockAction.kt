/*
 * Invoking this object calls the view model's lock.
 */
package org.zalnonix.app.ui.screens

import org.zalnonix.app.ui.AppViewModel

internal class LockAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.lock()
}
