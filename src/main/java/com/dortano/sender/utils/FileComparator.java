/*
 * Sorts Files with directories first, then by lowercased name within each group.
 */
package com.dortano.sender.utils;

import java.io.File;
import java.util.Comparator;

/**
 * A comparator class for sorting files, directories first
 *
 */
public class FileComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return compareFiles((File) o1, (File) o2);
	}

	public int compareFiles(File f1, File f2) {
		// When both are files or both are folders, lowercased names decide, so "apple" sorts
		// before "Banana".
		if (f1.isDirectory() == f2.isDirectory()) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
		if (f1.isDirectory()) {
			return -1;
		}
		return 1;
	}
}
