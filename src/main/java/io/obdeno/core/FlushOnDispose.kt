/*
 * Delegates to the reporter's flushTelemetry and suspends until that call returns.
 */
package io.obdeno.core

private suspend fun TelemetryReporter.flushOnDispose() {
    flushTelemetry()
}
