/*
 * Suspends for the given wait through the reporter's own sleep function.
 */
package io.obdeno.core

internal suspend fun TelemetryReporter.sleepFor(wait: Long) {
    sleep(wait)
}
