/*
 * Runs DomainRefreshWorker once per test through TestListenableWorkerBuilder, against SiteBackend
 * servers that sign whatever manifestJson they are given. The worker fetches the site's manifest
 * and stores it only when it is a newer one of the same site, and it reports success whether it
 * stored it or not. A failed fetch gives retry. A stored manifest with no alive host also gives
 * retry, after rally peers are walked for a replacement. Every server made through serve is closed
 * after the test.
 */
package com.h5.shell.runtime

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import backend.SiteBackend
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.RallyEndpoint
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The background refresh and its rally rescue, run as WorkManager runs it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DomainRefreshWorkerTest {

    /**
     * A getter, so each use takes the application current at that moment rather than one captured
     * when the test class is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val backends = mutableListOf<SiteBackend>()

    /** The site on localhost, and its rally object host on 8445. */
    private lateinit var site: SiteBackend

    @Before
    fun startBackend() {
        site = serve(443, 8445)
        SiteBackend.trustInThisJvm()
    }

    @After
    fun stopBackends() = backends.forEach { it.close() }

    /**
     * With manifest null the server answers 503 on the domains path and 404 on the rally path.
     */
    private fun serve(vararg ports: Int, manifest: String? = null) =
        SiteBackend().also { b -> ports.forEach { b.listen(it) }; b.manifestJson = manifest; backends += b }

    private fun manifest(version: Int, host: String = "localhost", siteKey: String = "mulaohu", rally: String = "[]") =
        """{"siteKey":"$siteKey","version":$version,"issuedAt":1,"entries":[{"host":"$host","role":"primary","order":1}],"rally":$rally}"""

    private fun decode(json: String) = Json.decodeFromString(DomainManifest.serializer(), json)

    private fun runWorker(): Result =
        TestListenableWorkerBuilder.from(app, DomainRefreshWorker::class.java).build().startWork().get()

    @Test
    fun refreshStoresNewerSignedManifest() {
        site.manifestJson = manifest(2)
        assertEquals(Result.success(), runWorker())
        assertEquals(decode(manifest(2)), ShellConfig.currentManifest(app))
    }

    @Test
    fun rejectedEnvelopeSucceedsWithoutStoring() {
        site.manifestJson = manifest(1)
        assertEquals(Result.success(), runWorker())
        // Version 1 is not newer, so the store still reads as the factory manifest.
        assertEquals(ShellConfig.factoryManifest(app), ManifestStore(app).get())
    }

    @Test
    fun failedFetchRetries() {
        // No manifestJson, so the fetch gets 503 and the worker asks to retry.
        assertEquals(Result.retry(), runWorker())
        assertEquals(ShellConfig.factoryManifest(app), ManifestStore(app).get())
    }

    /** No host alive, so the rally peers are walked by order past a dead and a rejected one. */
    @Test
    fun rescueStoresFirstAcceptedRallyManifestAndRetries() {
        serve(8446, manifest = manifest(4))
        serve(8447, manifest = manifest(9, siteKey = "other"))
        site.manifestJson = manifest(3)
        val rally = """[
            {"kind":"https_object","locator":"https://localhost:8446/rally/domains.json","order":4},
            {"kind":"https_object","locator":"https://localhost:8449/rally/domains.json","order":1},
            {"kind":"https_object","locator":"https://localhost:8447/rally/domains.json","order":2},
            {"kind":"https_object","locator":"https://localhost:8445/rally/domains.json","order":3}]"""
        // The stored host 8449 is dead. Peers by order are 8449 (1), dead; 8447 (2), the wrong
        // site; 8445 (3), serving the site's version 3; and 8446 (4), whose version 4 is never
        // reached.
        ManifestStore(app).put(decode(manifest(2, host = "localhost:8449", rally = rally)))
        assertEquals(Result.retry(), runWorker())
        // Version 3 and not 4 shows the walk stops at the first accepted peer, and the result is
        // still retry.
        assertEquals(3, ManifestStore(app).get()!!.version)
    }

    @Test
    fun rescueWithoutValidPeerStoresNothing() {
        val stored = decode(manifest(2, host = "localhost:8449",
            rally = """[{"kind":"https_object","locator":"https://localhost:8449/rally/domains.json","order":1}]"""))
        ManifestStore(app).put(stored)
        assertEquals(Result.retry(), runWorker())
        assertEquals(stored, ManifestStore(app).get())
    }

    /** The DoH kind: the TXT answer names the URL of the signed manifest. */
    @Test
    fun dohPeerResolvesTxtToManifest() {
        site.manifestJson = manifest(3)
        // The peer takes RallyEndpoint's default kind, the DoH one, and its locator is the TXT
        // name queried at dohHost.
        val cached = decode(manifest(2)).copy(rally = listOf(RallyEndpoint(locator = "_manifest.mulaohu", order = 1)))
        val keys = ShellConfig.signingKeys(app)
        // No TXT record yet, so the DoH answer has status 3 and no Answer, and rescue gives null.
        assertNull(RallyRescue.rescue(keys, cached, dohHost = "localhost:8445"))
        site.txt["_manifest.mulaohu"] = "https://localhost:8445/rally/domains.json"
        assertEquals(3, RallyRescue.rescue(keys, cached, dohHost = "localhost:8445")?.version)
    }

    @Test
    fun dohAnswerMustBeAnHttpsTxtRecord() {
        // An http URL is refused even in a TXT record.
        assertNull(RallyRescue.parseDohTxtUrl("""{"Answer":[{"type":16,"data":"http://localhost/x"}]}"""))
        // Records of a type other than 16 and blank data are skipped, and the chosen URL is
        // trimmed.
        assertEquals("https://b/", RallyRescue.parseDohTxtUrl(
            """{"Answer":[{"type":1,"data":"https://a/"},{"type":16,"data":" "},{"type":16,"data":" https://b/ "}]}"""))
        // Text that is not JSON gives null instead of throwing.
        assertNull(RallyRescue.parseDohTxtUrl("not json"))
    }
}
