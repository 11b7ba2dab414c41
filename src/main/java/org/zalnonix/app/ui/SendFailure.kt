package org.zalnonix.app.ui

/** A failed-to-send message. */
data class SendFailure(val convId: String, val text: String)
