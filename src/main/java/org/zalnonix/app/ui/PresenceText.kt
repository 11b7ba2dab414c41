/*
 * Maps API presence states to fixed string keys; every state not matched below maps to UNKNOWN.
 */
package org.zalnonix.app.ui

import mytg.api.v1.Api

object PresenceText {
    const val UNKNOWN = "unknown"
    const val ONLINE = "online"
    const val RECENTLY = "recently"
    const val WEEK = "week"
    const val LONG_AGO = "long_ago"

    fun of(s: Api.PresenceState) = when (s) {
        Api.PresenceState.PRESENCE_ONLINE -> ONLINE
        Api.PresenceState.PRESENCE_RECENTLY -> RECENTLY
        Api.PresenceState.PRESENCE_WITHIN_WEEK -> WEEK
        Api.PresenceState.PRESENCE_LONG_AGO -> LONG_AGO
        else -> UNKNOWN
    }
}
