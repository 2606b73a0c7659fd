/*
 * Sorts share names alphabetically regardless of case, lowercasing both with the root locale.
 */
package com.sydetor.app

import java.util.Comparator
import java.util.Locale

class ShareNameComparator : Comparator<String> {
	override fun compare(o1: String, o2: String): Int {
		return compareValues(o1.lowercase(Locale.ROOT), o2.lowercase(Locale.ROOT))
	}
}
