/*
 * Builds a JSON reply that names the script files next to a video. It strips the video's extension
 * and lists the entries in the directory whose names start with that base name, using a browse
 * share. It keeps only the non-directory entries that have a script extension.
 */
package com.sydetor.app

import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ScriptCandidatesJsonBlock(private val videoName: String, private val profileId: String, private val dirPath: String) : () -> String {
	override fun invoke(): String {
		// "movie.mp4" gives "movie", and a name without a dot is used whole.
		val name = videoName.substringBeforeLast('.', videoName)
		// The name becomes a listing pattern, so wildcard and path characters are rejected here
		// along with blank names.
		require(!name.isBlank() && name.none { it in "*/?\\" }) { "invalid video name" }
		val profile = SmbBridge.loadProfile(profileId)
		// Forward slashes become backslashes for the share path.
		val normalizedDir = SmbBridge.normalizeDir(dirPath).replace('/', '\\')
		var list: List<FileIdBothDirectoryInformation>
		try {
			list = SmbBridge.withBrowseShare(profile, ScriptCandidateLookup(normalizedDir, name)) as List<FileIdBothDirectoryInformation>
		} catch (e: Exception) {
			// A closed connection gets exactly one retry with a fresh lookup, while any other
			// error, or a second failure, propagates.
			if (!SmbBridge.isClosedSmbConnection(e)) {
				throw e
			} else {
				list = SmbBridge.withBrowseShare(profile, ScriptCandidateLookup(normalizedDir, name)) as List<FileIdBothDirectoryInformation>
			}
		}
		val names = JSONArray()
		for (entry in list) {
			val attributes = entry.fileAttributes
			val fileName = entry.fileName
			// Attribute bit 0x10 marks a directory, and the extension check ignores case, so
			// "A.FunScript" is kept.
			if ((attributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) == 0L && fileName.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf(
					"funscript",
					"csv",
					"json",
					"tcode",
					"txt"
				)
			) {
				names.put(fileName)
			}
		}
		return JSONObject().put("ok", true).put("names", names).toString()
	}
}
