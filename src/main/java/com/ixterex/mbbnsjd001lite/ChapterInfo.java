package com.ixterex.mbbnsjd001lite;

/**
 * Plain holder with public fields and no constructor or checks.
 */
public class ChapterInfo {
	public boolean isFolder;
	public String chapterName;
}
