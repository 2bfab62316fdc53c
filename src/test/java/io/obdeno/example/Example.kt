/*
 * A minimal runnable use of the client: a thread-safe in-memory storage, and a main that
 * initializes, refreshes once, prints the results and events, then disposes.
 */
package io.obdeno.example

import io.obdeno.core.*
import io.obdeno.core.models.ObdenoStorage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

class MapStorage : ObdenoStorage {
    private val values = ConcurrentHashMap<String, String>()
    override suspend fun get(key: String) = values[key]
    override suspend fun set(key: String, value: String) { values[key] = value }
    override suspend fun delete(key: String) { values.remove(key) }
    override suspend fun clear() = values.clear()
}

/** Args: the flag server's URL and the client key. */
fun main(args: Array<String>) = runBlocking {
    // onEvent prints every Refreshed and FeatureChanged event as it happens.
    val service = ObdenoService(ObdenoConfig(args[0], args[1], onEvent = ::println), MapStorage())
    println(service.init())
    println(service.refresh())
    // dispose posts the queued telemetry and shuts down the HTTP client's threads.
    service.dispose()
}
