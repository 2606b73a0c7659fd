/*
 * Deferred call that passes dirPath and a pattern built from namePrefix to the share's e and
 * returns its result unchanged.
 */
package com.sydetor.app

import s3.f_2

class ScriptCandidateListCall(private val share: f_2, private val dirPath: String, private val namePrefix: String) : () -> Any? {
	override fun invoke(): Any? {
		// A trailing star turns the prefix into a wildcard pattern, so prefix "clip" becomes
		// "clip*".
		return share.e(dirPath, namePrefix + "*")
	}
}

/*.-.-.-.-< End of ScriptCandidateListCall >-.-.-.-.*/
