/*
 * Predicate that drops the "." and ".." entries from a directory listing and keeps every other
 * name.
 */
package com.sydetor.app

import P2.m_2

object DirectoryPageFreshFilter : (m_2) -> Boolean {
	override fun invoke(entry: m_2): Boolean {
		return entry.c != "." && entry.c != ".."
	}
}

/*.-.-.-.-< End of DirectoryPageFreshFilter >-.-.-.-.*/
