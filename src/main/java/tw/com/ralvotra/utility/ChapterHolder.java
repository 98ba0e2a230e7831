/*
 * Plain holder pairing a chapter name with a folder flag.
 */
package tw.com.ralvotra.utility;

public class ChapterHolder {
	public boolean isFolder;
	public String chapterName;
}
