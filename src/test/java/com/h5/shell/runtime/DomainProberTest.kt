/*
 * Tests DomainProber against SiteBackend servers on loopback, each port set up to look alive, dead
 * or misleading, with localhost:8449 left without a listener. probeEntry checks one entry by its
 * kind. firstAlive walks entries by their order field, and firstAliveRaced starts probes staggered
 * yet still returns the best-ranked alive one.
 */
package com.h5.shell.runtime

import backend.SiteBackend
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Probing over HTTPS against the backend stand-in, on the app's host. */
@RunWith(RobolectricTestRunner::class)
class DomainProberTest {

    private lateinit var backend: SiteBackend

    @Before
    fun startBackend() {
        // 443 and 8443 are normal, 8446 reports another site key, and 8447 answers ping with 404
        // so that only /healthz shows it is up. 8444 redirects to an origin and 8448 to a foreign
        // host.
        backend = SiteBackend().listen(443).listen(8443)
            .listen(8446, siteKey = "other")
            .listen(8447, legacy = true)
            .listen(8444, redirectTo = "https://localhost/")
            .listen(8448, redirectTo = "https://elsewhere.example/")
        SiteBackend.trustInThisJvm()
    }

    @After
    fun stopBackend() = backend.close()

    private companion object {
        const val DEAD = "localhost:8449"
    }

    private fun entry(host: String, order: Int = 1, kind: String? = null) = DomainManifestEntry(host, "r", order, kind)

    /**
     * Redirect entries count as alive only when they land on a host in this origin set.
     */
    private fun alive(entry: DomainManifestEntry) = DomainProber.probeEntry(entry, "mulaohu", setOf("localhost"))

    @Test
    fun probesEachEntryByItsKind() {
        assertTrue(alive(entry("localhost")))
        assertFalse(alive(entry("localhost:8446")))
        assertTrue(alive(entry("localhost:8447")))
        assertFalse(alive(entry(DEAD)))
        assertTrue(alive(entry("localhost:8444", kind = "redirect")))
        assertFalse(alive(entry("localhost:8448", kind = "redirect")))
        // A rally entry is never alive, even though its host serves the site.
        assertFalse(alive(entry("localhost", kind = "rally")))
    }

    @Test
    fun sequentialProbeTakesFirstAliveInOrderSkippingRally() {
        val manifest = DomainManifest("mulaohu", 1, 0, listOf(
            entry("localhost", 4), entry("localhost:8443", 3), entry(DEAD, 2), entry("localhost", 1, kind = "rally"),
        ))
        // By order, the rally entry (1) is skipped and the dead one (2) fails, so localhost:8443
        // (3) wins; excluding it leaves localhost (4).
        assertEquals("localhost:8443", DomainProber.firstAlive(manifest)?.host)
        assertEquals("localhost", DomainProber.firstAlive(manifest, skipHost = "localhost:8443")?.host)
    }

    @Test
    fun racedProbePicksFirstAliveByRankOrNull() = runBlocking {
        val manifest = DomainManifest("mulaohu", 1, 0, listOf(
            entry(DEAD, 1), entry("localhost:8446", 2), entry("localhost:8447", 3), entry("localhost", 4),
        ))
        // Both 8447 and localhost are alive, but order 3 beats 4 even with probes 1 s apart. With
        // only the dead and wrong-site entries the result is null.
        assertEquals("localhost:8447", DomainProber.firstAliveRaced(manifest, staggerMs = 1_000)?.host)
        assertNull(DomainProber.firstAliveRaced(manifest.copy(entries = manifest.entries.take(2)), staggerMs = 50))
    }
}
