/*
 * Checks an SMB profile given as JSON and returns a JSON string with ok, shares and one of error,
 * hint or matchedShare. A pooled connection from existingForProbe is tried first; if there is
 * none, it lists no shares, or it turns out closed, the code checks TCP reachability and opens a
 * fresh session. That session is held in sessionToClose so the finally block closes it, unless it
 * is handed to the warm cache. Any Throwable becomes a user-facing error, and shares is always
 * present in the result.
 */
package com.sydetor.app

import android.util.Log
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.DiskShare
import org.json.JSONArray
import org.json.JSONObject
import java.util.EnumSet

internal class SmbBridgeTestConnectionTask(private val json: String) : () -> String {
    override fun invoke(): String {
        val out = JSONObject()
        var sessionToClose: SmbBridge.SessionHolder? = null
        var profile: SmbBridge.Profile? = null
        try {
            profile = SmbBridge.profileFromJson(JSONObject(json))
            Log.i("SmbBridge", "testConnection host=${profile.host} port=${profile.port} share=${profile.share}")

            // The lease is closed in the finally below on every path, including the early success
            // return.
            val poolLease = SmbBridge.existingForProbe(profile)
            if (poolLease != null) {
                try {
                    val holder = poolLease.handle
                    val shares =
                        if (profile.share.isBlank()) {
                            SmbBridge.listRemoteShares(holder.session, profile)
                        } else {
                            holder.share.openDirectory("", EnumSet.of(AccessMask.FILE_LIST_DIRECTORY), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null).close()
                            listOf(profile.share)
                        }
                    if (shares.isNotEmpty()) {
                        out.put("shares", JSONArray(shares))
                        out.put("ok", true)
                        return out.toString()
                    }
                } catch (e: Exception) {
                    // Other failures propagate to the outer catch and become a user-facing error.
                    if (!SmbBridge.isClosedSmbConnection(e)) throw e
                    // The pooled connection is dead: drop it and fall back to a fresh session
                    poolLease.release()
                } finally {
                    poolLease.close()
                }
            }

            // Unreachable hosts get an SMB_NETWORK error before any session is attempted.
            if (!SmbBridge.tcpReachable(profile.host, profile.port, 3000)) {
                out.put("ok", false)
                out.put("error", "无法连接 ${profile.host}:${profile.port}，请检查地址与防火墙 [SMB_NETWORK]")
                out.put("shares", JSONArray())
                return out.toString()
            }

            val session = SmbBridge.openSession(profile, profile.share)
            sessionToClose = session
            val share = profile.share
            val listed =
                if (share.isNotBlank()) {
                    // A named share is not enumerated; the connect below verifies it.
                    listOf(share)
                } else {
                    SmbBridge.listRemoteShares(session.session, profile)
                }
            out.put("shares", JSONArray(listed))
            Log.i("SmbBridge", "testConnection shares=$listed")

            val resolved = SmbBridge.resolveShareName(profile.share, listed)
            // An empty list cannot disprove the name, so that case goes on to the connect below.
            if (profile.share.isNotBlank() && resolved == null && listed.isNotEmpty()) {
                out.put("ok", false)
                out.put(
                    "error",
                    "找不到共享「${profile.share}」。可用：${listed.joinToString("、")} [SMB_PATH_NOT_FOUND]",
                )
                return out.toString()
            }

            // ifBlank is inline, so these returns leave invoke directly.
            val shareName = (resolved ?: profile.share).ifBlank {
                if (listed.isEmpty()) {
                    out.put("ok", false)
                    out.put(
                        "error",
                        "已连接服务器但未获取到共享列表，请手动填写共享名，或填写账号密码后重试 [SMB_ENUM_UNAVAILABLE]",
                    )
                    return out.toString()
                }
                out.put("ok", true)
                out.put("hint", "请从共享列表中选择一项")
                SmbBridge.cacheWarmSession(profile, session)
                // The session now belongs to the warm cache and must stay open
                sessionToClose = null
                return out.toString()
            }
            (session.session.connectShare(shareName) as DiskShare).close()
            out.put("ok", true)
            if (resolved != null && !resolved.equals(profile.share, ignoreCase = true)) {
                out.put("matchedShare", resolved)
            }
            return out.toString()
        } catch (e: Throwable) {
            Log.w("SmbBridge", "testConnection failed", e)
            out.put("ok", false)
            out.put("error", SmbBridge.userFacingError(e, profile))
            // Shares listed before the failure are kept.
            if (!out.has("shares")) out.put("shares", JSONArray())
        } finally {
            sessionToClose?.let { SmbBridge.closeSession(it) }
        }
        return out.toString()
    }
}
