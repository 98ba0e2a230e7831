/*
 * Holds the in-memory list of bookmarks, at most one per sentence index, and stores it in a file
 * with Java object serialization. One eagerly created shared instance serves every caller.
 * loadBookmarksFromFile records the path that saveBookmarksToFile later writes to, so save returns
 * false until a load has run. Saving writes only after an add or remove has set the modified flag.
 * The tag field on entries marks them for batch removal by removeTagOnBookmarks.
 */
package com.ixterex.mbbnsjd001lite;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtility;

public class BookmarkHelper {
	/**
	 * Set by loadBookmarksFromFile even when the file does not exist, so a later save can create
	 * it.
	 */
	private String mBookmarkFilename = null;
	private ArrayList<BookmarkInfo> mArrayOfBookmarks = new ArrayList<BookmarkInfo>();
	/**
	 * Set by each add or remove that changes the list, and save skips writing while it is false.
	 */
	private boolean mIsModified = false;
		
	// singleton pattern
	private static BookmarkHelper _sharedInstance = new BookmarkHelper();
	public static BookmarkHelper getSharedInstance() {
	    return _sharedInstance;
	}
		
	public boolean loadBookmarksFromFile(String fullFilename) {
		boolean bRet = false;
		mBookmarkFilename = fullFilename;
		// Clearing before the existence check means a missing or unreadable file leaves an empty
		// list.
		mArrayOfBookmarks.clear();

		if (FileUtility.isFileExist(fullFilename) == false) {
			return false;
		}

		try {  	
			FileInputStream fs = new FileInputStream(fullFilename);
			try {
				ObjectInputStream is = new ObjectInputStream(fs);
				// Replaces the list object with the one read from the file. bRet becomes true only
				// if readObject returns, and any exception is printed and yields false.
				mArrayOfBookmarks = (ArrayList<BookmarkInfo>)is.readObject();
				bRet = true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			finally { 
				// The file stream is closed whether or not the read succeeded.
				fs.close();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bRet;
	}
		
	public boolean saveBookmarksToFile() {
		boolean bRet = false;

		if (mBookmarkFilename == null || mBookmarkFilename.length() == 0) {
			return false;
		}

		// False here also means "nothing changed", so a false result is not always a failure.
		if (mIsModified == false) {
			return false;
		}

		if (mArrayOfBookmarks == null) {
			return false;
		}

		try {
			FileOutputStream fs = new FileOutputStream(mBookmarkFilename);
			try {
				ObjectOutputStream os = new ObjectOutputStream(fs);
				os.writeObject(mArrayOfBookmarks);
				// Closing the object stream flushes the serialized data before the file stream is
				// closed.
				os.close();
				bRet = true;
			} finally {
				fs.close();
			}
		 } catch (IOException e) {
			 e.printStackTrace();
		 }

		return bRet;
	}
	
	public int getNumberOfBookmarks() {
		return (mArrayOfBookmarks == null) ? 0 : mArrayOfBookmarks.size();
	}
	
	public void clearBookmarkTags() {
		for (BookmarkInfo bookmarkInfo : mArrayOfBookmarks) {
			bookmarkInfo.tag = 0;
		}
	}

	public boolean IsAnyBookmarkTagOn() {
		boolean bRet = false;
		for (BookmarkInfo bookmarkInfo : mArrayOfBookmarks) {
			if (bookmarkInfo.tag != 0) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	public boolean removeTagOnBookmarks() {
		boolean bRet = false;
		BookmarkInfo bookmarkInfo;
		// Walking backwards keeps the indices of unvisited entries stable. With size 3 and tags at
		// 1 and 2, index 2 goes first and index 1 is still correct.
		for (int k = (mArrayOfBookmarks.size() - 1); k >= 0; k--) {
			bookmarkInfo = mArrayOfBookmarks.get(k);
			if (bookmarkInfo.tag != 0) {
				mArrayOfBookmarks.remove(k);
				mIsModified = true;
				bRet = true;
			}
		}
		return bRet;
	}
	
	public boolean addBookmark(int sentenceIndex) {
		boolean bRet = false;
		for (BookmarkInfo bookmarkInfo : mArrayOfBookmarks) {
			// A duplicate sentence index is rejected with false and the list stays unchanged.
			if (bookmarkInfo.sentenceIndex == sentenceIndex) {
				return bRet;
			}
		}

		BookmarkInfo bookmarkInfo = new BookmarkInfo();
		bookmarkInfo.sentenceIndex = sentenceIndex;
		// Inserting at index 0 keeps the newest bookmark first in the list.
		mArrayOfBookmarks.add(0, bookmarkInfo);
		mIsModified = true;
		bRet = true;
		return bRet;
	}
	
	public boolean removeBookmark(int sentenceIndex) {
		boolean bRet = false;
		BookmarkInfo bookmarkInfo;
		// Stops at the first match, which is enough because addBookmark never stores duplicates.
		for (int k = 0; k < mArrayOfBookmarks.size(); k++) {
			bookmarkInfo = mArrayOfBookmarks.get(k);
			if (bookmarkInfo.sentenceIndex == sentenceIndex) {
				mArrayOfBookmarks.remove(k);
				mIsModified = true;
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	public boolean isBookmarkExist(int sentenceIndex) {
		boolean bRet = false;
		for (BookmarkInfo bookmarkInfo : mArrayOfBookmarks) {
			if (bookmarkInfo.sentenceIndex == sentenceIndex) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	public BookmarkInfo getBookmark(int bookmarkPosition) {
		// ArrayList.get throws IndexOutOfBoundsException unless 0 <= position <
		// getNumberOfBookmarks().
		return mArrayOfBookmarks.get(bookmarkPosition);
	}
	
}
