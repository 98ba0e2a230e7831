package com.ixterex.mbbnsjd001lite;

import java.io.Serializable;

// Information about a bookmark
public class BookmarkInfo implements Serializable {
	/**
	 * Changing this value makes saved bookmark files unreadable.
	 */
	private static final long serialVersionUID = 20150625L;
	// sentence which this bookmark links to
	public int sentenceIndex;
	// used to mark
	public int tag;
	


}
