/*
 * Predicate that drops the "." and ".." entries from a directory listing and keeps every other
 * name.
 */
package com.sydetor.app

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation

object DirectoryPageFreshFilter : (FileIdBothDirectoryInformation) -> Boolean {
	override fun invoke(entry: FileIdBothDirectoryInformation): Boolean {
		return entry.fileName != "." && entry.fileName != ".."
	}
}
