/*
 * Launches a VR video player for a stream URL, either this app's built-in player or an installed
 * external app, and reports the outcome to the caller as a JSON string. The public @JvmStatic
 * entry points read the application context from MainActivity. They find installed players through
 * the package manager, build an ordered list of labeled intents for each target package, and try
 * them one by one until one starts. Discovery results become PlayerCandidate entries, deduplicated
 * by key and sorted so recommended non-browser players come first. Browser-like handlers are
 * filtered out both when listing and again just before each start.
 */
package com.sydetor.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.Log
import android.widget.Toast
import java.net.URLEncoder
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object VrPlayerBridge {
    private const val TAG = "VrPlayerBridge"
    /**
     * Category used both to discover VR-mode activities and to build fallback launch intents for
     * known packages.
     */
    private const val OCULUS_VR_CATEGORY = "com.oculus.intent.category.VR"

    /**
     * Package names for the "deovr" id, tried before any discovered package;
     * collectPlayerCandidates keeps only the installed ones.
     */
    private val DEOVR_PACKAGES = listOf(
        "com.deovr.gearvr",
        "com.deovr.deovr",
        "com.deovr"
    )

    /**
     * Package names for the "heresphere" id; a name counts only when isPackageInstalled finds it,
     * so unknown spellings cost nothing.
     */
    private val HERESPHERE_PACKAGES = listOf(
        "com.heresphere.vrvideoplayer",
        "net.heresphere.vrvideoplayer",
        "com.heresphere.heresphere",
        "com.HereSphere.HereSphere"
    )

    /**
     * One discovered player entry, serialized by toJson for the caller. scheme holds the discovery
     * label such as "http", "launcher" or "vr-app" rather than a URI scheme. recommended is true
     * only for non-browser entries with the "deovr" or "heresphere" id.
     */
    data class PlayerCandidate(
        val id: String,
        val label: String,
        val packageName: String,
        val activityName: String,
        val scheme: String,
        val isBrowser: Boolean,
        val recommended: Boolean,
        val reason: String
    )

    /**
     * Shorthand with no projection, stereo, codec or source id, so a built-in launch reports each
     * of those fields as "auto".
     */
    @JvmStatic
    fun launchPlayerJson(playerId: String, videoUrl: String, displayName: String?): String =
        launchPlayerWithFormatJson(playerId, videoUrl, displayName, null, null, null, null)

    /**
     * Returns JSON whose "ok" says whether any start succeeded. The "builtin" id goes straight to
     * BuiltInVrPlayerActivity. Any other id tries the preferred packages in order, each with the
     * intents from buildSelectedLaunchIntents, and returns on the first one tryStart accepts.
     * Every label tried is recorded in "attempts". On total failure the matching non-browser
     * candidates are returned so the caller can offer a choice.
     */
    @JvmStatic
    fun launchPlayerWithFormatJson(
        playerId: String,
        videoUrl: String,
        displayName: String?,
        projection: String?,
        stereo: String?,
        codec: String?,
        sourceId: String?
    ): String {
        val result = JSONObject()
        val ctx = MainActivity.appContext
        val url = videoUrl.trim()
        // A missing context, meaning MainActivity has not set it, or a blank URL fails before any
        // package lookup.
        if (ctx == null || url.isEmpty()) {
            return result.put("ok", false).put("message", "VR 播放地址无效").toString()
        }
        // The id is trimmed and lowercased, so " DeoVR " becomes "deovr"; when
        // isEmbeddedQuestVrBuild is true the requested id is ignored.
        val normalizedPlayerId = if (isEmbeddedQuestVrBuild()) "builtin" else playerId.trim().lowercase(Locale.ROOT)
        val title = displayName?.takeIf { it.isNotBlank() } ?: "Mechanical Era VR"
        if (normalizedPlayerId == "builtin") {
            return try {
                // Any exception from the built-in launch is caught and turned into an "ok": false
                // result carrying the exception message or class name.
                val sessionId = BuiltInVrPlayerActivity.launch(ctx, url, title, projection, stereo, codec, sourceId)
                result
                    .put("ok", true)
                    .put("builtinSessionId", sessionId)
                    .put("playerId", normalizedPlayerId)
                    .put("packageName", ctx.packageName)
                    .put("action", "builtin-native")
                    .put("projection", projection ?: "auto")
                    .put("stereo", stereo ?: "auto")
                    .put("codec", codec ?: "auto")
                    .put("playbackStarted", true)
                    .put("playbackRequested", true)
                    .put("requiresPlayerAction", false)
                    .put("requiresRemoteControl", false)
                    .put("message", "已进入机械纪元内置播放器，原片按需读取")
                    .toString()
            } catch (t: Throwable) {
                Log.e(TAG, "built-in player launch failed", t)
                result
                    .put("ok", false)
                    .put("playerId", normalizedPlayerId)
                    .put("message", "内置播放器启动失败：${t.message ?: t.javaClass.simpleName}")
                    .toString()
            }
        }
        val candidates = collectPlayerCandidates(ctx, url)
        // Holds the non-browser candidates whose id equals the requested one. For an id other than
        // "deovr" or "heresphere" these are the only packages tried.
        val playerChoices = candidates.filter { !it.isBrowser && it.id == normalizedPlayerId }
        // Known package names come first, then discovered ones; distinct() below drops a package
        // listed twice and keeps its earlier position.
        val preferredPackages = when (normalizedPlayerId) {
            "deovr" -> DEOVR_PACKAGES
            "heresphere" -> HERESPHERE_PACKAGES
            else -> emptyList()
        } + playerChoices.map { it.packageName }
        val attempts = JSONArray()
        preferredPackages.distinct().forEach { packageName ->
            buildSelectedLaunchIntents(ctx, normalizedPlayerId, url, title, packageName).forEach { (label, intent) ->
                attempts.put(label)
                if (tryStart(ctx, intent, label)) {
                    // Remote play is requested only after a bare front-door launch (the
                    // "heresphere-open-" label) and only for plain http URLs. For https or file
                    // URLs the player is left open with the clipboard fallback instead.
                    val shouldRequestRemotePlayback = normalizedPlayerId == "heresphere" &&
                        label.startsWith("heresphere-open-") &&
                        url.startsWith("http://")
                    // The && short-circuits, so DeovrRemoteBridge.requestOpenAndPlay runs only
                    // when all three conditions above hold.
                    val remoteRequested = shouldRequestRemotePlayback &&
                        DeovrRemoteBridge.requestOpenAndPlay(url)
                    // A front-door launch carries no video, so unless remote play was requested,
                    // the media-source URL is copied and a toast explains the next step.
                    if (label.startsWith("heresphere-open-") && !remoteRequested) {
                        prepareHereSphereFallback(ctx)
                    }
                    val message = when {
                        remoteRequested -> "已打开 HereSphere，正在从 NAS 直接播放原片"
                        label.startsWith("heresphere-open-") -> "已打开 HereSphere；即时串流请在 Browser 中打开机械纪元媒体源并点 Web Stream"
                        else -> "播放器已收到原片播放请求"
                    }
                    // playbackStarted and playbackRequested are false only for a front-door launch
                    // without remote play, and requiresPlayerAction is exactly their opposite.
                    return result
                        .put("ok", true)
                        .put("playerId", normalizedPlayerId)
                        .put("packageName", packageName)
                        .put("action", label)
                        .put("playbackStarted", !label.startsWith("heresphere-open-") || remoteRequested)
                        .put("playbackRequested", !label.startsWith("heresphere-open-") || remoteRequested)
                        .put("requiresPlayerAction", label.startsWith("heresphere-open-") && !remoteRequested)
                        .put("requiresRemoteControl", remoteRequested)
                        .put("attempts", attempts)
                        .put("message", message)
                        .toString()
                }
            }
        }
        // Reached only when every intent for every package was skipped or failed to start.
        val message = when (normalizedPlayerId) {
            "deovr" -> "未检测到 DeoVR。请点击“检测播放器”选择已安装播放器，或复制备用地址在播放器内打开。"
            "heresphere" -> "未检测到 HereSphere。请点击“检测播放器”选择已安装播放器，或复制备用地址在播放器内打开。"
            else -> "未检测到可用 VR 播放器，请先安装 DeoVR 或 HereSphere。"
        }
        return result
            .put("ok", false)
            .put("playerId", normalizedPlayerId)
            .put("players", JSONArray(playerChoices.map { it.toJson() }))
            .put("attempts", attempts)
            .put("message", message)
            .toString()
    }

    /**
     * Starts playback in one package the user picked from listPlayersJson. It uses the same intent
     * sequence and result fields as launchPlayerWithFormatJson but never falls through to other
     * packages.
     */
    @JvmStatic
    fun launchSelectedPlayerJson(
        playerId: String,
        videoUrl: String,
        displayName: String?,
        packageName: String
    ): String {
        val result = JSONObject()
        val ctx = MainActivity.appContext
        val url = videoUrl.trim()
        // This runs before validation, so the built-in path does its own context and URL checks.
        if (isEmbeddedQuestVrBuild()) {
            return launchPlayerWithFormatJson("builtin", videoUrl, displayName, null, null, null, null)
        }
        val targetPackage = packageName.trim()
        if (ctx == null || url.isEmpty() || targetPackage.isEmpty()) {
            // The player id in this error is normalized the same way as in the later results.
            return result
                .put("ok", false)
                .put("playerId", playerId.trim().lowercase(Locale.ROOT))
                .put("packageName", targetPackage)
                .put("message", "播放器或 VR 播放地址无效")
                .toString()
        }
        val normalizedPlayerId = playerId.trim().lowercase(Locale.ROOT)
        // The label is passed empty, so only the package name decides; a package whose name
        // contains a marker such as "chrome" is refused before any intent is built.
        if (isGenericBrowserHandler(targetPackage, "", Uri.parse(url).scheme)) {
            return result
                .put("ok", false)
                .put("playerId", normalizedPlayerId)
                .put("packageName", targetPackage)
                .put("message", "当前选择的是浏览器，不会作为 VR 播放器启动")
                .toString()
        }
        val title = displayName?.takeIf { it.isNotBlank() } ?: "Mechanical Era VR"
        val attempts = JSONArray()
        // Intents are tried in the order buildSelectedLaunchIntents returns them, and the first
        // accepted one ends the method.
        buildSelectedLaunchIntents(ctx, normalizedPlayerId, url, title, targetPackage).forEach { (label, intent) ->
            attempts.put(label)
            if (tryStart(ctx, intent, label)) {
                val shouldRequestRemotePlayback = normalizedPlayerId == "heresphere" &&
                    label.startsWith("heresphere-open-") &&
                    url.startsWith("http://")
                val remoteRequested = shouldRequestRemotePlayback &&
                    DeovrRemoteBridge.requestOpenAndPlay(url)
                if (label.startsWith("heresphere-open-") && !remoteRequested) {
                    prepareHereSphereFallback(ctx)
                }
                val message = when {
                    remoteRequested -> "已打开 HereSphere，正在从 NAS 直接播放原片"
                    label.startsWith("heresphere-open-") -> "已打开 HereSphere；即时串流请在 Browser 中打开机械纪元媒体源并点 Web Stream"
                    else -> "播放器已收到原片播放请求"
                }
                return result
                    .put("ok", true)
                    .put("playerId", normalizedPlayerId)
                    .put("packageName", targetPackage)
                    .put("action", label)
                    .put("playbackStarted", !label.startsWith("heresphere-open-") || remoteRequested)
                    .put("playbackRequested", !label.startsWith("heresphere-open-") || remoteRequested)
                    .put("requiresPlayerAction", label.startsWith("heresphere-open-") && !remoteRequested)
                    .put("requiresRemoteControl", remoteRequested)
                    .put("attempts", attempts)
                    .put("message", message)
                    .toString()
            }
        }
        // Every intent was either skipped by tryStart's checks or threw when started.
        return result
            .put("ok", false)
            .put("playerId", normalizedPlayerId)
            .put("packageName", targetPackage)
            .put("attempts", attempts)
            .put("message", "播放器启动失败，请先在头显里打开一次该播放器后重试")
            .toString()
    }

    /**
     * Returns the sorted candidate list for the URL as JSON, browsers included and flagged, so the
     * UI can show a picker. "ok" is true even when only browsers were found; the message then says
     * no VR player was detected.
     */
    @JvmStatic
    fun listPlayersJson(videoUrl: String): String {
        val result = JSONObject()
        val ctx = MainActivity.appContext
        val url = videoUrl.trim()
        if (ctx == null || url.isEmpty()) {
            return result
                .put("ok", false)
                .put("players", JSONArray())
                .put("message", "VR 播放地址无效")
                .toString()
        }
        // In this mode the list holds a single recommended entry for this app's own package.
        if (isEmbeddedQuestVrBuild()) {
            return result
                .put("ok", true)
                .put("players", JSONArray().put(JSONObject()
                    .put("id", "builtin")
                    .put("label", "机械纪元内置播放器")
                    .put("packageName", ctx.packageName)
                    .put("recommended", true)))
                .toString()
        }
        val candidates = collectPlayerCandidates(ctx, url)
        result
            .put("ok", true)
            .put("players", JSONArray(candidates.map { it.toJson() }))
        // Browsers stay in "players" but do not count toward the message.
        val vrCandidates = candidates.filter { !it.isBrowser }
        val message = if (vrCandidates.isEmpty()) {
            "只检测到浏览器，未检测到 VR 播放器"
        } else {
            "已检测到可用播放器"
        }
        return result.put("message", message).toString()
    }

    /**
     * Opens SkyboxEmbeddedPlayer's network browser and reports success, or the caught exception,
     * as JSON; unlike the launch methods it needs no URL.
     */
    @JvmStatic
    fun openEmbeddedNetworkBrowserJson(): String {
        val result = JSONObject()
        val ctx = MainActivity.appContext ?: return result
            .put("ok", false)
            .put("message", "VR 后台尚未就绪")
            .toString()
        return try {
            SkyboxEmbeddedPlayer.openNetworkBrowser(ctx)
            result
                .put("ok", true)
                .put("action", "embedded-skybox-network")
                .put("message", "已进入机械纪元内置网络共享")
                .toString()
        } catch (t: Throwable) {
            Log.e(TAG, "embedded network browser launch failed", t)
            result
                .put("ok", false)
                .put("message", "内置网络共享启动失败：${t.message ?: t.javaClass.simpleName}")
                .toString()
        }
    }

    /**
     * Builds the candidate list from the known package names first, then from every activity that
     * answers a discovery intent. Entries go through addCandidate into a LinkedHashMap, so a later
     * source with the same key replaces an earlier one. The final sort puts recommended entries
     * first, then non-browsers, then "deovr" before "heresphere" before others, then the lowercase
     * label.
     */
    private fun collectPlayerCandidates(ctx: Context, videoUrl: String): List<PlayerCandidate> {
        val pm = ctx.packageManager
        val candidates = LinkedHashMap<String, PlayerCandidate>()

        DEOVR_PACKAGES.forEach { packageName ->
            if (isPackageInstalled(ctx, packageName)) {
                // An empty activity name is stored when no front-door intent exists for the
                // package.
                val activityName = findFrontDoorIntent(ctx, packageName)?.component?.className.orEmpty()
                addCandidate(ctx, videoUrl, candidates, "deovr", "DeoVR", packageName, activityName, "vr-app", "已安装的 DeoVR 播放器")
            }
        }
        HERESPHERE_PACKAGES.forEach { packageName ->
            if (isPackageInstalled(ctx, packageName)) {
                val activityName = findFrontDoorIntent(ctx, packageName)?.component?.className.orEmpty()
                addCandidate(ctx, videoUrl, candidates, "heresphere", "HereSphere", packageName, activityName, "vr-app", "已安装的 HereSphere 播放器")
            }
        }

        buildDiscoveryIntents(videoUrl).forEach { (discoveryLabel, intent) ->
            queryIntentActivities(pm, intent, defaultOnly = discoveryLabel == "http" || discoveryLabel == "deovr").forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo?.packageName ?: return@forEach
                val activityName = resolveInfo.activityInfo?.name.orEmpty()
                val resolvedLabel = resolveInfo.loadLabel(pm)?.toString()?.trim().orEmpty()
                val playerId = inferPlayerId(packageName, resolvedLabel, discoveryLabel)
                val reason = when (playerId) {
                    "deovr" -> "可处理 DeoVR 播放链接"
                    "heresphere" -> "可处理 VR 视频播放链接"
                    else -> "可处理视频地址，请确认它是 VR 播放器"
                }
                addCandidate(ctx, videoUrl, candidates, playerId, resolvedLabel, packageName, activityName, discoveryLabel, reason)
            }
        }

        return candidates.values.sortedWith(
            compareByDescending<PlayerCandidate> { it.recommended }
                .thenBy { it.isBrowser }
                .thenBy { playerRank(it.id) }
                .thenBy { it.label.lowercase(Locale.ROOT) }
        )
    }

    /**
     * Classifies one resolved activity and stores it under a key; this app's own package is never
     * added. Recommended entries are keyed by id and package, so several activities of one
     * recommended player collapse into one entry and the last one added wins. Other entries keep
     * one slot per package, activity and discovery label.
     */
    private fun addCandidate(
        context: Context,
        videoUrl: String,
        map: LinkedHashMap<String, PlayerCandidate>,
        playerId: String,
        label: String,
        packageName: String,
        activityName: String,
        scheme: String,
        reason: String
    ) {
        if (packageName == context.packageName) return
        val browser = isGenericBrowserHandler(packageName, label, scheme)
        // A "heresphere" candidate with no activity for an http VIEW of this URL gets a different
        // reason text.
        val embeddedHereSphere = playerId == "heresphere" &&
            !packageHandlesHttpView(context, packageName, videoUrl)
        val recommended = !browser && playerId in listOf("deovr", "heresphere")
        val key = if (recommended) {
            "$playerId/$packageName"
        } else {
            "$packageName/$activityName/$scheme"
        }
        map[key] = PlayerCandidate(
            id = playerId,
            label = label.ifBlank { packageName },
            packageName = packageName,
            activityName = activityName,
            scheme = scheme,
            isBrowser = browser,
            recommended = recommended,
            reason = if (browser) {
                "浏览器候选，仅作为备用复制地址使用"
            } else if (embeddedHereSphere) {
                "已安装；支持原片缓存一键播放，也可使用 Web API 即时串流"
            } else {
                reason
            }
        )
    }

    private fun buildDiscoveryIntents(videoUrl: String): List<Pair<String, Intent>> {
        // URLEncoder encodes in form style, with spaces as "+"; replacing them gives URI style, so
        // "a b.mp4" becomes "a%20b.mp4".
        val encodedUrl = URLEncoder.encode(videoUrl, "UTF-8").replace("+", "%20")
        return listOf(
            "deovr" to Intent(Intent.ACTION_VIEW, Uri.parse("deovr://$videoUrl"))
                .addCategory(Intent.CATEGORY_BROWSABLE),
            "deovr" to Intent(Intent.ACTION_VIEW, Uri.parse("deovr://open?url=$encodedUrl"))
                .addCategory(Intent.CATEGORY_BROWSABLE),
            "http" to Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE),
            "vr-info" to Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO),
            "vr-oculus" to Intent(Intent.ACTION_MAIN).addCategory(OCULUS_VR_CATEGORY),
            "launcher" to Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            "leanback" to Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        )
    }

    /**
     * Returns the ordered, labeled intents to try for one package. The branch is chosen by player
     * id, or else by the package name containing "deovr" or "heresphere". Each label is
     * "<kind>-<package>", which callers record in "attempts" and test by prefix. A front-door
     * intent carrying the video extras is appended last unless a "heresphere-open-" entry already
     * exists.
     */
    private fun buildSelectedLaunchIntents(
        ctx: Context,
        playerId: String,
        videoUrl: String,
        title: String,
        packageName: String
    ): List<Pair<String, Intent>> {
        val encodedUrl = URLEncoder.encode(videoUrl, "UTF-8").replace("+", "%20")
        val encodedTitle = URLEncoder.encode(title, "UTF-8").replace("+", "%20")
        val attempts = mutableListOf<Pair<String, Intent>>()
        val frontDoor = findFrontDoorIntent(ctx, packageName)
        val normalizedPackage = packageName.lowercase(Locale.ROOT)

        // Order runs from most to least specific: http VIEW with a video MIME type, without one,
        // explicit component, then the two deep-link forms.
        if (playerId == "deovr" || normalizedPackage.contains("deovr")) {
            attempts += "deovr-http-$packageName" to directHttpWithPackage(videoUrl, title, packageName, includeVideoMime = true)
            attempts += "deovr-http-untyped-$packageName" to directHttpWithPackage(videoUrl, title, packageName, includeVideoMime = false)
            frontDoor?.component?.let { component ->
                attempts += "deovr-explicit-view-$packageName" to explicitVideoIntent(component, videoUrl, title)
            }
            attempts += "deovr-deeplink-$packageName" to Intent(Intent.ACTION_VIEW, Uri.parse("deovr://$videoUrl"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(packageName)
                .putExtra(Intent.EXTRA_TITLE, title)
            attempts += "deovr-open-fallback-$packageName" to Intent(Intent.ACTION_VIEW, Uri.parse("deovr://open?url=$encodedUrl&title=$encodedTitle"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(packageName)
        } else if (playerId == "heresphere" || normalizedPackage.contains("heresphere")) {
            val component = frontDoor?.component
            // Local files go straight to the front-door component with a MIME type guessed from
            // the extension.
            if (videoUrl.startsWith("file://") && component != null) {
                attempts += "heresphere-file-$packageName" to explicitFileVideoIntent(component, videoUrl, title)
            }
            // The component is required, so without a front door an http(s) URL adds nothing here.
            if ((videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) && component != null) {
                val originalUri = Uri.parse(videoUrl)
                var stableContentUri: Uri? = null
                // SMB routes served by the local HTTP server are handed over as content:// URIs
                val segments = originalUri.pathSegments
                val smbIndex = segments.indexOf("smbv")
                if (smbIndex >= 0 && smbIndex + 1 < segments.size) {
                    val routeId = segments[smbIndex + 1].trim()
                    val validRouteId = VrStreamContentProvider.routeIdPattern.matches(routeId) &&
                        VideoHttpServer.stableSmbUri(ctx, routeId) != null
                    if (validRouteId) {
                        // The file-name segment after the route id is optional; when it is absent,
                        // getOrNull yields null and then an empty string.
                        val fileNameFromPath = segments.getOrNull(smbIndex + 2).orEmpty()
                        // Each run of characters not allowed in file names becomes one underscore,
                        // so a title "A/B:C" becomes "A_B_C". If both the title and the path name
                        // are blank, a fixed default name is used.
                        val safeTitle = title.trim().ifBlank { fileNameFromPath }
                            .replace(Regex("[\\\\/:*?\"<>|]+"), "_")
                            .ifBlank { "SydeTorVR_180_LR.mp4" }
                        stableContentUri = Uri.Builder()
                            .scheme("content")
                            .authority("${ctx.packageName}.vrstream")
                            .appendPath("smb")
                            .appendPath(routeId)
                            .appendPath(safeTitle)
                            .build()
                    }
                }
                if (stableContentUri != null) {
                    attempts += "heresphere-smb-content-$packageName" to
                        explicitContentVideoIntent(ctx, packageName, component, stableContentUri, title)
                } else {
                    attempts += "heresphere-explicit-http-$packageName" to
                        explicitFileVideoIntent(component, videoUrl, title)
                }
            }
            // A package with an http VIEW handler gets a package-limited http intent. Otherwise it
            // gets the bare front-door intent with no video data, which is what triggers remote
            // play or the clipboard fallback in the callers.
            if (packageHandlesHttpView(ctx, packageName, videoUrl)) {
                attempts += "heresphere-http-$packageName" to directHttpWithPackage(videoUrl, title, packageName, includeVideoMime = false)
            } else if (frontDoor != null) {
                attempts += "heresphere-open-$packageName" to Intent(frontDoor)
            }
        } else {
            // Any other player gets the explicit component VIEW first, then the package-limited
            // http VIEW.
            frontDoor?.component?.let { component ->
                attempts += "$playerId-explicit-view-$packageName" to explicitVideoIntent(component, videoUrl, title)
            }
            attempts += "$playerId-http-$packageName" to directHttpWithPackage(videoUrl, title, packageName, includeVideoMime = false)
        }

        // Skipped when a bare front-door attempt already exists, so one list never holds the same
        // launcher activity twice.
        if (frontDoor != null && !attempts.any { it.first.startsWith("heresphere-open-") }) {
            attempts += "$playerId-frontdoor-$packageName" to withVideoPayload(Intent(frontDoor), videoUrl, title)
        }
        return attempts
    }

    /**
     * Finds an intent that opens the package's main activity. It tries the launcher intent, then
     * the leanback launcher intent, then a scan of four MAIN categories taking the first activity
     * in this package. Last it falls back to a fixed VR-category component for three known package
     * names. Returns null when nothing matches.
     */
    private fun findFrontDoorIntent(ctx: Context, packageName: String): Intent? {
        val pm = ctx.packageManager
        // runCatching keeps a package-manager exception from ending the search; the inner return
        // exits the whole function with the found intent.
        runCatching { pm.getLaunchIntentForPackage(packageName)?.let { return it } }
        runCatching { pm.getLeanbackLaunchIntentForPackage(packageName)?.let { return it } }

        listOf(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO),
            Intent(Intent.ACTION_MAIN).addCategory(OCULUS_VR_CATEGORY),
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        ).forEach { baseIntent ->
            val resolveInfo = queryIntentActivities(pm, baseIntent, defaultOnly = false)
                .firstOrNull { it.activityInfo?.packageName == packageName }
                ?: return@forEach
            val className = resolveInfo.activityInfo?.name ?: return@forEach
            return Intent(baseIntent).setComponent(ComponentName(packageName, className))
        }

        // These class names are not checked for existence; tryStart still checks that the package
        // is installed.
        val fallbackMainVrClass = when (packageName) {
            "com.heresphere.vrvideoplayer", "net.heresphere.vrvideoplayer" ->
                "com.epicgames.ue4.GameActivity"
            "com.deovr.gearvr" ->
                "com.tiledmedia.clearvrforunityandroid.ClearVRForUnityAndroidActivity"
            else -> null
        }
        if (fallbackMainVrClass != null) {
            return Intent(Intent.ACTION_MAIN)
                .addCategory(OCULUS_VR_CATEGORY)
                .setComponent(ComponentName(packageName, fallbackMainVrClass))
        }
        return null
    }

    private fun directHttpWithPackage(videoUrl: String, title: String, packageName: String, includeVideoMime: Boolean): Intent =
        Intent(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(packageName)
            .let { intent -> if (includeVideoMime) intent.setDataAndType(Uri.parse(videoUrl), "video/*") else intent.setData(Uri.parse(videoUrl)) }
            .let { intent -> withVideoPayload(intent, videoUrl, title) }

    /**
     * VIEW of a content URI sent to an explicit component. Read access is granted to the package
     * directly and also through the intent flag and ClipData.
     */
    private fun explicitContentVideoIntent(
        ctx: Context,
        packageName: String,
        component: ComponentName,
        contentUri: Uri,
        title: String
    ): Intent {
        // A direct grant stays in force after the launched activity finishes, until it is revoked.
        ctx.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(contentUri, "video/*")
            .setComponent(component)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri(title, contentUri) }
            .let { intent -> withVideoPayload(intent, contentUri.toString(), title) }
    }

    /**
     * Explicit VIEW with no MIME type, leaving type detection to the receiving activity.
     */
    private fun explicitVideoIntent(component: ComponentName, videoUrl: String, title: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
            .setComponent(component)
            .let { intent -> withVideoPayload(intent, videoUrl, title) }

    private fun explicitFileVideoIntent(component: ComponentName, videoUrl: String, title: String): Intent {
        val urlType = videoUrl.substringBefore('?').lowercase(Locale.ROOT)
        val mimeType = when {
            urlType.endsWith(".mkv") -> "video/x-matroska"
            urlType.endsWith(".ts") || urlType.endsWith(".m2ts") || urlType.endsWith(".mts") -> "video/mp2t"
            urlType.endsWith(".webm") -> "video/webm"
            urlType.endsWith(".mov") -> "video/quicktime"
            else -> "video/mp4"
        }
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(videoUrl), mimeType)
            .setComponent(component)
            .let { intent -> withVideoPayload(intent, videoUrl, title) }
    }

    /**
     * Puts the title and the URL under several extra keys, so a player that reads any one of these
     * keys finds the video.
     */
    private fun withVideoPayload(intent: Intent, videoUrl: String, title: String): Intent =
        intent
            .putExtra(Intent.EXTRA_TITLE, title)
            .putExtra(Intent.EXTRA_TEXT, videoUrl)
            .putExtra("url", videoUrl)
            .putExtra("uri", videoUrl)
            .putExtra("videoUrl", videoUrl)

    /**
     * Starts one intent and returns true only after startActivity returns without throwing. It
     * skips targets whose package is not installed or not visible, implicit intents with no
     * matching activity, and targets that resolve to a browser. It also requires
     * VrKeepAliveService to be in the foreground first. Any exception is logged and returned as
     * false, so the caller moves on to its next attempt.
     */
    private fun tryStart(ctx: Context, intent: Intent, attemptLabel: String): Boolean {
        val targetPackage = intent.`package` ?: intent.component?.packageName
        if (targetPackage != null && !isPackageInstalled(ctx, targetPackage)) {
            Log.w(TAG, "$attemptLabel skipped: package not visible or not installed: $targetPackage")
            return false
        }
        val resolved = intent.resolveActivity(ctx.packageManager)
        // An explicit component is still launched when resolveActivity finds nothing, leaving the
        // decision to startActivity.
        if (resolved == null && intent.component == null) {
            Log.w(TAG, "$attemptLabel skipped: no matching activity")
            return false
        }
        // The label lookup falls back to an empty string, so the browser check can still match on
        // the package name alone.
        val resolvedPackage = resolved?.packageName ?: targetPackage.orEmpty()
        val resolvedLabel = runCatching {
            ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(resolvedPackage, 0)).toString()
        }.getOrDefault("")
        if (isGenericBrowserHandler(resolvedPackage, resolvedLabel, intent.data?.scheme)) {
            Log.w(TAG, "$attemptLabel skipped: resolved to browser $resolvedPackage")
            return false
        }

        return try {
            // The start may use the application context, which needs a new-task flag outside an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.data?.scheme.equals("file", ignoreCase = true)) {
                StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
            }
            // A false result, with lastError logged, blocks only this attempt.
            if (!PlaybackKeepAliveService.awaitForeground(ctx)) {
                Log.e(TAG, "$attemptLabel blocked: VR foreground service not ready: ${PlaybackKeepAliveService.lastError}")
                return false
            }
            // The current activity is used when its weak reference still holds one; otherwise the
            // given context is used.
            val launchContext = MainActivity.activityRef?.get() ?: ctx
            launchContext.startActivity(intent)
            Log.i(TAG, "$attemptLabel started: package=$resolvedPackage component=${intent.component} data=${intent.data}")
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "$attemptLabel failed: activity not found", e)
            false
        } catch (t: Throwable) {
            Log.w(TAG, "$attemptLabel failed: ${t.javaClass.simpleName}: ${t.message}", t)
            false
        }
    }

    /**
     * True when the package has any activity for a browsable http VIEW of this URL; a failed query
     * counts as false.
     */
    private fun packageHandlesHttpView(ctx: Context, packageName: String, videoUrl: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(packageName)
        return queryIntentActivities(ctx.packageManager, intent, defaultOnly = false)
            .any { it.activityInfo?.packageName == packageName }
    }

    /**
     * Maps a package and label to a player id by substring match. Any name containing "sphere"
     * maps to "heresphere", so a label "My Sphere Player" gives "heresphere".
     */
    private fun inferPlayerId(packageName: String, label: String, scheme: String): String {
        val identity = "$packageName $label".lowercase(Locale.ROOT)
        return when {
            identity.contains("deovr") || scheme == "deovr" -> "deovr"
            identity.contains("heresphere") || identity.contains("here sphere") || identity.contains("sphere") -> "heresphere"
            else -> "other"
        }
    }

    /**
     * Tie-breaker in the candidate sort, after the recommended and browser flags.
     */
    private fun playerRank(playerId: String): Int = when (playerId) {
        "deovr" -> 0
        "heresphere" -> 1
        else -> 2
    }

    /**
     * getPackageInfo throws for unknown or hidden packages, which runCatching turns into false;
     * API 33+ uses the flags-object overload.
     */
    private fun isPackageInstalled(ctx: Context, packageName: String): Boolean =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                ctx.packageManager.getPackageInfo(packageName, 0)
            }
            true
        }.getOrDefault(false)

    /**
     * When true, every launch and list call is routed to the built-in player instead of external
     * apps.
     */
    private fun isEmbeddedQuestVrBuild(): Boolean =
        "standard".equals("questvr", ignoreCase = true)

    /**
     * Copies VideoHttpServer's media-source URL and shows a long toast. A toast failure is ignored
     * so it cannot turn an already started launch into an error.
     */
    private fun prepareHereSphereFallback(ctx: Context) {
        copyToClipboard(ctx, VideoHttpServer.heresphereApiUrl(ctx))
        runCatching {
            Toast.makeText(ctx, "即时串流：在 HereSphere 的 Browser 打开已复制地址，再点 Web Stream", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Failures are logged and never thrown to the caller.
     */
    private fun copyToClipboard(ctx: Context, text: String) {
        runCatching {
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("机械纪元 HereSphere 媒体源", text))
            Log.i(TAG, "HereSphere media source copied to clipboard")
        }.onFailure { throwable ->
            Log.w(TAG, "failed to copy HereSphere media source", throwable)
        }
    }

    /**
     * Treats a handler as a browser when its package name or label contains any listed marker,
     * case-insensitively. For example, package "com.example.browser" with any label counts as a
     * browser.
     */
    private fun isGenericBrowserHandler(packageName: String?, label: String?, scheme: String?): Boolean {
        val normalizedScheme = scheme?.lowercase(Locale.ROOT)
        val identity = "${packageName.orEmpty()} ${label.orEmpty()}".lowercase(Locale.ROOT)
        return identity.contains("browser") ||
            identity.contains("chrome") ||
            identity.contains("chromium") ||
            identity.contains("firefox") ||
            identity.contains("webview") ||
            identity.contains("htmlviewer") ||
            identity.contains("samsunginternet") ||
            identity.contains("vivaldi") ||
            identity.contains("brave") ||
            identity.contains("opera") ||
            identity.contains("edge") ||
            identity.contains("duckduckgo") ||
            identity.contains("questbrowser") ||
            identity.contains("quest browser") ||
            identity.contains("oculus.browser") ||
            identity.contains("meta.browser") ||
            (normalizedScheme in listOf("http", "https") && identity.contains("browser"))
    }

    /**
     * Wraps the package-manager query, using ResolveInfoFlags on API 33+. Any exception yields an
     * empty list, so a failing probe simply finds nothing.
     */
    private fun queryIntentActivities(pm: PackageManager, intent: Intent, defaultOnly: Boolean = true): List<ResolveInfo> {
        val flags = if (defaultOnly) PackageManager.MATCH_DEFAULT_ONLY else 0
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, flags)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Shared by listPlayersJson and the failure result of launchPlayerWithFormatJson, so both
     * "players" arrays have the same fields.
     */
    private fun PlayerCandidate.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("label", label)
            .put("packageName", packageName)
            .put("activityName", activityName)
            .put("scheme", scheme)
            .put("isBrowser", isBrowser)
            .put("recommended", recommended)
            .put("reason", reason)

}
