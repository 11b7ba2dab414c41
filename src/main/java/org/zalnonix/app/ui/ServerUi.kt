package org.zalnonix.app.ui

/** Server info shown in the UI, including its proxy settings. */
data class ServerUi(
    val configured: Boolean = false,
    val url: String = "",
    val serverId: String = "",
    val fingerprint: String = "",
    val proxy: ProxyUi = ProxyUi(),
    val address: String = "",
)
