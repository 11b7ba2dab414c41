/*
 * Checks the fatal start path. With the core closed and its stored secrets deleted, running
 * onCreate again leaves core null. The activity then shows app.openError instead of the welcome
 * page, and its quit button finishes the activity.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.zalnonix.app.MyTgApp
import org.zalnonix.host.HostRunner

@RunWith(HostRunner::class)
class FatalScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun fatalScreenWhenTheCoreCannotOpen() {
        // A process start whose stored database key is gone: the core refuses the local data.
        app.core!!.close()
        File(app.noBackupFilesDir, "secrets").deleteRecursively()
        // Reflection clears the core field before onCreate runs again, so the null asserted below
        // comes from that second start.
        MyTgApp::class.java.getDeclaredField("core").apply { isAccessible = true }.set(app, null)
        app.onCreate()
        assertNull(app.core)

        val scenario = launchApp()
        rule.awaitTag("fatal.error")
        assertEquals(app.openError, text("fatal.error"))
        assertTrue(!has("welcome.register"))
        rule.click("fatal.quit")
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }
}
