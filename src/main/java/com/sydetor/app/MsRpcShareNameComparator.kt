/*
 * Orders share-name strings regardless of case, so "Data" and "DATA" compare as 0 after
 * root-locale lowercasing.
 */
package com.sydetor.app

import java.util.Comparator
import java.util.Locale

class MsRpcShareNameComparator : Comparator<String> {
	override fun compare(o1: String, o2: String): Int {
		return compareValues(o1.lowercase(Locale.ROOT), o2.lowercase(Locale.ROOT))
	}
}
