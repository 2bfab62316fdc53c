/*
 * Client settings: server URL and key, signature checking with an age limit in seconds, variant
 * parsing, a telemetry sender override and an event callback.
 */
package io.obdeno.core

import io.obdeno.core.models.ObdenoEvent
import okhttp3.Request

data class ObdenoConfig(
    val apiUrl: String,
    val clientKey: String,
    val verifySignatures: Boolean = false,
    val maxSignatureAgeSeconds: Long = 300,
    val enableVariants: Boolean = false,
    val telemetryTransport: (suspend (Request) -> TelemetryResponse?)? = null,
    val onEvent: (ObdenoEvent) -> Unit = {},
)
