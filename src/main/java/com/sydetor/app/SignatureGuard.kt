/*
 * Checks whether the running APK is signed by a certificate whose SHA-256 digest matches a fixed
 * hex fingerprint, and offers two ways to react to a mismatch. isExpectedSignature reads the
 * signers from PackageManager, using signing info on API 28+ and legacy signatures below that. It
 * hashes each signer with sha256Hex and compares the result case-insensitively.
 * verifyForSafeStartup logs, shows a toast and lets startup continue, returning the result.
 * verifyOrExit shows a toast, finishes the task and throws SecurityException.
 */
package com.sydetor.app

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureGuard {
    private const val TAG = "SignatureGuard"

    /** Expected SHA-256 fingerprint (hex, no colons) of the signing certificate. */
    private const val EXPECTED_CERT_SHA256 = "D6E4C38F7F207B19B0527C8BEE819881E73CC2A5BC991A14B6DD1E71C2ED8DB1"

    /**
     * Returns false on any Throwable, such as a failed package lookup or a digest error, so every
     * error counts as a mismatch.
     */
    private fun isExpectedSignature(activity: Activity): Boolean {
        try {
            val pm = activity.packageManager
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo: SigningInfo = packageInfo.signingInfo ?: return false
                // With multiple signers, apkContentsSigners is checked. With a single signer, the
                // whole certificate rotation history is checked, so a match on an earlier
                // certificate in the lineage also passes.
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }
            val list = signatures
            if (list != null) {
                // One matching signature is enough. A null or empty list falls through to false.
                for (sig in list) {
                    val digest = sha256Hex(sig.toByteArray())
                    if (digest.equals(EXPECTED_CERT_SHA256, ignoreCase = true)) {
                        return true
                    }
                }
            }
        } catch (_: Throwable) {
            return false
        }
        return false
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val out = md.digest(bytes)
        val sb = StringBuilder()
        for (b in out) {
            // %02X gives two uppercase hex digits per byte, 64 characters for the 32-byte digest.
            // This matches the constant's format without colons.
            sb.append(String.format("%02X", b))
        }
        return sb.toString()
    }

    /**
     * Safe-start diagnostic version: continue when signature verification fails.
     * A distinguishable toast is displayed.
     */
    @JvmStatic
    fun verifyForSafeStartup(activity: Activity): Boolean {
        if (isExpectedSignature(activity)) {
            Log.i(TAG, "signature ok")
            return true
        }
        Log.e(TAG, "APK signature verification failed; safe-start diagnostic build continues")
        // Toast failures are swallowed so this path does not throw. The false return tells the
        // caller the check failed.
        try {
            Toast.makeText(
                activity,
                "安全启动测试包：签名校验异常，已记录日志",
                Toast.LENGTH_LONG,
            ).show()
        } catch (_: Throwable) {
        }
        return false
    }

    @JvmStatic
    fun verifyOrExit(activity: Activity) {
        if (isExpectedSignature(activity)) {
            return
        }
        try {
            Toast.makeText(
                activity,
                "安装包校验失败，请使用官方安装包",
                Toast.LENGTH_LONG,
            ).show()
        } catch (_: Throwable) {
            // ignore
        }
        // The task is finished first. The SecurityException then unwinds the caller, so its code
        // after verifyOrExit does not run on a mismatch.
        activity.finishAndRemoveTask()
        throw SecurityException("APK signature verification failed")
    }
}
