/*
 * Produces one page of a directory listing, as a JSON string, for a saved profile. It clamps the
 * paging inputs and fetches the page through SmbBridge.directoryPage, retrying once when the
 * connection was closed. Each entry then becomes an object with name, isDir and an optional size.
 * Every failure is caught and reported in the same JSON shape with ok false, so callers always
 * receive a string.
 */
package com.sydetor.app

import android.os.SystemClock
import android.util.Log
import com.hierynomus.msfscc.FileAttributes
import org.json.JSONArray
import org.json.JSONObject

class ListDirJsonBlock(private val profileId: String, private val subPath: String, private val offset: Int, private val limit: Int) : () -> String {
	override fun invoke(): String {
		val started = SystemClock.elapsedRealtime()
		val response = JSONObject()
		val entries = JSONArray()
		try {
			val profile = SmbBridge.loadProfile(profileId)
			Log.i(
				"SmbBridge",
				"listDir profile=" + profile.host + "/" + profile.share + " subPath=" + subPath
			)
			// Negative offsets start at 0.
			val safeOffset = offset.coerceAtLeast(0)
			// A limit of 0 or less defaults to 120 and larger values are capped at 250, so 500
			// becomes 250.
			val safeLimit = if (limit > 0) limit.coerceAtMost(SmbBridge.MAX_PAGE_SIZE) else SmbBridge.DEFAULT_PAGE_SIZE
			val page = try {
				SmbBridge.directoryPage(profile, SmbBridge.normalizeDir(subPath), safeOffset, safeLimit)
			} catch (primary: Throwable) {
				// Only a closed connection earns the single retry, and every other error jumps to
				// the outer catch.
				if (!SmbBridge.isClosedSmbConnection(primary)) {
					throw primary
				} else {
					SmbBridge.directoryPage(profile, SmbBridge.normalizeDir(subPath), safeOffset, safeLimit)
				}
			}
			val rawEntries = page.items
			Log.i(
				"SmbBridge",
				"listDir incremental count=" + rawEntries.size + " offset=" + safeOffset + " more=" + page.hasMore
			)
			for (file in rawEntries) {
				val e = JSONObject()
				e.put("name", file.fileName)
				// Attribute bit 0x10 marks a directory, and size is sent only for files.
				val isDirectory = (file.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
				e.put("isDir", isDirectory)
				if (!isDirectory) {
					e.put("size", file.endOfFile)
				}
				entries.put(e)
			}
			response.put("ok", true)
			response.put("entries", entries)
			val nextOffset = page.nextOffset
			response.put("offset", safeOffset)
			response.put("nextOffset", nextOffset)
			// total is reported only on the last page, where it is taken from nextOffset.
			if (!page.hasMore) {
				response.put("total", nextOffset)
			}
			response.put("hasMore", page.hasMore)
			response.put("connected", true)
			response.put("elapsedMs", SystemClock.elapsedRealtime() - started)
		} catch (t: Throwable) {
			var profileForDiagnostics: SmbBridge.Profile? = null
			try {
				// The profile is reloaded only for the error text, and userFacingError also
				// accepts null if this reload fails.
				profileForDiagnostics = SmbBridge.loadProfile(profileId)
			} catch (ignored: Throwable) {
				// Keep the original browse error if we cannot reload metadata for diagnostics.
			}
			Log.w(
				"SmbBridge",
				"listDir failed profileId=" + profileId + " subPath=" + subPath,
				t
			)
			response.put("ok", false)
			response.put("error", SmbBridge.userFacingError(t, profileForDiagnostics))
			// entries may already hold items that were converted before the failure.
			response.put("entries", entries)
			response.put("connected", false)
			response.put("elapsedMs", SystemClock.elapsedRealtime() - started)
		}
		return response.toString()
	}
}
