package org.zalnonix.app.ui

import mytg.api.v1.Api

/** Ordering and merging logic for the conversation list model. */
object ConvList {
    /** last_ts DESC, conv_id ASC tie-break. */
    val ORDER: Comparator<ConvRow> =
        Comparator { a, b ->
            if (a.lastTs != b.lastTs) {
                // Operands are swapped so the newer lastTs sorts first.
                b.lastTs.compareTo(a.lastTs)
            } else {
                // The convId tie-break gives a fixed order to rows that share a lastTs.
                a.convId.compareTo(b.convId)
            }
        }

    /** Insert or replace one conv (dedupe by conv_id), then last_ts DESC. */
    fun upsert(
        rows: List<ConvRow>,
        c: Api.Conversation,
    ): List<ConvRow> {
        val row = ConvRow.of(c)
        // Any existing row with the same convId is dropped first, so each conversation appears
        // once.
        val merged = rows.filterNot { it.convId == row.convId } + row
        return merged.sortedWith(ORDER)
    }

    /**
     * Merge a server page: keep cached row when cache last_ts is newer than fetch;
     * otherwise upsert from server.
     */
    fun merge(
        rows: List<ConvRow>,
        items: List<Api.Conversation>,
    ): List<ConvRow> {
        var out = rows
        for (c in items) {
            val cached = out.find { it.convId == c.convId }
            // On equal timestamps the server copy still replaces the cached row.
            if (cached != null && cached.lastTs > c.lastTs) {
                continue
            }
            out = upsert(out, c)
        }
        return out
    }
}
