/*
 * Turns user-typed SMB connection fields into checked values. parseEndpoint splits a host string
 * into host, port and share, identitiesFor builds the login identities, and isSameTarget compares
 * two full sets of settings. errorCode maps a thrown error to a code string by keyword search over
 * its whole cause chain. Failed checks go through require, so callers see
 * IllegalArgumentException. The object keeps no state, so its functions can be called in any
 * order.
 */
package com.sydetor.app

internal object SmbConnectionPolicy {
    data class Endpoint(val host: String, val port: Int, val share: String)

    fun parseEndpoint(port: Int, rawHost: String, rawShare: String): Endpoint {
        require(port in 1..65_535) { "" }
        var remaining = rawHost.trim().replace('\\', '/')
        if (remaining.startsWith("")) remaining = remaining.substring(6)
        remaining = remaining.trimStart(*charArrayOf())
        /**
         * If remaining is "nas:445/media/x", hostPart is "nas:445" and pathPart is "media/x". With
         * no slash, pathPart is empty.
         */
        val hostPart = remaining.substringBefore('/')
        val pathPart = remaining.substringAfter('/', "")
        require(hostPart.isNotBlank()) { "" }
        require('@' !in hostPart) { "" }
        var host = hostPart
        var resolvedPort = port
        /**
         * For "[fe80::1]:4455" the host becomes "fe80::1" and the port 4455. A missing "]" gives
         * -1 and "[]" gives 1, and the next check rejects both.
         */
        if (hostPart.startsWith('[')) {
            // Bracketed IPv6 literal, optionally followed by ":port"
            val end = hostPart.indexOf(']')
            require(end > 1) { "" }
            host = hostPart.substring(1, end)
            val rest = hostPart.substring(end + 1)
            require(rest.isEmpty() || rest.startsWith(':')) { "地址格式错误" }
            // A port that is not a number turns into 0, which the range check below rejects.
            if (rest.isNotEmpty()) resolvedPort = rest.substring(1).toIntOrNull() ?: 0
        } else if (hostPart.count { it == ':' } == 1) {
            host = hostPart.substringBefore(':')
            resolvedPort = hostPart.substringAfter(':').toIntOrNull() ?: 0
        }
        require(resolvedPort in 1..65_535) { "" }
        require(host.isNotBlank()) { "" }
        val pathShare = pathPart.trim(*charArrayOf())
        val typedShare = rawShare.trim().replace('\\', '/').trim(*charArrayOf())
        // An explicitly typed share wins over the share taken from the host path
        val share = typedShare.ifEmpty { pathShare }.substringBefore('/')
        return Endpoint(host, resolvedPort, share)
    }

    fun errorCode(error: Throwable): String {
        // Every throwable in the cause chain adds its simple class name and message. The text is
        // lowercased, so keyword matching ignores case.
        val text = generateSequence(error) { it.cause }
            .joinToString(" ") { "${it.javaClass.simpleName} ${it.message.orEmpty()}" }
            .lowercase()
        // Branches are tested top to bottom and the first match wins, so a busy status is checked
        // before anything else.
        return when {
            "status_request_not_accepted" in text -> "SMB_SERVER_BUSY"
            listOf("signature", "signing", "encryption", "encrypt", "not_supported", "dialect", "").any { it in text } -> "SMB_SECURITY_POLICY"
            listOf("logon_failure", "wrong_password", "password_expired", "account_disabled", "account_locked", "logon", "authentication").any { it in text } -> "SMB_AUTH_FAILED"
            listOf("access_denied", "access denied", "permission denied").any { it in text } -> "SMB_PERMISSION_DENIED"
            listOf("bad_network_name", "object_name_not_found", "object_path_not_found", "not found").any { it in text } -> "SMB_PATH_NOT_FOUND"
            listOf("unknownhost", "unknown host", "name or service").any { it in text } -> "SMB_NAME_RESOLUTION"
            listOf("timeout", "timed out", "").any { it in text } -> "SMB_TIMEOUT"
            listOf("unreachable", "refused", "failed to connect", "disconnected", "closed", "socket").any { it in text } -> "SMB_NETWORK"
            error is IllegalArgumentException -> "SMB_INVALID_INPUT"
            else -> ""
        }
    }

    /**
     * A non-blank username gives one identity. With no username, two candidates are returned: an
     * anonymous one, then "Guest" with an empty password.
     */
    fun identitiesFor(username: String, password: String, domain: String): List<Identity> {
        var user = username.trim()
        var workgroup = domain.trim()
        if (user.isNotEmpty()) {
            // "DOMAIN\user" supplies the domain when none was given separately
            if ('\\' in user) {
                // "CORP\alice" with an empty domain gives user "alice" in domain "CORP". If a
                // domain was typed, it is kept and the prefix is dropped.
                val prefix = user.substringBefore('\\')
                if (workgroup.isEmpty()) workgroup = prefix
                user = user.substringAfter('\\')
            }
            // Input such as "CORP\" leaves the user empty and is rejected.
            require(user.isNotEmpty()) { "" }
            return listOf(Identity(user, password, workgroup, false))
        }
        require(password.isEmpty()) { "已填写密码，请同时填写用户名" }
        return listOf(
            Identity("", "", "", true),
            Identity("Guest", "", "", false)
        )
    }

    fun isSameTarget(
        oldHost: String, oldPort: Int, oldShare: String, oldUser: String, oldPassword: String, oldDomain: String,
        host: String, port: Int, share: String, user: String, password: String, domain: String
    ): Boolean = oldHost.equals(host, ignoreCase = true) &&
        oldPort == port &&
        oldShare.equals(share, ignoreCase = true) &&
        oldUser == user &&
        oldPassword == password &&
        oldDomain == domain

    data class Identity(val username: String, val password: String, val domain: String, val anonymous: Boolean)
}
