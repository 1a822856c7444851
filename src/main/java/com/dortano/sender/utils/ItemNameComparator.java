package com.dortano.sender.utils;

import com.dortano.sender.model.MediaItem;

import java.util.Comparator;

/**
 * A comparator class for sorting media items by name, ignoring case
 *
 */
public class ItemNameComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return compareByName((MediaItem) o1, (MediaItem) o2);
	}

	/**
	 * Names are compared in lowercase, so items differing only in case compare equal.
	 */
	public int compareByName(MediaItem o1, MediaItem o2) {
		return o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
	}
}
