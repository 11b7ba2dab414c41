package org.zalnonix.app.ui.screens

import org.zalnonix.app.ui.AppViewModel

/**
 * Passes the string straight to the view model's removeMember.
 */
internal class InfoSheetRemoveMember(private val m: AppViewModel) : (String) -> Unit { override fun invoke(p1: String) { m.removeMember(p1) } }
