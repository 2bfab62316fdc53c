/*
 * Hands the reading of a JWKS response to SignedDefsVerify.fetchJwks.
 */
package io.obdeno.core

import okhttp3.Response

/** Reads the JWKS from the response. */
internal suspend fun fetchJwksBody(response: Response): String {
    return SignedDefsVerify.fetchJwks(response)
}
