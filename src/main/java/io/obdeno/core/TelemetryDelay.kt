/*
 * Suspends the coroutine for the given milliseconds using kotlinx delay, without blocking a
 * thread.
 */
package io.obdeno.core

import kotlinx.coroutines.delay

internal suspend fun telemetryDelay(millis: Long) {
    delay(millis)
}
