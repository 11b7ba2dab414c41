/*
 * Wraps a message in an API_INTERNAL error result.
 */
package org.zalnonix.app.core

import mytg.api.v1.Api

/**
 * SerialRunner returns this when a command throws or the executor rejects it.
 */
internal fun internalErrorResult(message: String): Api.Result = Api.Result.newBuilder()
    .setError(Api.ApiError.API_INTERNAL)
    .setErrorMessage(message)
    .build()
