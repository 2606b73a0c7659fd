/*
 * Deferred call that passes dirPath and a pattern built from namePrefix to the share's list and
 * returns its result unchanged.
 */
package com.sydetor.app

import com.hierynomus.smbj.share.DiskShare

class ScriptCandidateListCall(private val share: DiskShare, private val dirPath: String, private val namePrefix: String) : () -> Any? {
	override fun invoke(): Any? {
		// A trailing star turns the prefix into a wildcard pattern, so prefix "clip" becomes
		// "clip*".
		return share.list(dirPath, namePrefix + "*")
	}
}
