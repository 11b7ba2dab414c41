package org.zalnonix.app.ui

import mytg.api.v1.Api

/** UI state for a conversation row: mine echo, send status, sender, avatar. */
data class ConvRow(
    val convId: String,
    val title: String,
    val kind: String,
    val lastText: String,
    val lastTs: Long,
    val unread: Int = 0,
    val lastKind: Api.MessageKind = Api.MessageKind.MSG_TEXT,
    /** True when the newest message is from this account. */
    val lastMine: Boolean = false,
    val lastStatus: Api.MessageStatus = Api.MessageStatus.STATUS_NONE,
    val lastSender: String = "",
    /** Avatar version reported by the server for this conversation. */
    val avatarVersion: Long = 0L,
) {
    /**
     * Any kind string other than KIND_GROUP, including unknown values, is treated as not a group.
     */
    val isGroup: Boolean get() = kind == KIND_GROUP

    companion object {
        const val KIND_DIRECT = "direct"
        const val KIND_GROUP = "group"

        /**
         * Every server kind other than CONV_GROUP maps to KIND_DIRECT. The other fields are copied
         * as they are.
         */
        fun of(c: Api.Conversation): ConvRow =
            ConvRow(
                convId = c.convId,
                title = c.title,
                kind = if (c.kind == Api.ConvKind.CONV_GROUP) KIND_GROUP else KIND_DIRECT,
                lastText = c.lastText,
                lastTs = c.lastTs,
                unread = c.unread,
                lastKind = c.lastKind,
                lastMine = c.lastMine,
                lastStatus = c.lastStatus,
                lastSender = c.lastSender,
                avatarVersion = c.avatarVersion,
            )
    }
}
