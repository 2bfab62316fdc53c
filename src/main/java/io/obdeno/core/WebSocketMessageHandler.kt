/*
 * Handles a socket message type: signing-key updates drop the stored JWKS, and every type
 * refreshes.
 */
package io.obdeno.core

/** Drops the cached JWKS when the signing key changed, then refreshes */
internal suspend fun ObdenoService.handleWebSocketMessage(type: String) {
    if (type == "signing-key-updated") {
        storage.delete("@obdeno:jwks")
    }
    refresh()
}
