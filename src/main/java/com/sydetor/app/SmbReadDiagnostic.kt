/*
 * Turns a read failure into tags such as "[SMB_PATH_NOT_FOUND] [STATUS_NO_SUCH_FILE]". The code
 * comes from the status name found in the cause chain or a fixed message, with
 * SmbConnectionPolicy.errorCode as the fallback. Any status name and server-pressure stage are
 * appended after it.
 */
package com.sydetor.app

import com.hierynomus.mssmb2.SMBApiException

/**
 * Builds bracketed diagnostic tags for SMB media read failures from fixed labels,
 * NT status names and the server pressure stage.
 */
internal object SmbReadDiagnostic {
    fun describe(error: Throwable): String {
        val chain = generateSequence(error) { it.cause }.distinct().toList()
        val status = chain.filterIsInstance<SMBApiException>().firstOrNull()
            ?.let { it.status?.name }
        val stage = chain.filterIsInstance<SmbServerPressure.Rejected>().firstOrNull()?.stage
        // The first matching branch wins, so a busy status takes precedence over the too-large
        // message.
        val mapped = when {
            status == "STATUS_REQUEST_NOT_ACCEPTED" -> "SMB_SERVER_BUSY"
            chain.any { it.message == "smb file too large" } -> "SMB_SCRIPT_TOO_LARGE"
            status in setOf(
                "STATUS_NO_SUCH_FILE", "STATUS_OBJECT_NAME_NOT_FOUND",
                "STATUS_OBJECT_PATH_NOT_FOUND", "STATUS_BAD_NETWORK_NAME",
            ) -> "SMB_PATH_NOT_FOUND"
            status == "STATUS_NOT_SUPPORTED" || status == "STATUS_INVALID_INFO_CLASS" -> "SMB_READ_NOT_SUPPORTED"
            else -> SmbConnectionPolicy.errorCode(error)
        }
        val statusLabel = status?.takeIf { it.startsWith("STATUS_") }?.let { " [$it]" }.orEmpty()
        val stageLabel = stage?.let { " [SMB_STAGE_${it.name}]" }.orEmpty()
        // With no status and no stage, only the bracketed code remains, for example
        // "[SMB_SERVER_BUSY]".
        return "[$mapped]$statusLabel$stageLabel"
    }
}
