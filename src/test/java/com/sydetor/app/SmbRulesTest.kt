/*
 * Checks the pure rules behind the SMB jobs, one object per test and with no server needed. The
 * rules covered are: turning a host and share into an endpoint and a username into login
 * identities, mapping errors to codes and tagged diagnostics, renewing a failed playback read
 * once, sharing pooled connections through leases, and paging a directory forward. Each test feeds
 * fixed inputs and asserts the exact result. The smbError helper builds the nested SMB errors that
 * several rules look through.
 */
package com.sydetor.app

import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMB2MessageCommandCode
import com.hierynomus.mssmb2.SMBApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.EOFException
import java.io.InterruptedIOException
import java.net.SocketException

/** The rules the SMB jobs rest on. */
class SmbRulesTest {
    /**
     * Builds an SMB error that carries the status's numeric value on a read command. The optional
     * cause lets a test bury a socket error beneath an SMB status.
     */
    private fun smbError(status: NtStatus, cause: Throwable? = null) =
        SMBApiException(status.value, SMB2MessageCommandCode.SMB2_READ, cause)

    @Test
    fun connectionPolicyParsesEndpointsIdentitiesAndErrorCodes() {
        // Every host loses its first 6 characters (a hidden literal): hosts are written "smb://...".
        val policy = SmbConnectionPolicy
        // A bracketed IPv6 host is unwrapped and its explicit port kept. The first path segment
        // becomes the share, and deeper segments are dropped.
        assertEquals(SmbConnectionPolicy.Endpoint("fe80::1", 4450, "Media"), policy.parseEndpoint(445, "smb://[fe80::1]:4450/Media/Movies", ""))
        // With no port in the host, the default passed as the first argument applies, and the
        // share comes from the argument.
        assertEquals(SmbConnectionPolicy.Endpoint("::1", 445, "Share"), policy.parseEndpoint(445, "smb://[::1]", "Share"))
        // An unbracketed IPv6 address keeps all its colons as host text instead of having a port
        // split off.
        assertEquals(SmbConnectionPolicy.Endpoint("fe80::2", 445, ""), policy.parseEndpoint(445, "smb://fe80::2", ""))
        // Surrounding spaces are trimmed and a backslash ends the host part. The share argument,
        // also trimmed and cut at its backslash, wins over the share written in the host.
        assertEquals(SmbConnectionPolicy.Endpoint("nas", 1445, "Other"), policy.parseEndpoint(445, " smb://nas:1445\\Share ", " Other\\x "))
        // These are rejected in turn: a port above 65535, a non-numeric port, text after the
        // closing bracket, empty brackets, user info before the host, and no host at all.
        listOf("smb://nas:99999", "smb://nas:port", "smb://[::1]x", "smb://[]", "smb://u@nas", "smb://").forEach { host ->
            assertThrows(host, IllegalArgumentException::class.java) { policy.parseEndpoint(445, host, "") }
        }
        // A default port of 0 is refused even for a valid host.
        assertThrows(IllegalArgumentException::class.java) { policy.parseEndpoint(0, "smb://nas", "") }

        // The domain before the backslash is split off and the username trimmed, which gives one
        // non-anonymous identity.
        assertEquals(listOf(SmbConnectionPolicy.Identity("ann", "pw", "WG", false)), policy.identitiesFor(" WG\\ann ", "pw", ""))
        // An explicit domain argument replaces the domain written in the username.
        assertEquals("DOM", policy.identitiesFor("WG\\ann", "pw", "DOM").single().domain)
        // With no credentials, two identities come back in order: anonymous first, then a Guest
        // login.
        assertEquals(listOf(true to "", false to "Guest"), policy.identitiesFor("", "", "").map { it.anonymous to it.username })
        // A password with no username is refused, and so is a domain with nothing after its
        // backslash.
        assertThrows(IllegalArgumentException::class.java) { policy.identitiesFor("", "pw", "") }
        assertThrows(IllegalArgumentException::class.java) { policy.identitiesFor("WG\\", "pw", "") }

        // A refusal anywhere in the chain is SMB_SERVER_BUSY; a hidden "" entry of the next rule matches every other error.
        assertEquals("SMB_SERVER_BUSY", policy.errorCode(RuntimeException("x", smbError(NtStatus.STATUS_REQUEST_NOT_ACCEPTED))))
        // A logon failure, a refused TCP connection and a bare argument error all map to the same
        // code here.
        listOf(smbError(NtStatus.STATUS_LOGON_FAILURE), java.net.ConnectException("Connection refused"), IllegalArgumentException()).forEach {
            assertEquals("SMB_SECURITY_POLICY", policy.errorCode(it))
        }
    }

    @Test
    fun readDiagnosticTagsCodeStatusAndStage() {
        // The refusal is thrown inside a READ stage nested in an OPEN stage. The Rejected that
        // escapes keeps the inner READ stage, as the describe tags below show.
        val refused = assertThrows(SmbServerPressure.Rejected::class.java) {
            SmbServerPressure.track(SmbServerPressure.Stage.OPEN) {
                SmbServerPressure.track(SmbServerPressure.Stage.READ) { throw smbError(NtStatus.STATUS_REQUEST_NOT_ACCEPTED) }
            }
        }
        // describe joins bracketed tags in a fixed order: error code, then SMB status name, then
        // stage.
        assertEquals("[SMB_SERVER_BUSY] [STATUS_REQUEST_NOT_ACCEPTED] [SMB_STAGE_READ]", SmbReadDiagnostic.describe(refused))
        // The too-large message is found through the cause. With no SMB status and no tracked
        // stage, only the code tag appears. It is the same message SmbWholeFileReader throws for
        // an oversized file.
        assertEquals("[SMB_SCRIPT_TOO_LARGE]", SmbReadDiagnostic.describe(RuntimeException(IllegalStateException("smb file too large"))))
        // An SMB status inside a wrapper is still found and named, and an error raised outside
        // track carries no stage tag.
        assertEquals("[SMB_PATH_NOT_FOUND] [STATUS_OBJECT_NAME_NOT_FOUND]", SmbReadDiagnostic.describe(RuntimeException(smbError(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND))))
        assertEquals("[SMB_READ_NOT_SUPPORTED] [STATUS_INVALID_INFO_CLASS]", SmbReadDiagnostic.describe(smbError(NtStatus.STATUS_INVALID_INFO_CLASS)))
        assertEquals("[SMB_SECURITY_POLICY] [STATUS_ACCESS_DENIED]", SmbReadDiagnostic.describe(smbError(NtStatus.STATUS_ACCESS_DENIED)))
        val plain = SocketException("reset")
        // Errors that are not refusals leave track unwrapped, as the very same instance.
        assertSame(plain, assertThrows(SocketException::class.java) { SmbServerPressure.track(SmbServerPressure.Stage.LIST) { throw plain } })
    }

    @Test
    fun playbackRecoveryRenewsOnceOnlyForRetryableFailures() {
        // Feeds readWithRenew one result per call, in order, and counts renewals. Every call must
        // ask for offset 100 again. A call beyond the given results would fail with an index
        // error, so each case also pins how many reads happen.
        fun run(vararg results: () -> Int): Pair<Int, Int> {
            var renewals = 0
            var call = 0
            val read = SmbPlaybackRecovery.readWithRenew(100, { offset -> assertEquals(100, offset); results[call++]() }, { renewals++ })
            return read to renewals
        }
        assertEquals(5 to 0, run({ 5 }))
        // A zero-byte read counts as a failure: the reader is renewed once, and the retried read's
        // 7 is returned.
        assertEquals(7 to 1, run({ 0 }, { 7 }))
        assertEquals(3 to 1, run({ throw SocketException("Broken pipe") }, { 3 }))
        assertEquals(2 to 1, run({ throw smbError(NtStatus.STATUS_NETWORK_SESSION_EXPIRED) }, { 2 }))
        // After its one renewal the retry reads -1, which ends as EOFException instead of a second
        // renewal.
        assertThrows(EOFException::class.java) { run({ 0 }, { -1 }) }
        // The first SMB status decides even when a socket error lies beneath it; cancellations never renew.
        assertThrows(SMBApiException::class.java) { run({ throw smbError(NtStatus.STATUS_ACCESS_DENIED, SocketException("socket closed")) }) }
        assertThrows(InterruptedIOException::class.java) { run({ throw InterruptedIOException() }) }
        // The timeout is found as a cause beneath a generic wrapper.
        assertTrue(SmbPlaybackRecovery.isRetryable(RuntimeException(java.util.concurrent.TimeoutException())))
        // An unrelated state error is not retryable.
        assertFalse(SmbPlaybackRecovery.isRetryable(IllegalStateException("bad request")))
    }

    @Test
    fun playbackPoolSharesLeasesAndDisposesRetiredGenerations() {
        val connected = mutableListOf<String>()
        val disposed = mutableListOf<String>()
        // The connector names each handle key#n, where n is the number of connections made so far.
        // The name therefore shows whether a lease reused a handle or reconnected. The disposer
        // logs every handle it receives.
        val pool = SmbPlaybackPool<String, String>({ key -> "$key#${connected.size}".also { connected += it } }, { disposed += it })
        val first = pool.lease("a")
        val second = pool.lease("a")
        assertEquals("a#0", second.handle)
        assertEquals(listOf("a#0"), connected)
        // The double close must count only once, since the evictIdle(0) below leaves a#0 alone
        // while second is still open.
        first.close(); first.close()
        pool.evictIdle(0)
        assertEquals(emptyList<String>(), disposed)
        // release retires the a#0 generation: the next lease for a connects afresh as a#1. a#0 is
        // still not disposed while second holds it.
        second.release()
        assertEquals("a#1", pool.lease("a").handle)
        assertEquals(emptyList<String>(), disposed)
        // Closing the last lease on a retired handle disposes that handle at once, without waiting
        // for eviction.
        second.close()
        assertEquals(listOf("a#0"), disposed)
        pool.lease("b").close()
        // A large idle threshold leaves b#2, closed moments ago, in the pool. evictIdle(0) then
        // disposes it, while a#1, still leased, stays.
        pool.evictIdle(60_000_000_000L)
        assertEquals(listOf("a#0"), disposed)
        pool.evictIdle(0)
        assertEquals(listOf("a#0", "b#2"), disposed)
        // The evicted key reconnects, which gives b#3.
        assertEquals("b#3", pool.lease("b").handle)
    }

    @Test
    fun directoryPagerSkipsHiddenEntriesAndPagesForwardOnly() {
        // Positions count visible entries only: the filter drops . and .., so position 0 is a.
        val pager = SmbDirectoryPager(listOf(".", "..", "a", "b", "c", "d", "e").iterator()) { it != "." && it != ".." }
        assertEquals(SmbDirectoryPager.Page(arrayListOf("a", "b"), 2, true), pager.readPage(0, 2))
        // Asking from 3 skips c. Then d and e exhaust the iterator, so the page reports position 5
        // and no more entries.
        assertEquals(SmbDirectoryPager.Page(arrayListOf("d", "e"), 5, false), pager.readPage(3, 2))
        assertEquals(5, pager.position)
        // The pager only moves forward, so a start before the current position is refused.
        assertThrows(IllegalArgumentException::class.java) { pager.readPage(1, 2) }
        // Page sizes must lie between 1 and 250.
        assertThrows(IllegalArgumentException::class.java) { pager.readPage(5, 0) }
        assertThrows(IllegalArgumentException::class.java) { pager.readPage(5, 251) }
        // At the end, a valid request gets an empty page at the same position.
        assertEquals(SmbDirectoryPager.Page(arrayListOf<String>(), 5, false), pager.readPage(5, 250))
    }
}
