/*
 * Turns a feature-flag HTTP response into an ObdenoInitResponse. A 304 reapplies the cached
 * definitions, and any other non-success status throws HttpError. A success parses either a
 * verified signed envelope or the plain body, as variant or plain definitions. The result is
 * applied, cached and stamped with the ETag and sync times under lifecycleLock, then announced.
 */
package io.obdeno.core

import io.obdeno.core.models.ObdenoEvent
import io.obdeno.core.models.ObdenoInitResponse
import io.obdeno.core.models.ObdenoLoadStatus
import io.obdeno.core.models.VariantFlagDefinition
import java.util.Date
import okhttp3.Response

internal suspend fun ObdenoService.fetchFeatureFlagsResponse(resp: Response): ObdenoInitResponse {
    // Not Modified has no body to parse, so only lastChecked moves and the cached snapshot is
    // reapplied and returned as CACHED.
    if (resp.code == 304) {
        synchronized(lifecycleLock) {
            ensureOwnerActive()
            lastChecked = Date()
        }
        val cached = loadCachedDefinitions()
        applyCachedSnapshot(cached)
        return ObdenoInitResponse(ObdenoLoadStatus.CACHED, cached.flags)
    }

    if (!resp.isSuccessful) {
        throw ObdenoException.HttpError(resp.code, resp.message)
    }

    val body = resp.body?.string()
        ?: throw ObdenoException.InvalidResponse("Empty response body")

    val defsRaw: String
    val parsed: Map<String, EvaluatedDefinition>
    var variantDefs: Map<String, VariantFlagDefinition>? = null
    var verifiedSig: String? = null
    var verifiedTs: Long? = null
    var verifiedKid: String? = null

    if (config.verifySignatures) {
        val envelope = SignedDefsVerify.parseSignedEnvelope(body)
        // Freshness is checked before fetching the JWKS, so a stale envelope fails without a key
        // request.
        SignedDefsVerify.assertEnvelopeFreshness(envelope.timestamp, config.maxSignatureAgeSeconds)
        val jwks = fetchJwks()
        SignedDefsVerify.verify(envelope, jwks)
        defsRaw = envelope.defsRaw
        verifiedSig = envelope.signature
        verifiedTs = envelope.timestamp
        verifiedKid = envelope.kid
        if (config.enableVariants) {
            variantDefs = parseVariantDefinitions(json.parseToJsonElement(defsRaw))
            parsed = variantDefinitionsToEvaluated(variantDefs)
        } else {
            parsed = SignedDefsVerify.parseEvaluatedDefinitions(envelope.defsRaw)
        }
    } else {
        // On the unsigned path, defsRaw is the raw "defs" property, else "data", else the whole
        // body, and it is what gets cached.
        defsRaw = SignedDefsVerify.extractRawJsonProperty(body, "defs")
            ?: SignedDefsVerify.extractRawJsonProperty(body, "data")
            ?: body
        if (config.enableVariants) {
            variantDefs = parseVariantDefinitions(json.parseToJsonElement(defsRaw))
            parsed = variantDefinitionsToEvaluated(variantDefs)
        } else {
            parsed = parseBodyDefinitions(body)
        }
    }

    val flagDefs = toBooleanDefinitions(parsed)

    // This is captured before applySnapshot replaces it; it is null on first load, so no change
    // notifications are sent then.
    val previousFlags = features
    applySnapshot(parsed, flagDefs, variantDefs)
    cacheFeatureFlags(flagDefs, defsRaw, verifiedTs, verifiedSig, verifiedKid)

    synchronized(lifecycleLock) {
        ensureOwnerActive()
        // The ETag is stored together with the URL it pairs with.
        eTag = resp.header("ETag")
        eTagContext = buildApiUrl()
        lastChecked = Date()
        lastSynced = Date()
        lastError = null
    }

    emitEvent(ObdenoEvent.Refreshed(flagDefs))
    if (previousFlags != null) notifyFeatureChanges(previousFlags, flagDefs)

    return ObdenoInitResponse(ObdenoLoadStatus.FETCHED, flagDefs)
}
