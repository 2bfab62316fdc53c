/*
 * Holds an HTTP status and the raw Retry-After header, which is null when absent.
 */
package io.obdeno.core

data class TelemetryResponse(val status: Int, val retryAfter: String? = null)
