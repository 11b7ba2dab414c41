/*
 * Immutable result of one check: a status plus endpoint, latency in milliseconds and detail, which
 * default to empty or zero.
 */
package org.zalnonix.app.ui

data class CheckUi(val status: String, val endpoint: String = "", val latencyMs: Int = 0, val detail: String = "")
