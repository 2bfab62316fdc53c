/*
 * Reads flag definitions, and checks the RS256 signature of "<timestamp>.<defs>" against a JWKS.
 */
package io.obdeno.core

import io.obdeno.core.ObdenoException.InvalidResponse
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import kotlin.math.abs
import kotlinx.serialization.json.*
import okhttp3.Response

/**
 * defsRaw is the exact text fed into the signature check.
 */
internal data class SignedEnvelope(val defsRaw: String, val signature: String, val timestamp: Long, val kid: String?)

internal object SignedDefsVerify {
    fun parseSignedEnvelope(body: String): SignedEnvelope {
        val root = Json.parseToJsonElement(body).jsonObject
        fun field(name: String) = root[name]?.jsonPrimitive?.contentOrNull
        // defs is the parsed element re-serialized rather than the received bytes, so the signer
        // must sign that same compact text; timestamp is accepted as a number or a numeric string,
        // and kid is optional.
        return SignedEnvelope(
            root["defs"]?.toString() ?: throw InvalidResponse("Missing defs"),
            field("signature") ?: throw InvalidResponse("Missing signature"),
            field("timestamp")?.toLongOrNull() ?: throw InvalidResponse("Missing timestamp"),
            field("kid"),
        )
    }

    fun assertEnvelopeFreshness(timestamp: Long, maxAgeSeconds: Long) {
        // An absolute difference, so timestamps too far in the future fail as well; with a limit
        // of 300, a timestamp of 1 is stale.
        if (abs(System.currentTimeMillis() / 1000 - timestamp) > maxAgeSeconds) throw InvalidResponse("Stale signed definitions")
    }

    fun verify(envelope: SignedEnvelope, jwks: String) {
        val keys = Json.parseToJsonElement(jwks).jsonObject["keys"]?.jsonArray.orEmpty().map { it.jsonObject }
        // With no kid the first key is used; an empty or missing "keys" array throws "No signing
        // key".
        val key = keys.firstOrNull { envelope.kid == null || it["kid"]?.jsonPrimitive?.contentOrNull == envelope.kid }
            ?: throw InvalidResponse("No signing key ${envelope.kid}")
        val decoder = Base64.getUrlDecoder()
        // Any failure while decoding n, e or the signature counts as a mismatch rather than a
        // separate error; signum 1 keeps a leading zero byte in n from changing the value.
        val valid = runCatching {
            fun number(name: String) = BigInteger(1, decoder.decode(key.getValue(name).jsonPrimitive.content))
            val signer = Signature.getInstance("SHA256withRSA")
            signer.initVerify(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(number("n"), number("e"))))
            // For example, timestamp 42 with defs {} makes the signed text "42.{}".
            signer.update("${envelope.timestamp}.${envelope.defsRaw}".toByteArray())
            signer.verify(decoder.decode(envelope.signature))
        }.getOrDefault(false)
        if (!valid) throw InvalidResponse("Signature does not match")
    }

    /**
     * Every value becomes a definition without a variant, and a root that is not an object throws.
     */
    fun parseEvaluatedDefinitions(defsRaw: String) = Json.parseToJsonElement(defsRaw).jsonObject.mapValues { EvaluatedDefinition(enabledOf(it.value)) }

    /** A flag is true/false, or an object with "enabled". */
    fun enabledOf(flag: JsonElement) = ((flag as? JsonObject)?.get("enabled") ?: flag).jsonPrimitive.booleanOrNull == true

    /**
     * Returns the raw JSON text of a top-level property, or null when it is absent.
     */
    fun extractRawJsonProperty(body: String, name: String) = Json.parseToJsonElement(body).jsonObject[name]?.toString()

    fun fetchJwks(response: Response): String {
        // Any non-2xx status becomes HttpError carrying the code and message.
        if (!response.isSuccessful) throw ObdenoException.HttpError(response.code, response.message)
        return response.body?.string() ?: throw InvalidResponse("Empty JWKS body")
    }
}
