/*
 * Delegates to the reporter's flushTelemetry and suspends until that call returns.
 */
package io.obdeno.core

internal suspend fun TelemetryReporter.flushOnDispose() {
    flushTelemetry()
}
