/*
 * Public types: the storage contract the client persists its cache through, the load status from
 * init and refresh, the events passed to onEvent, and per-flag variant definitions.
 */
package io.obdeno.core.models

/** The caller's key-value storage. */
interface ObdenoStorage {
    suspend fun get(key: String): String?
    suspend fun set(key: String, value: String)
    suspend fun delete(key: String)
    suspend fun clear()
}

enum class ObdenoLoadStatus { FETCHED, CACHED, RETIRED }

data class ObdenoInitResponse(val status: ObdenoLoadStatus, val flags: Map<String, Boolean>)

sealed class ObdenoEvent {
    data class Refreshed(val flags: Map<String, Boolean>) : ObdenoEvent()
    data class FeatureChanged(val key: String, val enabled: Boolean) : ObdenoEvent()
}

data class VariantFlagDefinition(val enabled: Boolean, val variant: String?)
