/*
 * Given an open share, runs the prefix listing under the LIST stage of SmbServerPressure and casts
 * the result to a list of entries.
 */
package com.sydetor.app

import P2.m_2
import s3.f_2

class ScriptCandidateLookup(private val dirPath: String, private val namePrefix: String) : (f_2) -> Any? {
	override fun invoke(share: f_2): Any? {
		// The result must really be a List of m_2, because ScriptCandidatesJsonBlock iterates it
		// as one.
		return SmbServerPressure.runStage(SmbServerPressure.Stage.LIST, ScriptCandidateListCall(share, dirPath, namePrefix)) as List<m_2>
	}
}

/*.-.-.-.-< End of ScriptCandidateLookup >-.-.-.-.*/
