/*
 * Reads a remote file's length from its standard information. If the server rejects that class as an invalid info
 * class or as not supported, it falls back to the all-information query.
 */
package com.sydetor.app

import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.fileinformation.FileAllInformation
import com.hierynomus.msfscc.fileinformation.FileStandardInformation
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.share.File

internal class FileSizeReader(private val file: File) : () -> Long {
	override fun invoke(): Long {
		return try {
			file.getFileInformation(FileStandardInformation::class.java).endOfFile
		} catch (ex: SMBApiException) {
			val status = ex.status
			if (status != NtStatus.STATUS_INVALID_INFO_CLASS && status != NtStatus.STATUS_NOT_SUPPORTED) {
				// Any other status is rethrown unchanged, so only those two codes trigger the
				// fallback.
				throw ex
			} else {
				file.getFileInformation(FileAllInformation::class.java).standardInformation.endOfFile
			}
		}
	}
}
