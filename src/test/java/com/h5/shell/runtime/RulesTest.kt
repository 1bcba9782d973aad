/*
 * Plain JUnit tests, with no Android runner, of the pure decisions behind the shell. They cover
 * VersionGate's kill, floor and prompt order and NavigationPolicy's host matching. They also cover
 * FailoverPolicy's status codes and DomainProber's ping, redirect, host-parsing and entry-ordering
 * rules.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import com.h5.shell.protocol.ShellControl
import com.h5.shell.protocol.ShellKillRange
import com.h5.shell.protocol.ShellUpdateTarget
import com.h5.shell.runtime.DomainProber.OriginPingDecision
import com.h5.shell.runtime.NavigationPolicy.Decision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that the jobs rest on. */
class RulesTest {

    @Test
    fun versionGateOrdersKillThenFloorThenPrompt() {
        val latest = ShellUpdateTarget(versionCode = 3)
        // No shell control means no decision.
        assertEquals(VersionGate.Decision.None, VersionGate.evaluate(1, null))
        val killed = ShellControl(minVersion = 5, latest = latest, killSwitch = listOf(ShellKillRange(0, 0, "a"), ShellKillRange(1, 2, "b")))
        // Version 1 falls in the inclusive range 1..2, so Killed with its reason wins over
        // minVersion 5 and the update to 3; range 0..0 does not match.
        assertEquals(VersionGate.Decision.Killed("b"), VersionGate.evaluate(1, killed))
        // The reversed range 2..1 matches nothing, so the floor of 2 above version 1 gives
        // HardBlock carrying the latest target.
        assertEquals(VersionGate.Decision.HardBlock(latest), VersionGate.evaluate(1, ShellControl(minVersion = 2, latest = latest, killSwitch = listOf(ShellKillRange(2, 1)))))
        // Version 1 meets minVersion 1 and latest 3 is newer, so the result is only a soft prompt.
        assertEquals(VersionGate.Decision.SoftPrompt(latest), VersionGate.evaluate(1, ShellControl(minVersion = 1, latest = latest)))
        // Already at the latest code 3, so there is nothing to do.
        assertEquals(VersionGate.Decision.None, VersionGate.evaluate(3, ShellControl(latest = latest)))
    }

    @Test
    fun navigationKeepsManifestHostsAndSendsOthersOut() {
        val policy = NavigationPolicy(listOf(" Example.COM ", "::1", ""))
        // Scheme case, user info, port, path, query and fragment do not affect the match.
        assertEquals(Decision.StayInShell, policy.classifyMainFrame("HTTPS://user@example.com:8443/p?q#f"))
        // Bracketed IPv6 matches ::1, and plain http stays in the shell too.
        assertEquals(Decision.StayInShell, policy.classifyMainFrame("http://[::1]:8080/"))
        // Subdomains do not match, and the URL is trimmed before it is handed out.
        assertEquals(Decision.OpenExternal("https://a.example.com/"), policy.classifyMainFrame(" https://a.example.com/ "))
        // A backslash before @ keeps the URL from counting as example.com.
        assertEquals(Decision.OpenExternal("https://a.example\\@example.com/"), policy.classifyMainFrame("https://a.example\\@example.com/"))
        assertEquals(Decision.OpenExternal("https://"), policy.classifyMainFrame("https://"))
        // Non-web schemes, a URL with an empty scheme and null are all consumed.
        assertEquals(Decision.Consume, policy.classifyMainFrame("javascript:alert(1)"))
        assertEquals(Decision.Consume, policy.classifyMainFrame(":foo"))
        assertEquals(Decision.Consume, policy.classifyMainFrame(null))
        // New windows leave the shell even for a manifest host, and non-web schemes are consumed.
        assertEquals(Decision.OpenExternal("https://example.com/x"), policy.classifyNewWindow("https://example.com/x"))
        assertEquals(Decision.Consume, policy.classifyNewWindow("intent://x"))
    }

    @Test
    fun failoverOnServerErrorsAndLegalBlocksOnly() {
        // Every status from 500 to 599 fails over, plus 451. 403 fails over only when asked, and
        // 404 and 600 never do.
        assertTrue(FailoverPolicy.shouldFailoverOnHttpStatus(500))
        assertTrue(FailoverPolicy.shouldFailoverOnHttpStatus(599))
        assertTrue(FailoverPolicy.shouldFailoverOnHttpStatus(451))
        assertFalse(FailoverPolicy.shouldFailoverOnHttpStatus(403))
        assertTrue(FailoverPolicy.shouldFailoverOnHttpStatus(403, failoverOn403 = true))
        assertFalse(FailoverPolicy.shouldFailoverOnHttpStatus(404))
        assertFalse(FailoverPolicy.shouldFailoverOnHttpStatus(600))
    }

    @Test
    fun originPingNeedsTheSiteKeyAndFallsBackOn404() {
        // A success such as 204 counts only with the matching site key. A missing or different
        // key, or a redirect, is dead, and 404 means try /healthz.
        assertEquals(OriginPingDecision.ALIVE, DomainProber.originPingDecision(204, "k", "k"))
        assertEquals(OriginPingDecision.DEAD, DomainProber.originPingDecision(200, "other", "k"))
        assertEquals(OriginPingDecision.DEAD, DomainProber.originPingDecision(200, null, "k"))
        assertEquals(OriginPingDecision.DEAD, DomainProber.originPingDecision(302, "k", "k"))
        assertEquals(OriginPingDecision.TRY_HEALTHZ, DomainProber.originPingDecision(404, null, "k"))
    }

    @Test
    fun redirectCountsOnlyWhenItLandsOnAnOrigin() {
        val origins = setOf("a.com")
        // A 301 to A.com:444 counts, because the host is compared without case or port.
        assertTrue(DomainProber.redirectDecision(301, "https://A.com:444/x", origins))
        assertFalse(DomainProber.redirectDecision(302, "https://b.com/", origins))
        // The backslash-@ form does not land on a.com, a relative Location never counts, and a 200
        // is no redirect.
        assertFalse(DomainProber.redirectDecision(302, "https://b.com\\@a.com/", origins))
        assertFalse(DomainProber.redirectDecision(302, "/relative", origins))
        assertFalse(DomainProber.redirectDecision(200, "https://a.com/", origins))
        // hostOf strips IPv6 brackets, drops everything up to the last @, lowercases the host and
        // stops at ?. An unclosed bracket or an empty host gives null.
        assertEquals("::1", DomainProber.hostOf("https://[::1]:8080/"))
        assertEquals("h.com", DomainProber.hostOf("https://u:p@x@H.com?q"))
        assertNull(DomainProber.hostOf("https://[::1"))
        assertNull(DomainProber.hostOf("https:///path"))
    }

    @Test
    fun entriesSortByOrderKeepingManifestOrderOnTies() {
        val entries = listOf(
            DomainManifestEntry("c", "r", 2), DomainManifestEntry("a", "r", 1),
            DomainManifestEntry("b", "r", 1, kind = "rally"),
        )
        val manifest = DomainManifest("k", 1, 0, entries)
        // Sorted by order with ties kept in manifest order, so a and b at 1 come before c at 2.
        // The origin set leaves out the rally entry b.
        assertEquals(listOf("a", "b", "c"), DomainProber.orderedEntries(manifest).map { it.host })
        assertEquals(setOf("a", "c"), DomainProber.originHostSet(manifest))
    }
}
