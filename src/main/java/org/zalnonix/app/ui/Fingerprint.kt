package org.zalnonix.app.ui

/** Splits the first groups*4 characters of a fingerprint into space-separated groups of four. */
object Fingerprint {
    /**
     * For example, "ABCDEF" with groups 2 gives "ABCD EF", and the last group may be short.
     */
    fun short(fp: String, groups: Int): String =
        fp.take(groups * 4).chunked(4).joinToString(" ")
}
