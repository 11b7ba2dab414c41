/*
 * Small helpers that turn API message data into display strings and numbers.
 */
package org.zalnonix.app.ui

import mytg.api.v1.Api

/**
 * Trims each name and drops blanks and repeats but keeps case, so "Bob,bob" gives two names.
 */
fun parseMembers(csv: String): List<String> {
    val out = mutableListOf<String>()
    for (part in csv.split(',')) {
        val name = part.trim()
        if (name.isNotEmpty() && name !in out) out.add(name)
    }
    return out
}

fun kindName(k: Api.MessageKind) = when (k) {
    Api.MessageKind.MSG_FILE -> "file"; Api.MessageKind.MSG_IMAGE -> "image"
    Api.MessageKind.MSG_VOICE -> "voice"; Api.MessageKind.MSG_STICKER -> "sticker"; else -> "text"
}

/** 仅自己消息显示状态。 */
fun statusName(m: Api.Message): String {
    if (!m.mine) return ""
    return when (m.status) {
        Api.MessageStatus.STATUS_SENDING -> "sending"
        Api.MessageStatus.STATUS_SENT -> "sent"
        Api.MessageStatus.STATUS_READ -> "read"
        else -> ""
    }
}

/**
 * A zero or negative total yields 0, and 5 done of 4 clamps to 1.
 */
fun progressOf(done: Long, total: Long) =
    if (total <= 0) 0f else (done.toFloat() / total).coerceIn(0f, 1f)
