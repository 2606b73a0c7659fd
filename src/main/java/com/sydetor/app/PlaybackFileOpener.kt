/*
 * Opens the file at path on the share held by a playback lease, asking only for read access to
 * data and attributes, and returns it.
 */
package com.sydetor.app

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File
import java.util.EnumSet

internal class PlaybackFileOpener(private val lease: SmbPlaybackPool.Lease<SmbBridge.ConnHolder>, private val path: String) : () -> File {
	override fun invoke(): File {
		val share = lease.handle.share
		val access = EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_ATTRIBUTES)
		val shares = SMB2ShareAccess.ALL
		val options = EnumSet.noneOf(SMB2CreateOptions::class.java)
		// The non-directory create option makes the open fail on a directory path instead of
		// opening it.
		options.add(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
		options.remove(SMB2CreateOptions.FILE_DIRECTORY_FILE)
		val attrs = EnumSet.noneOf(FileAttributes::class.java)
		attrs.remove(FileAttributes.FILE_ATTRIBUTE_DIRECTORY)
		return share.openFile(path, access, attrs, shares, SMB2CreateDisposition.FILE_OPEN, options)
	}
}
