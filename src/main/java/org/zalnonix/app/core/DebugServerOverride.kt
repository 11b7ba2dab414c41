package org.zalnonix.app.core

import android.content.Context

/** Server config override hook; this build never provides one. */
internal object DebugServerOverride {

    /** Always null: no override. */
    fun load(context: Context): ServerConfig? {
        // Returns null whatever the context, so callers always take their no-override path.
        return null
    }
}
