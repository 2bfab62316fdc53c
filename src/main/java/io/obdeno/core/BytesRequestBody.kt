/*
 * Sends a fixed byte array as a JSON request body with an exact content length.
 */
package io.obdeno.core

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class BytesRequestBody(private val bytes: ByteArray) : RequestBody() {
    override fun contentType(): MediaType = "application/json".toMediaType()
    override fun contentLength(): Long = bytes.size.toLong()
    /**
     * Marks the body as one-shot, so OkHttp will not transmit it a second time.
     */
    override fun isOneShot(): Boolean = true
    override fun writeTo(sink: BufferedSink) {
        sink.write(bytes)
    }
}
