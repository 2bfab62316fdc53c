package io.obdeno.core

/** The errors the service throws; Retired means the service was disposed. */
sealed class ObdenoException(message: String) : Exception(message) {
    class HttpError(val code: Int, message: String) : ObdenoException("HTTP $code $message")
    class InvalidResponse(message: String) : ObdenoException(message)
    class Retired : ObdenoException("Disposed")
}
