/*
 * Wraps delegateStorage so that each get, set, delete and clear calls service.ensureOwnerActive
 * before and after the delegate call.
 */
package io.obdeno.core

import io.obdeno.core.models.ObdenoStorage

/**
 * Storage wrapper that checks instance ownership before and after every call
 * to the delegate storage.
 */
internal class OwnerCheckedStorage(
    private val service: ObdenoService,
) : ObdenoStorage {

    override suspend fun get(key: String): String? {
        service.ensureOwnerActive()
        val value = service.delegateStorage.get(key)
        // Checking again after the suspending delegate call lets ensureOwnerActive act on any
        // change made during that call before the value is returned.
        service.ensureOwnerActive()
        return value
    }

    override suspend fun set(key: String, value: String) {
        service.ensureOwnerActive()
        service.delegateStorage.set(key, value)
        service.ensureOwnerActive()
    }

    override suspend fun delete(key: String) {
        service.ensureOwnerActive()
        service.delegateStorage.delete(key)
        service.ensureOwnerActive()
    }

    override suspend fun clear() {
        service.ensureOwnerActive()
        service.delegateStorage.clear()
        service.ensureOwnerActive()
    }
}
