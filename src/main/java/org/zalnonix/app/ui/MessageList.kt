/*
 * Keeps messages ordered by sent timestamp, then msgId. reset sorts and de-duplicates a whole
 * batch, while add merges one message into an already ordered list by replacing or inserting it.
 */
package org.zalnonix.app.ui

import mytg.api.v1.Api

/** 消息流的纯排序/合并逻辑：列表按 (sent_ts,msg_id)
 *  有序，新消息做插入而非整体重排。 */
object MessageList {
    val ORDER: Comparator<Api.Message> = Comparator { a, b ->
        if (a.sentTs != b.sentTs) a.sentTs.compareTo(b.sentTs) else a.msgId.compareTo(b.msgId)
    }

    /** 按 (sent_ts, msg_id) 排序并按 msg_id 去重（保留最新内容）。 */
    fun reset(items: List<Api.Message>): List<Api.Message> {
        val sorted = items.sortedWith(ORDER)
        val out = ArrayList<Api.Message>(sorted.size)
        val seen = HashMap<String, Int>()
        for (m in sorted) {
            val hit = seen[m.msgId]
            // A later duplicate overwrites the earlier slot, so the position kept is that of the
            // first copy in sort order.
            if (hit != null) out[hit] = m else { seen[m.msgId] = out.size; out.add(m) }
        }
        return out
    }

    /** 把一条消息合入排序好的列表：同 msg_id 原地替换，否则按序插入。 */
    fun add(rows: List<Api.Message>, m: Api.Message): List<Api.Message> {
        val dup = rows.indexOfFirst { it.msgId == m.msgId }
        if (dup >= 0) return rows.toMutableList().also { it[dup] = m }
        val at = rows.indexOfFirst { ORDER.compare(m, it) < 0 }.let { if (it < 0) rows.size else it }
        return rows.toMutableList().also { it.add(at, m) }
    }
}
