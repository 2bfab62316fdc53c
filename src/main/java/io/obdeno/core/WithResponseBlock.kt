/*
 * Invokes a suspending block with the given response and returns its result.
 */
package io.obdeno.core

import okhttp3.Response

/** Runs the block with the response */
internal suspend fun <T> withResponse(block: suspend (Response) -> T, response: Response): T {
    return block(response)
}
