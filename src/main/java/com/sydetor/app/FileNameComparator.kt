/*
 * Orders directory entries by name, ignoring case by lowercasing with the root locale, so "b"
 * sorts after "A".
 */
package com.sydetor.app

import P2.m_2
import java.util.Comparator
import java.util.Locale

class FileNameComparator : Comparator<m_2> {
	override fun compare(o1: m_2, o2: m_2): Int {
		return compareValues(o1.c.lowercase(Locale.ROOT), o2.c.lowercase(Locale.ROOT))
	}
}

/*.-.-.-.-< End of FileNameComparator >-.-.-.-.*/
