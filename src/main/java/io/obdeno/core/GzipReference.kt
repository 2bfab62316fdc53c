/*
 * Wraps the reporter companion's gzip as a bound one-argument function object, so it can be passed
 * wherever a ByteArray to ByteArray function is expected.
 */
package io.obdeno.core

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class GzipReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, TelemetryReporter.Companion::class.java, "gzip", "gzip([B)[B", 0),
    (ByteArray) -> ByteArray {

    override fun invoke(bytes: ByteArray): ByteArray {
        // The receiver must be the companion instance, or this cast throws.
        return (receiver as TelemetryReporter.Companion).gzip(bytes)
    }
}
