/*
 * Marks SMB server refusals (STATUS_REQUEST_NOT_ACCEPTED, the server saying it is too busy) with the
 * stage of the operation that met them, so diagnostics can name the stage that the server refused.
 */
package com.sydetor.app

import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import java.io.IOException

internal object SmbServerPressure {
    enum class Stage { CONNECT, OPEN, STAT, READ, LIST }

    /** A server refusal met during [stage]; the original failure is the cause. */
    class Rejected(val stage: Stage, cause: Throwable) :
        IOException("SMB server busy during ${stage.name}", cause)

    /**
     * Runs [block]; a failure whose cause chain holds a server refusal is rethrown as [Rejected] for
     * [stage], unless an inner stage already marked it. Other failures pass through unchanged.
     */
    fun <T> track(stage: Stage, block: () -> T): T =
        try {
            block()
        } catch (error: Exception) {
            if (error !is Rejected && isRefused(error)) throw Rejected(stage, error)
            throw error
        }

    /** True when the cause chain holds a [Rejected] or a server refusal. */
    fun isServerPressure(error: Throwable): Boolean =
        generateSequence(error, SmbServerPressureRefusedCause).any { it is Rejected } || isRefused(error)

    private fun isRefused(error: Throwable): Boolean =
        generateSequence(error, SmbServerPressureRefusedCause)
            .filter(SmbServerPressureRefusedFilter)
            .any { (it as SMBApiException).status == NtStatus.STATUS_REQUEST_NOT_ACCEPTED }
}
