// Stands for the platform's part of starting the app that Robolectric leaves out: the device's
// keystore provider (AndroidKeyStoreStandIn) before the Application is created, and the startup
// initialiser of the process lifecycle (androidx.startup runs it from the manifest's
// InitializationProvider at process start), so ProcessLifecycleOwner moves with the activities.
// Every Robolectric test and the start (StartApp) run with it.
package org.zalnonix.host

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import java.lang.reflect.Method
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.TestLifecycle
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getTestLifecycleClass(): Class<out TestLifecycle> = Platform::class.java

    /** Made in the test's sandbox before Robolectric creates the Application; [beforeTest] runs after it. */
    class Platform : DefaultTestLifecycle() {
        init {
            AndroidKeyStoreStandIn.install()
        }

        override fun beforeTest(method: Method) {
            super.beforeTest(method)
            // Each test is a new process, but the sandbox keeps the libraries' per-process singletons:
            // the process owner starts again with no observers and no started activities.
            val owner = ProcessLifecycleOwner.get()
            ReflectionHelpers.setField(owner, "registry", LifecycleRegistry(owner))
            for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true))
                ReflectionHelpers.setField(owner, field, value)
            // A new AppInitializer for this app runs the initialiser as the manifest's InitializationProvider would.
            val startup = ReflectionHelpers.callConstructor(AppInitializer::class.java,
                from(Context::class.java, RuntimeEnvironment.getApplication()))
            ReflectionHelpers.callStaticMethod<Unit>(AppInitializer::class.java, "setDelegate", from(AppInitializer::class.java, startup))
            val metaData = Bundle().apply { putString(ProcessLifecycleInitializer::class.java.name, "androidx.startup") }
            ReflectionHelpers.callInstanceMethod<Unit>(startup, "discoverAndInitialize", from(Bundle::class.java, metaData))
        }
    }
}
