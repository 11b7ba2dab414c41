/*
 * Collects each input as at most MAX_EVENT_BYTES of UTF-8 plus an 8-byte timestamp in one fixed
 * buffer. count is Compose state, so the UI can observe it, and take hands out the filled bytes
 * before zeroing everything.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

// 每次 add 仅保留至多 64B 输入 + 8B nanos；最多 40 次输入，缓冲区 2880B 恰好容纳。
class EntropyCollector {
    private val buf = ByteArray(2880)

    private var len = 0

    var count by mutableIntStateOf(0)
        private set

    val full: Boolean get() = count >= ENTROPY_EVENTS

    fun add(chars: String, nanos: Long = System.nanoTime()) {
        if (full) return
        val bytes = chars.toByteArray(Charsets.UTF_8)
        val n = minOf(bytes.size, MAX_EVENT_BYTES)
        bytes.copyInto(buf, len, 0, n)
        // Zeroes the temporary encoding so the input stays only in buf.
        bytes.fill(0)
        len += n
        // Appends nanos most significant byte first; nanos 258 adds 0,0,0,0,0,0,1,2.
        for (i in 7 downTo 0) {
            buf[len++] = (nanos ushr (i * 8)).toByte()
        }
        count++
    }

    fun take(): ByteArray {
        // Copies only the used prefix before clear wipes buf and resets count.
        val out = buf.copyOf(len)
        clear()
        return out
    }

    fun clear() {
        buf.fill(0)
        len = 0
        count = 0
    }
}
