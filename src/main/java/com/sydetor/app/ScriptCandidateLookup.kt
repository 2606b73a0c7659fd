/*
 * Given an open share, runs the prefix listing under the LIST stage of SmbServerPressure and casts
 * the result to a list of entries.
 */
package com.sydetor.app

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.smbj.share.DiskShare

class ScriptCandidateLookup(private val dirPath: String, private val namePrefix: String) : (DiskShare) -> Any? {
	override fun invoke(share: DiskShare): Any? {
		// The result must really be a List of FileIdBothDirectoryInformation, because ScriptCandidatesJsonBlock iterates it
		// as one.
		return SmbServerPressure.track(SmbServerPressure.Stage.LIST, ScriptCandidateListCall(share, dirPath, namePrefix)) as List<FileIdBothDirectoryInformation>
	}
}
