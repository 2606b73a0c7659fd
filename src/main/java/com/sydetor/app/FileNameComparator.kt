/*
 * Orders directory entries by name, ignoring case by lowercasing with the root locale, so "b"
 * sorts after "A".
 */
package com.sydetor.app

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import java.util.Comparator
import java.util.Locale

class FileNameComparator : Comparator<FileIdBothDirectoryInformation> {
	override fun compare(o1: FileIdBothDirectoryInformation, o2: FileIdBothDirectoryInformation): Int {
		return compareValues(o1.fileName.lowercase(Locale.ROOT), o2.fileName.lowercase(Locale.ROOT))
	}
}
