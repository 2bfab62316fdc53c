/*
 * Bridges OkHttp's asynchronous callback into a suspended coroutine, resuming it with either the
 * IOException or the status and Retry-After header.
 */
package io.obdeno.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class ResponseCallback(
    private val continuation: CancellableContinuation<TelemetryResponse>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The isActive check skips resuming a continuation that was already cancelled or
        // completed.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response even when the continuation is no longer active.
        response.use { r ->
            if (continuation.isActive) {
                continuation.resume(TelemetryResponse(r.code, r.header("Retry-After")))
            }
        }
    }
}
