/*
 * Checks that SharedUiPrefs defaults to theme "blue" and language "zh", that an unknown theme or
 * unsupported language such as "fr" reads back as those defaults, and that "en" and
 * followSystemDark are stored so a new instance on the same context sees them.
 */
package org.zalnonix.app.ui

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.zalnonix.host.HostRunner

@RunWith(HostRunner::class)
class SharedUiPrefsTest {
    @Test fun unknownStoredValuesFallBack() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SharedUiPrefs(ctx)
        assertEquals(listOf("blue", "zh"), listOf(prefs.theme, prefs.language))
        prefs.theme = "no-such-theme"
        prefs.language = "fr"
        assertEquals(listOf("blue", "zh"), listOf(prefs.theme, SharedUiPrefs(ctx).language))
        prefs.language = "en"
        prefs.followSystemDark = true
        assertEquals("en", SharedUiPrefs(ctx).language)
        assertEquals(true, SharedUiPrefs(ctx).followSystemDark)
    }
}
