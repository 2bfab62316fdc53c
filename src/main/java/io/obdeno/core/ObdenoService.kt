/*
 * The feature-flag client: fetches, checks, caches and applies the flags.
 */
package io.obdeno.core

import io.obdeno.core.models.*
import java.util.Date
import kotlinx.coroutines.*
import kotlinx.serialization.json.*
import okhttp3.*

class ObdenoService(val config: ObdenoConfig, internal val delegateStorage: ObdenoStorage) {
    // Snapshot decoded from storage, where flags is derived from definitions and variants stays
    // null unless variant parsing is on.
    internal class CachedDefinitions(val flags: Map<String, Boolean>, val definitions: Map<String, EvaluatedDefinition>, val variants: Map<String, VariantFlagDefinition>?)

    // Every storage read and write in this class goes through this wrapper rather than through
    // delegateStorage.
    internal val storage = OwnerCheckedStorage(this)
    // dispose sets retired and applySnapshot checks it while holding this lock, so no snapshot is
    // published once dispose has taken the lock.
    internal val lifecycleLock = Any()
    internal val json = Json
    private val client = OkHttpClient()
    private val telemetry = TelemetryReporter(client, "${config.apiUrl}/telemetry", config.telemetryTransport)
    // WebSocket messages are handled here, and dispose cancels the scope.
    private val scope = CoroutineScope(Dispatchers.IO)
    private var socket: WebSocket? = null
    // Volatile so that ensureOwnerActive sees dispose's write from any thread without taking the
    // lock.
    @Volatile private var retired = false

    /** The applied flags; null until the first snapshot. */
    var features: Map<String, Boolean>? = null
        internal set
    var definitions: Map<String, EvaluatedDefinition> = emptyMap()
        internal set
    var variantDefinitions: Map<String, VariantFlagDefinition>? = null
        internal set
    var lastChecked: Date? = null
        internal set
    var lastSynced: Date? = null
        internal set
    var lastError: Exception? = null
        internal set
    // The tag is sent back only while eTagContext equals buildApiUrl(), so a tag saved for one URL
    // is never replayed against another.
    internal var eTag: String? = null
    internal var eTagContext: String? = null

    /** Applies the cached snapshot, opens the update socket, then refreshes. */
    suspend fun init(): ObdenoInitResponse = try {
        // The stored snapshot is applied before any network call, so flags are available even when
        // the fetch below fails.
        storage.get("@obdeno:features")?.let { applyCachedSnapshot(loadCachedDefinitions(it)) }
        socket = client.newWebSocket(Request.Builder().url("${config.apiUrl}/ws/${config.clientKey}").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // runCatching keeps a failing message from surfacing on the listener.
                scope.launch { runCatching { handleWebSocketMessage(text) } }
            }
        })
        // init returns refresh's result, and any failure other than Retired propagates to the
        // caller.
        refresh()
    } catch (e: ObdenoException.Retired) {
        // A disposed service yields a response value here instead of an exception.
        initRetiredResponseRef(this)()
    }

    /** Fetches the flags; CACHED when they are unchanged. */
    suspend fun refresh(): ObdenoInitResponse = try {
        // Checked first so that a disposed service makes no request; the resulting Retired is
        // caught below.
        ensureOwnerActive()
        val request = Request.Builder().url(buildApiUrl())
        // For example, after a response tagged v1 the next request carries If-None-Match: v1, and
        // a 304 answer then reports CACHED with the current flags.
        if (eTagContext == buildApiUrl()) eTag?.let { request.header("If-None-Match", it) }
        call(request.build()) { fetchFeatureFlagsResponse(it) }
    } catch (e: ObdenoException.Retired) {
        refreshRetiredResponseRef(this)()
    } catch (e: Exception) {
        // The failure is recorded for later inspection and also rethrown.
        lastError = e
        throw e
    }

    /** Retires the service and posts the queued telemetry. */
    suspend fun dispose() {
        // Taken under the lock so it cannot interleave with applySnapshot.
        synchronized(lifecycleLock) { retired = true }
        // 1000 is the normal-closure code.
        socket?.close(1000, null)
        scope.cancel()
        telemetry.flushOnDispose()
        // The client's threads are shut down only after the telemetry flush has returned.
        client.dispatcher.executorService.shutdown()
    }

    internal fun ensureOwnerActive() {
        if (retired) throw ObdenoException.Retired()
    }

    internal fun buildApiUrl() = "${config.apiUrl}/features/${config.clientKey}"

    // Reports the last applied flags, or an empty map before any snapshot.
    internal fun retiredResponse() = ObdenoInitResponse(ObdenoLoadStatus.RETIRED, features.orEmpty())

    // The blocking execute runs on the IO dispatcher, and use closes the response after block,
    // even if block throws.
    private suspend fun <T> call(request: Request, block: suspend (Response) -> T): T =
        withContext(Dispatchers.IO) { client.newCall(request).execute() }.use { withResponse(block, it) }

    // The stored JWKS wins; only when none is stored is /jwks fetched, and its body is then stored
    // for later calls.
    internal suspend fun fetchJwks(): String = storage.get("@obdeno:jwks")
        ?: call(Request.Builder().url("${config.apiUrl}/jwks").build(), ::fetchJwksBody).also { storage.set("@obdeno:jwks", it) }

    // {"a":{"enabled":true,"variant":"blue"}} gives (true, "blue"), while a bare {"b":false} gives
    // (false, null).
    internal fun parseVariantDefinitions(defs: JsonElement) = defs.jsonObject.mapValues { (_, flag) ->
        VariantFlagDefinition(SignedDefsVerify.enabledOf(flag), (flag as? JsonObject)?.get("variant")?.jsonPrimitive?.contentOrNull)
    }

    internal fun variantDefinitionsToEvaluated(variants: Map<String, VariantFlagDefinition>) =
        variants.mapValues { EvaluatedDefinition(it.value.enabled, it.value.variant) }

    // Takes "defs", then "data", then the whole body; for example {"data":{}} yields no flags.
    internal fun parseBodyDefinitions(body: String): Map<String, EvaluatedDefinition> {
        val root = json.parseToJsonElement(body).jsonObject
        return SignedDefsVerify.parseEvaluatedDefinitions((root["defs"] ?: root["data"] ?: root).toString())
    }

    internal fun toBooleanDefinitions(definitions: Map<String, EvaluatedDefinition>) = definitions.mapValues { it.value.enabled }

    // All three fields are swapped together; a retired service throws Retired and keeps its old
    // snapshot.
    internal fun applySnapshot(defs: Map<String, EvaluatedDefinition>, flags: Map<String, Boolean>, variants: Map<String, VariantFlagDefinition>?) = synchronized(lifecycleLock) {
        ensureOwnerActive()
        definitions = defs
        features = flags
        variantDefinitions = variants
    }

    // flags is stored as a JSON object but defs as a JSON string of raw text, which is the form
    // loadCachedDefinitions reads back through jsonPrimitive.content.
    internal suspend fun cacheFeatureFlags(flags: Map<String, Boolean>, defsRaw: String, timestamp: Long?, signature: String?, kid: String?) {
        val cached = buildJsonObject {
            put("flags", JsonObject(flags.mapValues { JsonPrimitive(it.value) }))
            put("defs", defsRaw)
            put("timestamp", timestamp)
            put("signature", signature)
            put("kid", kid)
        }
        storage.set("@obdeno:features", cached.toString())
    }

    // Input falls back from the argument to storage to "{}", and a missing "defs" also yields no
    // flags; with variants on, the definitions come from the variant map so variant names survive.
    internal suspend fun loadCachedDefinitions(stored: String? = null): CachedDefinitions {
        val cached = json.parseToJsonElement(stored ?: storage.get("@obdeno:features") ?: "{}").jsonObject
        val defsRaw = cached["defs"]?.jsonPrimitive?.content ?: "{}"
        val variants = if (config.enableVariants) parseVariantDefinitions(json.parseToJsonElement(defsRaw)) else null
        val definitions = variants?.let(::variantDefinitionsToEvaluated) ?: SignedDefsVerify.parseEvaluatedDefinitions(defsRaw)
        return CachedDefinitions(toBooleanDefinitions(definitions), definitions, variants)
    }

    internal fun applyCachedSnapshot(cached: CachedDefinitions) = applySnapshot(cached.definitions, cached.flags, cached.variants)

    // Telemetry is queued before the callback runs, and an exception from onEvent propagates to
    // the caller.
    internal fun emitEvent(event: ObdenoEvent) {
        telemetry.record(event)
        config.onEvent(event)
    }

    // A removed flag reads false.
    internal fun notifyFeatureChanges(previous: Map<String, Boolean>, current: Map<String, Boolean>) {
        // The union of keys catches removals, with a missing flag counting as false: previous
        // {a:true} and current {} give FeatureChanged(a, false), while a newly added false flag
        // emits nothing.
        for (key in previous.keys + current.keys) {
            val enabled = current[key] ?: false
            if (enabled != (previous[key] ?: false)) emitEvent(ObdenoEvent.FeatureChanged(key, enabled))
        }
    }
}
