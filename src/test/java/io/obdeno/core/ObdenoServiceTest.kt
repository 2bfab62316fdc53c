/*
 * These tests drive ObdenoService against a MockWebServer with in-memory storage. Each test queues
 * answers in the order the service will request them, so the order of calls matters. Fail-fast
 * mode answers an unplanned request with an error instead of leaving it waiting. The tests cover
 * ETag revalidation and change events, signature checks, variant caching, the signing-key socket
 * message, and telemetry on dispose.
 */
package io.obdeno.core

import io.obdeno.core.ObdenoException.*
import io.obdeno.core.models.*
import io.obdeno.core.models.ObdenoEvent.*
import io.obdeno.core.models.ObdenoLoadStatus.*
import io.obdeno.example.MapStorage
import java.security.*
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.zip.GZIPInputStream
import kotlin.test.*
import kotlinx.coroutines.*
import okhttp3.mockwebserver.*
import okio.Buffer

class ObdenoServiceTest {
    private val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(true) }
    /**
     * The trailing slash is trimmed so that the paths appended by the service do not start with a
     * double slash.
     */
    private val config = ObdenoConfig(server.url("").toString().trimEnd('/'), "key")
    private val storage = MapStorage()

    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    @Test fun refreshFetchesRevalidatesAndReportsChanges() = runBlocking<Unit> {
        // Three answers in order: a tagged first fetch, a 304 for the revalidation, then a "data"
        // body with no flags.
        server.enqueue(MockResponse().setBody("""{"defs":{"a":true}}""").setHeader("ETag", "v1"))
        server.enqueue(MockResponse().setResponseCode(304))
        answer("""{"data":{}}""")
        val events = mutableListOf<ObdenoEvent>()
        val service = ObdenoService(config.copy(onEvent = { events += it }), storage)
        assertEquals(FETCHED, service.refresh().status)
        assertEquals(ObdenoInitResponse(CACHED, mapOf("a" to true)), service.refresh())
        // The second recorded request is the revalidation, and it must carry the saved tag.
        assertEquals("v1", server.run { takeRequest(); takeRequest() }.getHeader("If-None-Match"))
        service.refresh()
        // The third refresh drops a, so Refreshed(empty) is followed by FeatureChanged(a, false).
        assertEquals(listOf(Refreshed(mapOf("a" to true)), Refreshed(mapOf()), FeatureChanged("a", false)), events)
    }

    @Test fun signedDefinitionsAreVerified() = runBlocking<Unit> {
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        val encoder = Base64.getUrlEncoder()
        // signedDefs lets the signed text differ from the defs that are sent, which produces a
        // mismatch.
        fun signed(defs: String, signedDefs: String = defs, time: Long = System.currentTimeMillis() / 1000) =
            Signature.getInstance("SHA256withRSA").run {
                initSign(keys.private)
                update("$time.$signedDefs".toByteArray())
                """{"defs":$defs,"timestamp":$time,"signature":"${encoder.encodeToString(sign())}"}"""
            }
        // The JWKS has no kid, so the envelope's null kid matches its only key; the modulus bytes
        // may carry a leading zero, which the verifier's positive BigInteger tolerates.
        val jwks = """{"keys":[{"n":"${encoder.encodeToString((keys.public as RSAPublicKey).modulus.toByteArray())}","e":"AQAB"}]}"""
        val service = ObdenoService(config.copy(verifySignatures = true), storage)
        // A timestamp of 1 is far outside the default 300-second window, so the refresh must fail.
        answer(signed("{}", time = 1))
        assertFailsWith<InvalidResponse> { service.refresh() }
        // A valid refresh needs two answers, the definitions and then the JWKS, which is then
        // expected in storage.
        answer(signed("""{"a":true}"""))
        answer(jwks)
        assertEquals(mapOf("a" to true), service.refresh().flags)
        assertEquals(jwks, storage.get("@obdeno:jwks"))
        // {} is sent but [] is signed; the JWKS now comes from storage, so no second answer is
        // queued.
        answer(signed("{}", "[]"))
        assertFailsWith<InvalidResponse> { service.refresh() }
    }

    @Test fun variantsReachDefinitionsAndInitStartsFromTheCacheWhenTheFetchFails() = runBlocking<Unit> {
        // The first service writes this variant snapshot into the shared storage.
        answer("""{"a":{"enabled":true,"variant":"blue"}}""")
        val variants = config.copy(enableVariants = true)
        assertEquals(EvaluatedDefinition(true, "blue"), ObdenoService(variants, storage).apply { refresh() }.definitions["a"])
        val service = ObdenoService(variants, storage)
        // Nothing is queued, so the fetch fails, yet the stored snapshot has already been applied.
        assertFailsWith<HttpError> { service.init() }
        assertIs<HttpError>(service.lastError)
        assertEquals(mapOf("a" to VariantFlagDefinition(true, "blue")), service.variantDefinitions)
        assertEquals(mapOf("a" to true), service.features)
    }

    @Test fun signingKeyMessageDropsTheJwksAndRefreshes() = runBlocking<Unit> {
        // Seeded so the test can see the message remove it.
        storage.set("@obdeno:jwks", "{}")
        val socket = MockResponse().withWebSocketUpgrade(object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) { webSocket.send("signing-key-updated") }
        })
        // /ws is upgraded to the socket that sends the message, and every other path gets an empty
        // definitions body.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path!!.startsWith("/ws")) socket else MockResponse().setBody("{}")
        }
        ObdenoService(config, storage).init()
        // Waits for the socket upgrade, init's fetch and the refresh triggered by the message, and
        // for the JWKS to be gone; the 5-second timeout fails the test otherwise.
        withTimeout(5000) { while (server.requestCount < 3 || storage.get("@obdeno:jwks") != null) delay(10) }
    }

    @Test fun disposePostsTelemetryAndRetires() = runBlocking<Unit> {
        val sent = mutableListOf<okhttp3.Request>()
        answer("{}")
        // The first post is answered with 503, which forces one retry, so sent[1] is the retried
        // batch.
        val service = ObdenoService(config.copy(telemetryTransport = { sent += it; TelemetryResponse(if (sent.size == 1) 503 else 202, "0") }), storage)
        service.refresh()
        service.dispose()
        val body = Buffer().also { sent[1].body!!.writeTo(it) }.inputStream()
        // The batch must be gzipped JSON that starts with the Refreshed event from the refresh.
        assertContains(GZIPInputStream(body).reader().readText(), """[{"type":"Refreshed","time":""")
        // After dispose, refresh returns RETIRED instead of throwing.
        assertEquals(RETIRED, service.refresh().status)
    }
}
