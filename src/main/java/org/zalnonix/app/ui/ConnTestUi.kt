/*
 * Immutable connection-test state: two addresses, a running flag that defaults to true, a proxy
 * flag, and three optional CheckUi results that default to null.
 */
package org.zalnonix.app.ui

data class ConnTestUi(
    val testAddress: String,
    val address: String,
    val running: Boolean = true,
    val viaProxy: Boolean = false,
    val websocket: CheckUi? = null,
    val mediaUdp: CheckUi? = null,
    val mediaTcp: CheckUi? = null,
)
