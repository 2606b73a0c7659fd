/*
 * Finds script files that belong to a chosen video, and sorts picker URIs into videos and scripts;
 * both entry points return JSON strings. A video and a script match when their names are equal
 * after normalization, which strips extensions, axis suffixes, embedded video extensions,
 * separators and resolution or format tokens. Candidates come from four sources merged in a fixed
 * order: a MediaStore query, the provider's parent document folder, the parent directory on disk,
 * and a document URI built from the resolved absolute path. Each merge seeds a set with the URIs
 * already collected and appends only new ones, so an earlier source wins on an identical URI. Path
 * resolution tries document IDs, then MediaStore relative paths, then the _DATA column, and
 * returns null when none yields an existing file.
 */
package com.sydetor.app

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object SiblingScriptBridge {

    private const val TAG = "SiblingScriptBridge"

    /**
     * The order here also fixes the order of the LIKE placeholders in queryScripts, one
     * placeholder per entry.
     */
    private val SCRIPT_EXTS = listOf("funscript", "csv", "json", "tcode", "txt")

    /**
     * Anchored at the end, so only the last tag is removed: "Clip.roll" becomes "Clip", while
     * "Clip.roll.pitch" only loses ".pitch".
     */
    private val SCRIPT_AXIS_SUFFIX =
        Regex(
            "\\.(?:l0|stroke|updown|up-down|l1|surge|forward|backward|back|l2|sway|left|right|r0|twist|r1|roll|r2|pitch|v0|vib|vibrate|a0|valve|a1|suck|suction|l3|a2|pump|lube|v1|a3|air|inflate)\$",
            RegexOption.IGNORE_CASE,
        )

    /**
     * Removes a trailing video extension left inside a script name, e.g. "Clip.mp4.funscript"
     * first loses ".funscript" and then ".mp4", leaving "Clip".
     */
    private val EMBEDDED_MEDIA_EXT =
        Regex("\\.(?:mp4|m4v|mkv|mov|webm|avi|ts|m2ts|mts|wmv|flv|3gp)\$", RegexOption.IGNORE_CASE)

    /**
     * Whole tokens are dropped after splitting on spaces, so "Clip 1080p sbs" and "Clip" normalize
     * to the same string; a title token that is exactly "180" or "360" is dropped too.
     */
    private val MEDIA_DECORATION_TOKENS =
        setOf(
            "480p", "720p", "1080p", "1440p", "2160p", "2880p", "4k", "5k", "6k", "8k", "vr180", "vr360",
            "180", "360", "sbs", "lr", "rl", "tb", "bt", "ou", "h264", "h265", "hevc", "av1",
        )

    /**
     * Input is a JSON array of URI strings; output is a JSON array of {uri, name, kind} with kind
     * "video" or "script", in input order. Blank entries and ".tag" names are dropped. A missing
     * app context throws IllegalStateException, and malformed JSON throws JSONException.
     */
    @JvmStatic
    fun classifyPickerUrisJson(urisJson: String): String {
        val t0 = SystemClock.elapsedRealtime()
        val ctx = MainActivity.appContext
        checkNotNull(ctx) { "app context not ready" }
        val input = JSONArray(urisJson)
        val out = JSONArray()
        for (i in 0 until input.length()) {
            val uriStr = input.optString(i, "").trim()
            if (uriStr.isEmpty()) continue
            val uri = Uri.parse(uriStr)
            // "unknown" has no extension, so an unnamed item can only become a script through no
            // branch and ends up as a video.
            val name = queryDisplayName(ctx, uri) ?: "unknown"
            val mime = ctx.contentResolver.getType(uri)?.lowercase(Locale.ROOT).orEmpty()
            // Branch order matters: a video MIME type wins even over a ".funscript" name, and
            // ".tag" is checked before any script test. Example: "a.funscript" with
            // "application/json" gives script; "clip" with an empty MIME type falls through to
            // video.
            val kind = when {
                mime.startsWith("video/") -> "video"
                name.lowercase(Locale.ROOT).endsWith(".tag") -> "ignore"
                isScriptFileName(name) || mime == "application/octet-stream" && isScriptFileName(name) -> "script"
                mime.contains("json") && name.lowercase(Locale.ROOT).endsWith(".funscript") -> "script"
                isScriptFileName(name) -> "script"
                else -> "video"
            }
            if (kind == "ignore") continue
            out.put(
                JSONObject()
                    .put("uri", uriStr)
                    .put("name", name)
                    .put("kind", kind),
            )
        }
        val ms = SystemClock.elapsedRealtime() - t0
        Log.i(TAG, "classifyPickerUris count=${input.length()} out=${out.length()} elapsedMs=$ms")
        return out.toString()
    }

    /** True when the name ends with a known script extension. */
    private fun isScriptFileName(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        // The name is lowercased first, so "CLIP.FunScript" passes; ".txt" and ".json" files count
        // as scripts as well.
        if (SCRIPT_EXTS.any { lower.endsWith(".$it") }) return true
        return lower.matches(Regex("""\.[a-z0-9][a-z0-9_-]*\.funscript$"""))
    }

    /** Best display name hint when provider does not expose OpenableColumns. */
    private fun decodedNameCandidate(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val decoded =
            try {
                // Percent escapes are decoded, e.g. "primary%3AMovies%2FClip.mp4" becomes
                // "primary:Movies/Clip.mp4"; a "+" also becomes a space. On a malformed escape the
                // raw value is kept.
                URLDecoder.decode(value, StandardCharsets.UTF_8.name())
            } catch (_: Exception) {
                value
            }
        // substringAfterLast returns the whole string when the delimiter is absent, so the list
        // always has up to three entries.
        val candidates =
            listOf(
                decoded.substringAfterLast('/'),
                decoded.substringAfterLast(':'),
                decoded,
            ).filter { it.isNotBlank() }
        // Prefers the first candidate with a dot. "primary:Movies/Clip.mp4" gives "Clip.mp4";
        // "msf:42" has no dotted candidate and gives "msf:42" itself.
        return candidates.firstOrNull { '.' in it } ?: candidates.firstOrNull()
    }

    /**
     * Only document URIs yield a hint, taken from the document ID; any provider exception gives
     * null, so queryDisplayName can move on to the last path segment.
     */
    private fun fallbackDocumentName(ctx: Context, uri: Uri): String? =
        try {
            if (!DocumentsContract.isDocumentUri(ctx, uri)) {
                null
            } else {
                DocumentsContract.getDocumentId(uri).let { decodedNameCandidate(it) }
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Returns a JSON array of {uri, name}, or "[]" when no display name or base can be found. The
     * display name comes from the caller, else from the provider for content URIs, else from the
     * last segment after "/" or "\".
     */
    @JvmStatic
    fun findMatchingScriptsJson(videoUriOrPath: String, videoDisplayName: String?): String {
        val ctx = MainActivity.appContext
        checkNotNull(ctx) { "app context not ready" }
        val raw = videoUriOrPath.trim()
        val displayName =
            videoDisplayName?.takeIf { it.isNotBlank() }
                ?: if (raw.startsWith("content:")) queryDisplayName(ctx, Uri.parse(raw))
                else raw.substringAfterLast('/').substringAfterLast('\\')
        if (displayName == null) return "[]"
        // Only the last extension is cut: "Clip.mp4" becomes "Clip".
        val base = stripExtension(displayName)
        if (base.isEmpty()) return "[]"

        // Available only for content URIs on API 29 and later; it restricts the MediaStore query
        // to the video's own folder.
        val relative =
            if (raw.startsWith("content:")) queryRelativePath(ctx, Uri.parse(raw)) else null
        // The merge functions append to this same array and return it, so each reassignment keeps
        // the same object.
        var merged = queryScripts(ctx, base, relative)

        // Merge siblings found via the document folder, the filesystem folder and the resolved path
        merged = mergeDocumentFolderScripts(ctx, raw, base, merged)
        merged = mergeFilesystemFolderScripts(ctx, raw, base, merged)
        merged = mergeDocumentFolderViaResolvedPath(ctx, raw, base, merged)
        // Resolved here only for the log line; each merge resolves the path again on its own.
        val absPath = resolveAbsolutePath(ctx, raw)
        Log.i(
            TAG,
            "findMatchingScripts " +
                "uri=${raw.take(96)} auth=${Uri.parse(raw).authority} " +
                "video=$displayName base=$base relative=$relative absPath=${absPath?.take(80)} " +
                "total=${merged.length()}",
        )

        // Runs only when the folder-restricted pass found nothing. It starts a new array, so the
        // unrestricted query can match same-named scripts in any folder of external storage.
        if (merged.length() == 0 && !relative.isNullOrBlank()) {
            // Retry without the relative-path restriction
            merged = queryScripts(ctx, base, null)
            merged = mergeDocumentFolderScripts(ctx, raw, base, merged)
            merged = mergeFilesystemFolderScripts(ctx, raw, base, merged)
            merged = mergeDocumentFolderViaResolvedPath(ctx, raw, base, merged)
            Log.i(TAG, "findMatchingScripts fallback total=${merged.length()}")
        }

        return merged.toString()
    }

    /**
     * A dot at index 0 is not treated as an extension, so ".hidden" is returned unchanged.
     */
    private fun stripExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(0, dot) else name
    }

    /** Normalize for MediaStore / filesystem basename match (NFKC, spacing, common release suffix). */
    private fun normalizeMediaBase(name: String, isScript: Boolean = false): String {
        val raw = if (isScript) stripScriptAxisSuffixes(stripExtension(name)) else name
        var normalized = raw.replace(EMBEDDED_MEDIA_EXT, "")
        // NFKC folds full-width and compatibility characters, so visually equal names compare
        // equal after lowercasing.
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFKC)
        normalized = normalized.lowercase(Locale.ROOT)
        // Replace separators with spaces
        normalized = normalized.replace(Regex("[\\[\\](){}._-]+"), " ")
        // Filter out media decoration tokens that interfere with matching
        val tokens =
            normalized.split(Regex("\\s+")).filter { token ->
                token.isNotBlank() && token !in MEDIA_DECORATION_TOKENS
            }
        return tokens.joinToString(" ").trim()
    }

    private fun stripScriptAxisSuffixes(baseName: String): String {
        // NFKC is applied before the suffix regex so full-width forms of a tag still match the
        // ASCII pattern.
        var s = Normalizer.normalize(baseName, Normalizer.Form.NFKC).trim()
        s = s.replace(SCRIPT_AXIS_SUFFIX, "").trim()
        return s
    }

    /**
     * Matching is strict equality of the normalized names, with no prefix or partial matching, so
     * "Clip part 2" never matches "Clip". A name that normalizes to nothing, such as "1080p",
     * never matches.
     */
    private fun matchesVideoBase(base: String, scriptName: String): Boolean {
        val video = normalizeMediaBase(base)
        val script = normalizeMediaBase(scriptName, true)
        if (video.isEmpty() || script.isEmpty()) return false
        return script == video
    }

    private fun mergeDocumentFolderScripts(
        ctx: Context,
        videoUriOrPath: String,
        videoBase: String,
        target: JSONArray,
    ): JSONArray {
        // Only content URIs have a provider folder to list; plain paths are left to the filesystem
        // scan.
        if (!videoUriOrPath.startsWith("content:")) return target
        val uri = Uri.parse(videoUriOrPath)
        val seen = LinkedHashSet<String>()
        for (i in 0 until target.length()) {
            seen.add(target.getJSONObject(i).optString("uri", ""))
        }
        val docs = findScriptsInDocumentFolder(ctx, uri, videoBase)
        for (i in 0 until docs.length()) {
            val obj = docs.getJSONObject(i)
            val itemUri = obj.optString("uri", "")
            // seen.add returns false for a URI already present, which both dedupes and skips it;
            // blank URIs are never added.
            if (itemUri.isNotBlank() && seen.add(itemUri)) {
                target.put(obj)
            }
        }
        return target
    }

    /**
     * Used for videos whose URI is not a storage document, such as a MediaStore URI. It maps the
     * resolved file path to a storage-provider document URI and lists that folder instead.
     */
    private fun mergeDocumentFolderViaResolvedPath(
        ctx: Context,
        videoUriOrPath: String,
        videoBase: String,
        target: JSONArray,
    ): JSONArray {
        val absPath = resolveAbsolutePath(ctx, videoUriOrPath) ?: return target
        val docUri = absPathToExternalDocumentUri(absPath) ?: return target
        val seen = LinkedHashSet<String>()
        for (i in 0 until target.length()) {
            seen.add(target.getJSONObject(i).optString("uri", ""))
        }
        val docs = findScriptsInDocumentFolder(ctx, docUri, videoBase)
        Log.i(TAG, "synthetic document scan $docUri -> ${docs.length()} scripts")
        for (i in 0 until docs.length()) {
            val obj = docs.getJSONObject(i)
            val itemUri = obj.optString("uri", "")
            if (itemUri.isNotBlank() && seen.add(itemUri)) {
                target.put(obj)
            }
        }
        return target
    }

    /**
     * Example: with root "/storage/emulated/0", "/storage/emulated/0/Movies/Clip.mp4" gives the
     * document ID "primary:Movies/Clip.mp4". A file directly in the root has no "/" in rel and
     * gives null, because findScriptsInDocumentFolder needs a folder separator in the ID.
     */
    private fun absPathToExternalDocumentUri(absPath: String): Uri? {
        val root = Environment.getExternalStorageDirectory().absolutePath
        if (!absPath.startsWith(root)) return null
        val rel = absPath.removePrefix(root).trimStart('/')
        if (rel.isEmpty() || '/' !in rel) return null
        return DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:$rel",
        )
    }

    /**
     * Scan the video's filesystem folder for sibling scripts and merge matches not already in target.
     */
    private fun mergeFilesystemFolderScripts(
        ctx: Context,
        videoUriOrPath: String,
        videoBase: String,
        target: JSONArray,
    ): JSONArray {
        // Entries from this scan carry plain absolute paths as their "uri", so they never collide
        // with content URIs from the other sources.
        val seen = LinkedHashSet<String>()
        for (i in 0 until target.length()) {
            seen.add(target.getJSONObject(i).optString("uri", ""))
        }
        val fsScripts = findScriptsViaFilesystem(ctx, videoUriOrPath, videoBase)
        for (i in 0 until fsScripts.length()) {
            val obj = fsScripts.getJSONObject(i)
            val itemUri = obj.optString("uri", "")
            if (itemUri.isNotBlank() && seen.add(itemUri)) {
                target.put(obj)
            }
        }
        return target
    }

    /**
     * Needs a resolvable path and a readable parent directory. listFiles returning null, as on an
     * I/O or permission failure, leaves the result empty.
     */
    private fun findScriptsViaFilesystem(ctx: Context, videoUriOrPath: String, videoBase: String): JSONArray =
        JSONArray().also { out ->
            val absPath = resolveAbsolutePath(ctx, videoUriOrPath) ?: return@also
            val parent = File(absPath).parentFile ?: return@also
            if (!parent.isDirectory || !parent.canRead()) {
                Log.w(TAG, "filesystem parent not readable: ${parent.absolutePath}")
                return@also
            }
            val files = parent.listFiles() ?: return@also
            files.forEach { file ->
                if (!file.isFile) return@forEach
                val name = file.name
                if (isScriptFileName(name) && matchesVideoBase(videoBase, name)) {
                    out.put(
                        JSONObject()
                            .put("uri", file.absolutePath)
                            .put("name", name),
                    )
                }
            }
            Log.i(TAG, "filesystem scripts for $videoBase in ${parent.absolutePath}: ${out.length()}")
        }

    /**
     * The parent folder ID is the document ID cut at its last "/", e.g. "primary:Movies/Clip.mp4"
     * becomes "primary:Movies". Its children are then filtered by script extension and normalized
     * base.
     */
    private fun findScriptsInDocumentFolder(ctx: Context, videoUri: Uri, videoBase: String): JSONArray =
        JSONArray().also { out ->
            try {
                val authority = videoUri.authority ?: return@also
                val docId = DocumentsContract.getDocumentId(videoUri)
                val slash = docId.lastIndexOf('/')
                // IDs with no folder part, such as "primary:Clip.mp4" or a numeric "video:42",
                // give no results here; the filesystem and resolved-path merges cover them.
                if (slash <= 0) {
                    Log.i(TAG, "docId without folder slash: auth=$authority docId=$docId — try filesystem")
                    return@also
                }
                val parentDocId = docId.substring(0, slash)
                // Children of the parent are listed through the same authority as the video, and
                // each match is returned as a single-document URI of that authority.
                val childrenUri = DocumentsContract.buildChildDocumentsUri(authority, parentDocId)
                val projection =
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    )
                ctx.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                    val docIdIdx = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                    val nameIdx = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(nameIdx) ?: continue
                        if (!isScriptFileName(name)) continue
                        if (!matchesVideoBase(videoBase, name)) continue
                        val childDocId = cursor.getString(docIdIdx) ?: continue
                        val childUri = DocumentsContract.buildDocumentUri(authority, childDocId)
                        out.put(
                            JSONObject()
                                .put("uri", childUri.toString())
                                .put("name", name),
                        )
                    }
                }
                Log.i(TAG, "document folder scripts for $videoBase: ${out.length()}")
            } catch (e: Exception) {
                Log.w(TAG, "findScriptsInDocumentFolder failed", e)
            }
        }

    /**
     * Tries OpenableColumns first, then a name hint from the document ID, then the decoded last
     * path segment. It returns null only when all three are empty.
     */
    private fun queryDisplayName(ctx: Context, uri: Uri): String? {
        ctx.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val name = cursor.getString(idx)
                    if (!name.isNullOrBlank()) return name
                }
            }
        }
        return fallbackDocumentName(ctx, uri) ?: decodedNameCandidate(uri.lastPathSegment)
    }

    /**
     * Resolve a content: URI or a file path to an absolute filesystem path, or null.
     */
    private fun resolveAbsolutePath(ctx: Context, uriOrPath: String): String? {
        val raw = uriOrPath.trim()
        if (raw.isEmpty()) return null
        if (!raw.startsWith("content:")) {
            val path = raw.removePrefix("file://")
            if (File(path).isFile) return path
            return null
        }
        val uri = Uri.parse(raw)
        // Document IDs come in three handled shapes: "primary:rel" is placed under external
        // storage, "raw:/path" is used as the path itself, and "type:number" with no slash, e.g.
        // "video:42", is looked up in MediaStore by type and ID.
        if (DocumentsContract.isDocumentUri(ctx, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            if (docId.startsWith("primary:")) {
                val rel = docId.substringAfter(':')
                val file = File(Environment.getExternalStorageDirectory(), rel)
                if (file.isFile) return file.absolutePath
            } else if (docId.startsWith("raw:")) {
                val file = File(docId.substringAfter(':'))
                if (file.isFile) return file.absolutePath
            } else if (docId.contains(":") && !docId.contains("/")) {
                val mediaType = docId.substringBefore(':')
                val mediaId = docId.substringAfter(':').toLongOrNull()
                if (mediaId != null) {
                    queryMediaStoreAbsolutePath(ctx, mediaType, mediaId)?.let { return it }
                }
            }
        }
        // Reached when no document-ID shape produced a file, including for document URIs, so
        // MediaStore gets the last try.
        queryMediaStoreAbsolutePath(ctx, uri)?.let { return it }
        return null
    }

    /** Query absolute file path from MediaStore using the media type and ID. */
    private fun queryMediaStoreAbsolutePath(ctx: Context, type: String, id: Long): String? {
        val (contentUri, idCol) =
            when (type.lowercase(Locale.ROOT)) {
                "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to MediaStore.MediaColumns._ID
                "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to MediaStore.MediaColumns._ID
                "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to MediaStore.MediaColumns._ID
                else -> MediaStore.Files.getContentUri("external") to MediaStore.MediaColumns._ID
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ctx.contentResolver.query(
                contentUri,
                arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME),
                "$idCol=?",
                arrayOf(id.toString()),
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val relIdx = c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                    val nameIdx = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    val rel = if (relIdx >= 0) c.getString(relIdx) else null
                    val dispName = if (nameIdx >= 0) c.getString(nameIdx) else null
                    if (!rel.isNullOrBlank() && !dispName.isNullOrBlank()) {
                        val relNorm = if (rel.endsWith("/")) rel else "$rel/"
                        val path = File(Environment.getExternalStorageDirectory(), relNorm + dispName)
                        if (path.isFile) return path.absolutePath
                    }
                }
            }
        }
        // Fallback: _DATA query
        return queryMediaStoreDataPath(ctx, contentUri, "$idCol=?", arrayOf(id.toString()))
    }

    /** Query _DATA column with a custom WHERE clause. */
    private fun queryMediaStoreDataPath(ctx: Context, contentUri: Uri, where: String, args: Array<String>): String? {
        ctx.contentResolver.query(
            contentUri,
            arrayOf(MediaStore.MediaColumns.DATA),
            where,
            args,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (idx >= 0) {
                    val path = cursor.getString(idx)
                    if (!path.isNullOrBlank() && File(path).isFile) return path
                }
            }
        }
        return null
    }

    /**
     * On API 29 and later it joins the relative path and display name under the storage root. On
     * API 30 and later with all-files access it queries _DATA in the Files collection, using the
     * numeric ID that ContentUris.parseId reads from the end of the URI, where the URI ends in one.
     */
    private fun queryMediaStoreAbsolutePath(ctx: Context, uri: Uri): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rel = queryRelativePath(ctx, uri)
            val name = queryDisplayName(ctx, uri)
            val root = Environment.getExternalStorageDirectory()
            val file = File(root, rel + name)
            if (rel != null && name != null && file.isFile) return file.absolutePath
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Environment.isExternalStorageManager() && uri.lastPathSegment?.toLongOrNull() != null
        ) {
            queryMediaStoreDataPath(
                ctx,
                MediaStore.Files.getContentUri("external"),
                "${MediaStore.MediaColumns._ID}=?",
                arrayOf(ContentUris.parseId(uri).toString())
            )?.let { return it }
        }
        return null
    }

    private fun queryRelativePath(ctx: Context, uri: Uri): String? {
        // RELATIVE_PATH does not exist before API 29, so older devices always get null and skip
        // the folder restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        ctx.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.RELATIVE_PATH),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
                if (idx >= 0) return cursor.getString(idx)
            }
        }
        return null
    }

    /**
     * Each extension gets a "DISPLAY_NAME LIKE %.ext" clause joined with OR; SQLite LIKE ignores
     * ASCII case, so ".FUNSCRIPT" also matches. With a relative path, an equality test is added on
     * the folder, normalized to end in "/".
     */
    private fun queryScripts(ctx: Context, base: String, relativePath: String?): JSONArray {
        val collection = MediaStore.Files.getContentUri("external")
        val nameClauses = SCRIPT_EXTS.joinToString(" OR ") { "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?" }
        val selection: String
        val args: Array<String>
        if (!relativePath.isNullOrBlank()) {
            val rel = if (relativePath.endsWith("/")) relativePath else "$relativePath/"
            selection =
                "($nameClauses) AND ${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
            args =
                (SCRIPT_EXTS.map { "%.$it" } + rel).toTypedArray()
        } else {
            // No folder known: match by extension list and filter by base in code below
            selection = "($nameClauses)"
            args = SCRIPT_EXTS.map { "%.$it" }.toTypedArray()
        }

        val out = JSONArray()
        val seen = LinkedHashSet<String>()
        ctx.contentResolver.query(
            collection,
            arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
            ),
            selection,
            args,
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameCol) ?: continue
                // The database query only filters by extension; the base-name match is done here
                // because decoration tokens and axis suffixes cannot be expressed in LIKE.
                if (!matchesVideoBase(base, name)) continue
                val id = cursor.getLong(idCol)
                // Result URIs are Files-collection URIs built from the row ID, so the same file
                // found through a document folder has a different URI.
                val uri = ContentUris.withAppendedId(collection, id).toString()
                if (seen.add(uri)) {
                    out.put(
                        JSONObject()
                            .put("uri", uri)
                            .put("name", name),
                    )
                }
            }
        }
        return out
    }
}
