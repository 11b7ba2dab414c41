package org.zalnonix.app

import android.app.Application
import android.util.Log
import java.io.File
import org.zalnonix.app.core.CoreBridge
import org.zalnonix.app.core.KeystoreSecretStore
import org.zalnonix.app.core.ServerConfig

/**
 * Application: opens ONE process-scoped `CoreBridge` (the core handle) for the process lifetime,
 * once in `onCreate`, before any Activity is created. Consumers take this same handle instead of
 * opening their own. No teardown here; process death reclaims the handle.
 */
class MyTgApp : Application() {
    /** Opened once; `null` only if opening the core failed. */
    var core: CoreBridge? = null
        private set

    /**
     * The fatal-screen message consumed by `MainActivity` when [core] could not open: the
     * exception's message, or its class name when it has none.
     */
    var openError: String? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // `noBackupFilesDir` is excluded from automatic backup, so the database is not restored
        // onto another install.
        val dbDir = File(noBackupFilesDir, "mytg").apply { mkdirs() }
        val secretsDir = File(noBackupFilesDir, "secrets")
        try {
            // If this throws, `core` stays null and `MainActivity` takes the fatal path.
            core = CoreBridge.open(ServerConfig.load(this).toOpenConfig(dbDir), KeystoreSecretStore(secretsDir))
        } catch (e: Exception) {
            // Log the class only (never message or stack); MainActivity renders the fatal screen
            // with the stored error instead of the normal login/chats view.
            Log.w("mytg", "core open failed: ${e::class.java.simpleName}")
            // The message is shown on screen but never logged.
            openError = e.message ?: e::class.java.simpleName
        }
    }
}
