/*
 * Routes a request through the reporter's optional transport, or through execute otherwise.
 */
package io.obdeno.core

import okhttp3.Request

// Falls back to the HTTP client when no transport is set or it yields no response.
internal suspend fun TelemetryReporter.sendResponse(request: Request): TelemetryResponse {
    return transport?.invoke(request) ?: execute(request)
}
