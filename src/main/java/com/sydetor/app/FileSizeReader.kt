/*
 * Reads a remote file's length from z_2 info. If the server rejects that class as an invalid info
 * class or as not supported, it falls back to the c_2 query.
 */
package com.sydetor.app

import M2.a_2
import P2.c_2
import P2.z_2
import R2.C_2
import s3.g

internal class FileSizeReader(private val file: g) : () -> Long {
	override fun invoke(): Long {
		return try {
			(file.a(z_2::class.java) as z_2).c
		} catch (ex: C_2) {
			val status = ex.v
			if (a_2.b(status) != a_2.STATUS_INVALID_INFO_CLASS && a_2.b(
					status
				) != a_2.STATUS_NOT_SUPPORTED
			) {
				// Any other status is rethrown unchanged, so only those two codes trigger the
				// fallback.
				throw ex
			} else {
				(file.a(c_2::class.java) as c_2).c.c
			}
		}
	}
}

/*.-.-.-.-< End of FileSizeReader >-.-.-.-.*/
