/*
 * Runs the SMB bridge that the page uses against a Samba server on loopback, which is started
 * before each test along with the app. Synchronous bridge calls go through sync, which runs them
 * on a shared "page" thread while the test thread pumps the main looper. Asynchronous requestJson
 * calls go through request, which waits for the completion script the app evaluates on the page
 * and parses the payload back out of it. mediaDir lays out files in the "media" share, and
 * saveMedia saves a guest profile for it; both feed the browsing and script-finding tests.
 */
package com.sydetor.app

import android.webkit.WebView
import com.sydetor.app.testing.SambaServer
import com.sydetor.app.testing.TestApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The SMB jobs as the page runs them through window.SydeTorSmb, against a real Samba server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SmbJobsTest {
    private lateinit var webView: WebView
    private lateinit var smb: MainActivity.SmbJsBridge

    /**
     * Runs before every test, so each one gets a freshly started server and app and a bridge taken
     * from the new page.
     */
    @Before
    fun startApp() {
        SambaServer.start()
        webView = TestApp.page(TestApp.start())
        smb = shadowOf(webView).getJavascriptInterface("SydeTorSmb") as MainActivity.SmbJsBridge
    }

    /** A synchronous bridge call on the page's JS thread while the main looper runs. */
    private fun <T> sync(call: () -> T): T {
        // Running the call off the test thread lets the main looper be pumped while it waits.
        val future = pageThread.submit(Callable(call))
        // Pumps for up to 60 s. get() then returns the value, or rethrows the call's exception
        // wrapped in an ExecutionException.
        TestApp.pump(60_000) { future.isDone }
        return future.get()
    }

    /** requestJson, answered by the script the app runs in the page: __sydeTorSmbComplete(id, payload). */
    private fun request(method: String, args: JSONObject): JSONObject {
        // The nanoTime suffix keeps ids unique, so a script left over from an earlier request
        // cannot match.
        val id = "req-$method-${System.nanoTime()}"
        smb.requestJson(id, method, args.toString())
        var script = ""
        // Polls the last evaluated script, keeping it, until it contains this request's
        // JSON-quoted id.
        assertTrue(TestApp.pump(60_000) {
            script = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            script.contains(JSONObject.quote(id))
        })
        assertTrue(script.startsWith("window.__sydeTorSmbComplete?.("))
        // Strips the call down to its arguments and wraps them in brackets: ("r1","{\"ok\":true}")
        // becomes ["r1","{\"ok\":true}"], whose second element parses to {"ok":true}.
        val callArgs = JSONArray("[" + script.substringAfter("?.(").removeSuffix(");") + "]")
        return JSONObject(callArgs.getString(1))
    }

    /** Saves a guest profile of the "media" share. Every parse of a host drops its first 6 characters
     * (a hidden literal), and a saved host is parsed again when loaded: 12 characters go before it. */
    private fun saveMedia(): String =
        JSONObject(sync { smb.saveProfileJson("""{"host":"smb://xxxxxx127.0.0.1","share":"media"}""") }).getString("")

    /**
     * Deletes and recreates the directory so earlier tests' files cannot show up. Each file holds
     * its own name, so "e.mp4" is 5 bytes.
     */
    private fun mediaDir(name: String, vararg files: String): File =
        File(SambaServer.share("media"), name).apply { deleteRecursively(); mkdirs(); files.forEach { File(this, it).writeText(it) } }

    @Test
    fun profilesAreSavedListedAndDeleted() {
        // Port, share and path come from the URL. The raw-string username WG\ann splits into
        // domain WG and user ann.
        val saved = JSONObject(sync { smb.saveProfileJson("""{"host":"smb://127.0.0.1:4455/media/Movies","username":"WG\\ann","password":"pw","label":"NAS"}""") })
        assertEquals("127.0.0.1", saved.getString("host"))
        assertEquals(4455, saved.getInt("port"))
        assertEquals("media", saved.getString("share"))
        assertEquals("ann", saved.getString("username"))
        assertEquals("WG", saved.getString("domain"))
        val id = saved.getString("")
        // With no port in the host, the default 445 is saved.
        val asyncSaved = request("saveProfile", JSONObject().put("profileJson", """{"host":"smb://127.0.0.1","share":"private"}"""))
        assertEquals(445, asyncSaved.getInt("port"))
        // Saving again with the first profile's id updates it rather than adding one; the list
        // still has two, in save order.
        sync { smb.saveProfileJson(JSONObject().put("", id).put("host", "smb://127.0.0.1").put("label", "Renamed").toString()) }
        val listed = JSONArray(sync { smb.listProfilesJson() })
        assertEquals(listOf(id, asyncSaved.getString("")), (0 until listed.length()).map { listed.getJSONObject(it).getString("") })
        assertEquals("Renamed", listed.getJSONObject(0).getString("label"))
        assertEquals("""{"ok":true}""", sync { smb.deleteProfileJson(id) })
        assertEquals(true, request("deleteProfile", JSONObject().put("profileId", asyncSaved.getString(""))).getBoolean("ok"))
        assertEquals("[]", sync { smb.listProfilesJson() })
        // A host with an @ and no share is refused with ok false.
        assertEquals("""{"ok":false,"error":""}""", request("saveProfile", JSONObject().put("profileJson", """{"host":"smb://a@b"}""")).toString())
    }

    @Test
    fun connectionTestListsSharesAndReportsFailures() {
        // A guest connection to the media share lists that share first.
        val guest = JSONObject(sync { smb.testConnectionJson("""{"host":"smb://127.0.0.1","share":"media"}""") })
        assertEquals(true, guest.getBoolean("ok"))
        assertEquals("media", guest.getJSONArray("shares").getString(0))
        val user = JSONObject(sync {
            smb.testConnectionJson("""{"host":"smb://127.0.0.1","username":"${SambaServer.USER}","password":"${SambaServer.PASSWORD}"}""")
        })
        assertEquals(true, user.getBoolean("ok"))
        // With the server's credentials, both shares are listed in this order.
        assertEquals(listOf("media", "private"), user.getJSONArray("shares").let { a -> (0 until a.length()).map(a::getString) })
        val wrong = JSONObject(sync {
            smb.testConnectionJson("""{"host":"smb://127.0.0.1","share":"private","username":"${SambaServer.USER}","password":"nope"}""")
        })
        assertEquals(false, wrong.getBoolean("ok"))
        // A failure is reported as host:port followed by a bracketed code.
        assertEquals("127.0.0.1:445 [SMB_SECURITY_POLICY]", wrong.getString("error"))
        // Binding port 0 and closing at once yields a loopback port with nothing listening, so the
        // connect fails with a network code.
        val freePort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val closed = JSONObject(sync { smb.testConnectionJson("""{"host":"smb://127.0.0.1:$freePort","share":"media"}""") })
        assertEquals(false, closed.getBoolean("ok"))
        assertTrue(closed.getString("error"), closed.getString("error").endsWith("[SMB_NETWORK]"))
    }

    @Test
    fun lanScanFindsNoPrefixAndAnswersAtOnce() {
        val started = System.nanoTime()
        val result = JSONObject(sync { smb.scanLanHostsJson() })
        // The scan must return within two seconds, with no hosts.
        assertTrue(System.nanoTime() - started < 2_000_000_000L)
        assertEquals(false, result.getBoolean(""))
        assertEquals("", result.getString("error"))
        assertEquals(0, result.getJSONArray("hosts").length())
    }

    @Test
    fun directoryIsBrowsedPageByPage() {
        // Five files plus the sub directory make 6 entries. With a page size of 4, that is offset
        // 0 (4 entries, hasMore) then offset 4 (2 entries).
        mediaDir("Browse", "e.mp4", "a.mp4", "d.mp4", "b.mp4", "c.mp4")
        File(SambaServer.share("media"), "Browse/sub").mkdirs()
        val id = saveMedia()
        val names = mutableListOf<String>()
        var offset = 0
        var page: JSONObject
        do {
            page = JSONObject(sync { smb.listDirJson(id, "Browse", offset, 4) })
            assertEquals(page.toString(), true, page.getBoolean("ok"))
            assertEquals(offset, page.getInt("offset"))
            val entries = page.getJSONArray("entries")
            (0 until entries.length()).map(entries::getJSONObject).forEach { e ->
                names += e.getString("name")
                assertEquals(e.getString("name") == "sub", e.getBoolean("isDir"))
                if (!e.getBoolean("isDir")) assertEquals(5L, e.getLong("size"))
            }
            // Each page's nextOffset feeds the next request, until hasMore turns false.
            offset = page.getInt("nextOffset")
        } while (page.getBoolean("hasMore"))
        assertEquals(6, page.getInt("total"))
        assertEquals(setOf("a.mp4", "b.mp4", "c.mp4", "d.mp4", "e.mp4", "sub"), names.toSet())
        // Six names with six distinct values means no entry repeats across pages.
        assertEquals(6, names.size)
        assertEquals(4, JSONObject(sync { smb.listDirJson(id, "Browse", 0, 4) }).getJSONArray("entries").length())
        assertEquals("""{"ok":true}""", sync { smb.closeBrowseJson(id) })
        // After closeBrowse, listing still works from offset 4, and the path "/Browse/" reaches
        // the same directory, giving the remaining 2 entries.
        assertEquals(2, JSONObject(sync { smb.listDirJson(id, "/Browse/", 4, 4) }).getJSONArray("entries").length())
        val missing = JSONObject(sync { smb.listDirJson(id, "Nowhere", 0, 4) })
        assertFalse(missing.getBoolean("ok"))
    }

    @Test
    fun scriptsBesideAVideoAreFound() {
        // Only clip.funscript and clip.Csv count: a differently cased extension still matches,
        // while clip.srt and other.funscript are excluded.
        mediaDir("Movies", "clip.mp4", "clip.funscript", "clip.Csv", "clip.srt", "other.funscript")
        val id = saveMedia()
        val result = request("findScripts", JSONObject().put("profileId", id).put("subPath", "Movies").put("videoName", "clip.mp4"))
        assertEquals(true, result.getBoolean("ok"))
        val names = result.getJSONArray("names")
        assertEquals(setOf("clip.funscript", "clip.Csv"), (0 until names.length()).map(names::getString).toSet())
    }

    companion object {
        /**
         * One daemon thread shared by every test instance. Being a daemon, it cannot keep the JVM
         * alive if a call never returns.
         */
        private val pageThread = Executors.newSingleThreadExecutor { Thread(it, "page").apply { isDaemon = true } }
    }
}
