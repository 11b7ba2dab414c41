package org.zalnonix.app.core

import mytg.api.v1.Api

/**
 * Pure pieces of [CoreBridge] extracted so the decode-with-fallback and
 * internal-error paths can be unit-tested on the local JVM.
 */
internal object CoreBridgeParts {

    /**
     * Decode a call/post result. An empty buffer is the no-reply signal
     * (delivered, no data); an undecodable buffer is a wire-format defect,
     * not a void reply, so it is reported as an internal error instead of
     * silently becoming an empty success.
     */
    fun decodeResult(out: ByteArray?): Api.Result {
        // A null reply and an empty reply both return the default Result, so callers cannot tell
        // them apart.
        if (out == null || out.isEmpty()) return Api.Result.getDefaultInstance()
        return try {
            // A parse failure becomes an internal-error Result, so callers never see the
            // exception.
            Api.Result.parseFrom(out)
        } catch (_: Exception) {
            // The error wording is static.
            internalErrorResult("malformed result from core")
        } finally {
            // Best-effort scrub of the returned reply.
            out.fill(0)
        }
    }

}
