package org.zalnonix.app.ui

/** 服务器探测结果。 */
data class ProbeUi(
    val url: String,
    val serverId: String,
    val certSha256: String,
    val fingerprint: String,
    val caTrusted: Boolean,
    val address: String = "",
)
