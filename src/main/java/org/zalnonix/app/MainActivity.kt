package org.zalnonix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import org.zalnonix.app.call.CallAudio
import org.zalnonix.app.ui.AppRoot
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.ResourceStrings
import org.zalnonix.app.ui.SharedUiPrefs
import org.zalnonix.app.ui.UiPrefs
import org.zalnonix.app.ui.screens.FatalScreen
import java.util.Locale

/**
 * Single-activity host. The Activity is a thin shell: it creates the shared `AppViewModel`
 * (constructor-injecting the core handle from the process-scoped `MyTgApp`) and renders `AppRoot`.
 *
 * Lifecycle funnels:
 *  - an observer on the process lifecycle calls `vm.onBackground()` when the whole app stops, and
 *    `vm.onScreenOff()` as well if the screen is no longer interactive at that moment.
 *  - a dynamically registered `ACTION_SCREEN_OFF` receiver also calls `vm.onScreenOff()`.
 *  - the matching process start calls `vm.onForeground()`.
 */
class MainActivity : ComponentActivity() {
    private val app get() = application as MyTgApp
    /**
     * Set only after the receiver is registered. The fatal path returns before that, and
     * `unregisterReceiver` throws for a receiver that was never registered.
     */
    private var screenOffRegistered = false

    private val vm: AppViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                val prefs = SharedUiPrefs(applicationContext)
                // only reached on the core-available render path (gated in onCreate below)
                val core = app.core!!
                return AppViewModel(
                    core = core,
                    clock = SystemClock::elapsedRealtime,
                    // the audio collaborator is injected so the view model owns no AudioManager
                    audio = CallAudio(applicationContext, core),
                    prefs = prefs,
                    strings = ResourceStrings(applicationContext, prefs),
                ) as T
            }
        }
    }

    /** Process-level demotion + promotion: `onStop` of the whole app ⇒ background; `onStart` ⇒ foreground. */
    private val processObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = vm.onForeground()
        override fun onStop(owner: LifecycleOwner) {
            vm.onBackground()
            // `isInteractive` is false while the screen is off, so a stop caused by the screen
            // turning off also reports screen-off here.
            val wentDark = !(getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            // The screen-off receiver can report the same event too, so `onScreenOff` may run
            // twice for one screen-off.
            if (wentDark) vm.onScreenOff()
        }
    }

    /**
     * Screen-off funnel: dynamically registered (the system does not deliver `SCREEN_OFF`
     * to manifest receivers), non-exported.
     */
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) vm.onScreenOff()
        }
    }

    /** Apply the stored language preference before any resources resolve. */
    override fun attachBaseContext(newBase: Context) {
        val tag = SharedUiPrefs(newBase).language
        // Any stored tag other than "en", including none, falls back to simplified Chinese.
        val locale = if (tag == UiPrefs.LANG_EN) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
        // Also changes the JVM default, so locale-sensitive formatting outside resources follows
        // the same language.
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration).apply { setLocale(locale) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mark the window secure: no screenshots and no content preview in recents.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Core unavailable → render the single fatal screen (no login/chats). Reached only when
        // `Application.onCreate` failed to open the core; its error text is shown.
        val openError = app.openError
        if (app.core == null) {
            // `finishAndRemoveTask` also drops the task from recents, so no stale entry is left.
            setContent { MaterialTheme { Surface { FatalScreen(openError ?: "core unavailable") { finishAndRemoveTask() } } } }
            return
        }
        // Adding an observer replays events up to the current state, so `onForeground` can run
        // right away if the process is already started.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)
        // Not exported: it only listens for the system's SCREEN_OFF, never caller-sent broadcasts.
        val screenOff = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // `RECEIVER_NOT_EXPORTED` exists only from API 33; older releases take the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOffReceiver, screenOff, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenOffReceiver, screenOff)
        }
        screenOffRegistered = true
        // `remember` keeps one function reference across recompositions, so `AppRoot` is not
        // handed a new callback each time.
        setContent { AppRoot(vm = vm, onLanguageChanged = remember { ::recreate }) }
    }

    override fun onDestroy() {
        // The observer is process-wide and holds this activity's view model. Without removal, each
        // recreated activity would leave another one attached.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(processObserver)
        if (screenOffRegistered) {
            unregisterReceiver(screenOffReceiver)
            screenOffRegistered = false
        }
        super.onDestroy()
    }
}
