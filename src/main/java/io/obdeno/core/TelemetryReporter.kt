/*
 * Queues events and posts them as one gzipped JSON batch, retrying 429 and 5xx answers.
 */
package io.obdeno.core

import io.obdeno.core.models.ObdenoEvent
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request

internal class TelemetryReporter(
    private val client: OkHttpClient,
    private val url: String,
    val transport: (suspend (Request) -> TelemetryResponse?)?,
    val sleep: suspend (Long) -> Unit = ::telemetryDelay,
) {
    /**
     * Lock-free, so record can run on any thread while a flush drains the queue.
     */
    private val queue = ConcurrentLinkedQueue<String>()

    fun record(event: ObdenoEvent) {
        // Only the event's class name and the time are kept; for example Refreshed becomes
        // {"type":"Refreshed","time":…} and its flags are dropped.
        queue.add("""{"type":"${event::class.simpleName}","time":${System.currentTimeMillis()}}""")
    }

    suspend fun flushTelemetry() {
        // Polls until the queue is empty, so events recorded afterwards wait for the next flush.
        val batch = generateSequence { queue.poll() }.toList()
        if (batch.isEmpty()) return
        val body = GzipReference(Companion)(batch.joinToString(",", "[", "]").toByteArray())
        for (attempt in 1..3) {
            val response = sendResponse(Request.Builder().url(url).header("Content-Encoding", "gzip").post(BytesRequestBody(body)).build())
            // At most three posts: any status other than 429 or 5xx ends the loop, and so does the
            // third attempt whatever its status.
            if (response.status != 429 && response.status < 500 || attempt == 3) return
            // The wait is Retry-After seconds, or the attempt number in seconds when that header
            // is absent or unparsable; after a first 503 with no header the wait is 1000 ms.
            sleepFor((response.retryAfter?.toLongOrNull() ?: attempt.toLong()) * 1000)
        }
    }

    suspend fun execute(request: Request): TelemetryResponse = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // The cancellation handler is registered before the call is enqueued.
        continuation.invokeOnCancellation(CancelCall(call))
        call.enqueue(ResponseCallback(continuation))
    }

    companion object {
        /**
         * use closes the gzip stream, writing its trailer, before toByteArray reads the buffer.
         */
        fun gzip(bytes: ByteArray): ByteArray = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gzip -> gzip.write(bytes) } }.toByteArray()
    }
}
