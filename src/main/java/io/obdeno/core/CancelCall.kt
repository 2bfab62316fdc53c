/*
 * Cancels the wrapped OkHttp call whenever invoked, ignoring the given cause.
 */
package io.obdeno.core

import okhttp3.Call

internal class CancelCall(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
