/*
 * Sorts strings alphabetically, ignoring case; compare casts both arguments, so non-strings throw
 * ClassCastException.
 */
package com.dortano.sender.utils;

import java.util.Comparator;

/**
 * A comparator class for sorting names
 *
 */
public class StringComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return compareNames((String) o1, (String) o2);
	}

	public int compareNames(String f1, String f2) {
		return f1.compareToIgnoreCase(f2);
	}
}
