package org.zalnonix.app.ui

/** UI-facing proxy config — no secrets (password is only whether it is set). */
data class ProxyUi(
    val enabled: Boolean = false,
    val host: String = "",
    val port: Int = 0,
    val username: String = "",
    val passwordSet: Boolean = false,
)
