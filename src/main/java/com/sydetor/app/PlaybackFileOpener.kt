/*
 * Opens the file at path on the share held by a playback lease, asking only for read access to
 * data and attributes, and returns it as g.
 */
package com.sydetor.app

import L2.a_2
import R2.d_2
import R2.u_2
import s3.g
import java.util.EnumSet

class PlaybackFileOpener(private val lease: SmbPlaybackPool.Lease, private val path: String) : () -> g {
	override fun invoke(): g {
		// The lease handle must be a SmbBridge.ConnHolder, or this cast throws.
		val share = (lease.handle as SmbBridge.ConnHolder).share
		val access = EnumSet.of(a_2.FILE_READ_DATA, a_2.FILE_READ_ATTRIBUTES)
		val shares = u_2.v
		val options = EnumSet.noneOf(d_2::class.java)
		// The non-directory create option makes the open fail on a directory path instead of
		// opening it.
		options.add(d_2.FILE_NON_DIRECTORY_FILE)
		options.remove(d_2.FILE_DIRECTORY_FILE)
		val attrs = EnumSet.noneOf(N2.a_2::class.java)
		attrs.remove(N2.a_2.FILE_ATTRIBUTE_DIRECTORY)
		// The share's f result is cast to g, so a different return type throws here.
		return share.f(path, access, attrs, shares, options) as g
	}
}

/*.-.-.-.-< End of PlaybackFileOpener >-.-.-.-.*/
