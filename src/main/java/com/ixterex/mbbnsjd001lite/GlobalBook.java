/*
 * Loads a book file through the shared SydWrapper and keeps, in one process-wide instance, three
 * views of it: a tree of TitleInfo entries for chapters and their nested titles, a list of warmup
 * leaves, and one flat list of TagInfo sentences covering all chapters in outline order.
 * openSydFile builds the chapter and warmup lists first. It then flattens every chapter leaf's
 * text into the sentence list, using parsingContent to read the wavetime, org, trl, nos, voc and
 * explain tags, and records each title's first sentence index. The row methods number the rows of
 * an expandable outline built from the tree. The sentence methods move a cursor over the flat
 * list, find sentences by playback time or by text, and walk bookmarks. Lite limits keep row
 * counting, search and the playback end at the first chapter and warmups at two.
 */
package com.ixterex.mbbnsjd001lite;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import tw.com.ralvotra.utility.ChapterHolder;
import tw.com.ralvotra.utility.FileUtility;
import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;
import tw.com.ralvotra.utility.SydWrapper;

public class GlobalBook {
	
	// Lite/Full Version
	public static boolean IS_LITE = true;
	
	/**
	 * Created eagerly when the class loads, so getSharedInstance never returns null.
	 */
	private static GlobalBook _sharedInstance = new GlobalBook();
	
	/**
	 * Set to the result of openSydFile and cleared by closeSydFile.
	 */
	private boolean mIsOpen = false;
	/**
	 * Top-level chapters at level 0; folder chapters hold their nested titles in arrayOfTitles,
	 * and each entry's sentenceIndex points into mArrayOfTagInfos.
	 */
	private ArrayList<TitleInfo> mArrayOfChapterInfo = new ArrayList<TitleInfo>();
	/**
	 * Warmups stay out of the sentence list; their sentences are parsed on each request by
	 * getArrayOfTagInfoInWarmup.
	 */
	private ArrayList<TitleInfo> mArrayOfWarmupInfo = new ArrayList<TitleInfo>();
	// for find word
	private ArrayList<TagInfo> mArrayOfTagInfos = new ArrayList<TagInfo>();
	/**
	 * Cursor into mArrayOfTagInfos for navigation and bookmarks; it starts at 0 and is changed
	 * only by the goto methods, not by openSydFile.
	 */
	private int mCrrTagIndex = 0;
	
	public static GlobalBook getSharedInstance()
	{
		return _sharedInstance;
	}
	
	/**
	 * Returns true only when the file exists and SydWrapper opens it; if either step fails, the
	 * lists from an earlier open are left untouched and the open flag is cleared. nInitialChapter
	 * marks the one top-level chapter that starts expanded; a value outside the chapter range
	 * leaves all of them closed.
	 */
	public boolean openSydFile(String sydFilename, int nInitialChapter)
	{
		boolean bRet = false;
		SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
		
		if(FileUtility.isFileExist(sydFilename))
		{
			// open syd file
			if(sharedSydWrapper.openSydFile(sydFilename))
			{
				// get chapter array
				ArrayList<ChapterHolder> arrayOfChapters = sharedSydWrapper.getArrayOfChapterHolders();
				// formulate
				mArrayOfChapterInfo.clear();
				for(int k = 0;k < arrayOfChapters.size();k++)
				{
					ChapterHolder chapterHolder = arrayOfChapters.get(k);
					// set
					TitleInfo oneChapterInfo = new TitleInfo();
					oneChapterInfo.titleName = chapterHolder.chapterName;
					oneChapterInfo.isFolder = chapterHolder.isFolder;
					oneChapterInfo.isOpen = (nInitialChapter == k);
					oneChapterInfo.level = 0;
					
					if(chapterHolder.isFolder)
					{
						// Folder chapters load all data under their node up front and get a
						// TitleInfo tree whose children start at level 1.
						SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterNode(chapterHolder.chapterName);
						if(null != chapterNode)
						{
							// set node
							oneChapterInfo.titleNode = chapterNode;
							// load data
							sharedSydWrapper.loadAllDataUnderNode(chapterNode);
							// set array of title info
							oneChapterInfo.arrayOfTitles = getArrayOfTitleInfos(chapterNode, 0);
						}
					}
					else
					{
						// If the leaf is not found, titleNode is not set and the chapter
						// contributes no sentences.
						SyTreeNode<SyItem> chapterNode = sharedSydWrapper.findChapterLeaf(chapterHolder.chapterName);
						if(null != chapterNode)
						{
							// set node
							oneChapterInfo.titleNode = chapterNode;
							// load data
							sharedSydWrapper.loadLeafData(chapterNode);
						}
					}
					
					// add it
					mArrayOfChapterInfo.add(oneChapterInfo);
				}
				
				// Warmup
				ArrayList<String> arrayOfWarmupNames = sharedSydWrapper.getArrayOfWarmupNames();
				// formulate
				mArrayOfWarmupInfo.clear();
				for(int k = 0;k < arrayOfWarmupNames.size();k++)
				{
					String theWarmupName = arrayOfWarmupNames.get(k);
					// set
					TitleInfo oneWarmupInfo = new TitleInfo();
					oneWarmupInfo.titleName = theWarmupName;
					oneWarmupInfo.isFolder = false;
					oneWarmupInfo.level = 0;
					
					// set leaf node
					SyTreeNode<SyItem> warmupLeaf = sharedSydWrapper.findWarmupLeaf(theWarmupName);
					// A warmup whose leaf is not found is still listed with a null titleNode, so
					// warmup indexes match the wrapper's name list; getArrayOfTagInfoInWarmup
					// returns null for it.
					oneWarmupInfo.titleNode = warmupLeaf;
					
					if(null != warmupLeaf)
					{
						// load data
						sharedSydWrapper.loadLeafData(warmupLeaf);
					}
					
					// add it
					mArrayOfWarmupInfo.add(oneWarmupInfo);
				}
				
				// The sentence list is rebuilt only after the chapter list is complete, because
				// formulateArrayOfTagInfos walks mArrayOfChapterInfo.
				bRet = true;
			}
		}
		
		// set open flag
		mIsOpen = bRet;
		// formulate
		if(mIsOpen)
			formulateArrayOfTagInfos();
		
		return bRet;
	}
	
	/**
	 * Only closes the wrapper and clears the flag; the chapter, warmup and sentence lists and the
	 * cursor keep their last values.
	 */
	public void closeSydFile()
	{
		SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
		sharedSydWrapper.closeSydFile();
		// set open flag
		mIsOpen = false;
	}
	
	/**
	 * With no chapters the result is 0. With one chapter it is the end time of the very last
	 * sentence. Otherwise it is the end time of the sentence before the second chapter.
	 */
	public float getLiteVersionEndingTime()
	{
		float endingTime = 0.0f;
		if(0 == mArrayOfChapterInfo.size())
			endingTime = 0;
		else if(1 == mArrayOfChapterInfo.size())
		{
			// With a single chapter the whole book counts as the lite part.
			TagInfo tagInfo = mArrayOfTagInfos.isEmpty() ? null : mArrayOfTagInfos.get(mArrayOfTagInfos.size() - 1);
			if(null != tagInfo)
				endingTime = tagInfo.sentenceEndTime;
		}
		else
		{
			// get second chapter info; the lite version ends right before it
			TitleInfo chapterInfo = mArrayOfChapterInfo.get(1);
			// The lite part ends just before the second chapter. If chapter 1 starts at sentence
			// 40, this reads sentence 39. If the first chapter has no sentences, the time stays 0.
			TagInfo tagInfo = (0 < chapterInfo.sentenceIndex) ? mArrayOfTagInfos.get(chapterInfo.sentenceIndex - 1) : null;
			if(null != tagInfo)
				endingTime = tagInfo.sentenceEndTime;
		}
		return endingTime;
	}
	
	/**
	 * Index of the last sentence the lite version may reach, e.g. 24 when the second chapter
	 * starts at sentence 25. The result is -1 when a single chapter has no sentences or when the
	 * first chapter has none.
	 */
	public int getLiteVersionLastSentence()
	{
		int lastIndex = 0;
		if(0 == mArrayOfChapterInfo.size())
			lastIndex = 0;
		else if(1 == mArrayOfChapterInfo.size())
			lastIndex = mArrayOfTagInfos.size() - 1;
		else
		{
			// get second chapter info; the lite version ends right before it
			TitleInfo chapterInfo = mArrayOfChapterInfo.get(1);
			lastIndex = chapterInfo.sentenceIndex - 1;
		}
		return lastIndex;
	}
	
	/**
	 * Lite mode exposes at most two warmups: five warmups give 2, one gives 1.
	 */
	public int getTotalWarmupNo(boolean isLite)
	{
		if(isLite)
		{
			return (mArrayOfWarmupInfo.size() > 2) ? 2 : mArrayOfWarmupInfo.size();
		}
		else
			return mArrayOfWarmupInfo.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside the warmup list.
	 */
	public TitleInfo getTitleInfoOfWarmup(int index)
	{
		return mArrayOfWarmupInfo.get(index);
	}
	
	/**
	 * Parses the warmup's leaf text again on every call. Returns null when there are no warmups or
	 * the warmup has no node or no data; an index out of range throws from ArrayList.get.
	 */
	public ArrayList<TagInfo> getArrayOfTagInfoInWarmup(int index)
	{
		ArrayList<TagInfo> arrayOfTagInfos = null;
		if(null != mArrayOfWarmupInfo)
		{
			if(0 != mArrayOfWarmupInfo.size())
			{
				TitleInfo titleInfo = mArrayOfWarmupInfo.get(index);
				if(null != titleInfo)
				{
					if(null != titleInfo.titleNode)
					{
						// get SydWrapper
						SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
						// get leaf data
						byte[] byteData = sharedSydWrapper.getLeafData(titleInfo.titleNode);
						if(null != byteData)
						{
							String data = null;
							try {
								// Leaf text is stored as UTF-16 little-endian.
								data = new String(byteData, "UTF-16LE");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							arrayOfTagInfos = parsingContent(data);
							
							// extend end time to the start of the next sentence
							for(int k = 0;k < arrayOfTagInfos.size() - 1;k++)
							{
								// Each sentence with original or translated text takes the next
								// sentence's begin time as its end, replacing any end time from
								// the tag; begins 3.0 and 5.5 give the first an end of 5.5. The
								// last sentence keeps its parsed end time.
								TagInfo crrTagInfo = arrayOfTagInfos.get(k);
								TagInfo nextTagInfo = arrayOfTagInfos.get(k + 1);
								if(null != crrTagInfo.orgText || null != crrTagInfo.trlText)
								{
									crrTagInfo.sentenceEndTime = nextTagInfo.sentenceBeginTime;
								}
							}
						}
					}
				}
			}
		}
		return arrayOfTagInfos;
	}
	
	/**
	 * Counts outline rows as currently expanded: one per chapter, plus one per child and each
	 * visible descendant of an open folder chapter. In lite mode only the first chapter and its
	 * expanded rows count, so a first chapter open with three leaves and a closed second chapter
	 * give 4 in lite mode and 5 otherwise.
	 */
	public int getTotalRowNo(boolean isLite)
	{
		int nCount = 0;
		for(TitleInfo chapterInfo : mArrayOfChapterInfo)
		{
			nCount++;
			
			if(isLite)
			{
				// Reached on the second chapter, whose row is taken back before stopping.
				if(nCount > 1)
				{
					nCount--;
					break;
				}
			}
			
			if(chapterInfo.isFolder)
			{
				if(chapterInfo.isOpen)
				{
					if(null != chapterInfo.arrayOfTitles)
					{
						for(TitleInfo titleInfo : chapterInfo.arrayOfTitles)
						{
							nCount++;
							nCount = nCount + getFolderRowNo(titleInfo);
						}
					}
				}
			}
		}
		return nCount;
	}
	
	/**
	 * Visible rows below a title, not counting the title itself; 0 for a leaf or a closed folder.
	 */
	public int getFolderRowNo(TitleInfo titleInfo)
	{
		int nCount = 0;
		if(titleInfo.isFolder)
		{
			if(titleInfo.isOpen)
			{
				if(null != titleInfo.arrayOfTitles)
				{
					for(TitleInfo eachTitleInfo : titleInfo.arrayOfTitles)
					{
						nCount++;
						nCount = nCount + getFolderRowNo(eachTitleInfo);
					}
				}
			}
		}
		return nCount;
	}
	
	/**
	 * Maps a zero-based row to its TitleInfo, walking rows in the same order getTotalRowNo counts
	 * them. nCount is the number of rows passed so far, so row r is found once r < nCount. Returns
	 * null past the last row; lite limits are not applied.
	 */
	public TitleInfo getTitleInfoFromRowNo(int rowNo)
	{
		int nCount = 0;
		for(TitleInfo chapterInfo : mArrayOfChapterInfo)
		{
			nCount++;
			if(rowNo < nCount)
			{
				// found
				return chapterInfo;
			}
			if(chapterInfo.isFolder)
			{
				if(chapterInfo.isOpen)
				{
					if(null != chapterInfo.arrayOfTitles)
					{
						for(TitleInfo titleInfo : chapterInfo.arrayOfTitles)
						{
							nCount++;
							if(rowNo < nCount)
							{
								// found
								return titleInfo;
							}
							
							if(chapterInfo.isFolder)
							{
								if(chapterInfo.isOpen)
								{
									if(null != titleInfo.arrayOfTitles)
									{
										if(0 != titleInfo.arrayOfTitles.size())
										{
											// Skips this child's visible descendants in one step,
											// and if the row lies among them continues inside with
											// nBase, the count before them. Take a chapter open
											// with folder A (open, two leaves) and then B: row 0
											// is the chapter, 1 is A, 2 and 3 are A's leaves, 4 is
											// B. Row 3 gives nBase 2 and nCount 4, and the
											// recursion returns A's second leaf.
											int nBase = nCount;
											nCount = (nCount + getFolderRowNo(titleInfo));
											if(rowNo < nCount)
											{
												// in the folder
												return getTitleInfoUnderTitleFromRowNo(titleInfo, nBase, rowNo);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * nCount is the number of rows before the parent's first child, and nested folders are entered
	 * the same way. Returns null if the row lies past this parent's rows.
	 */
	public TitleInfo getTitleInfoUnderTitleFromRowNo(TitleInfo parentTitleInfo, int nCount, int rowNo)
	{
		for(TitleInfo childTitleInfo : parentTitleInfo.arrayOfTitles)
		{
			nCount++;
			if(rowNo < nCount)
			{
				// found
				return childTitleInfo;
			}
			if(childTitleInfo.isFolder)
			{
				if(childTitleInfo.isOpen)
				{
					if(null != childTitleInfo.arrayOfTitles)
					{
						if(0 != childTitleInfo.arrayOfTitles.size())
						{
							int nBase = nCount;
							nCount = (nCount + getFolderRowNo(childTitleInfo));
							if(rowNo < nCount)
							{
								// in the folder
								return getTitleInfoUnderTitleFromRowNo(childTitleInfo, nBase, rowNo);
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	public int getNumberOfChapters()
	{
		return mArrayOfChapterInfo.size();
	}
	
	public TitleInfo getChapterInfo(final int chapterIndex)
	{
		return mArrayOfChapterInfo.get(chapterIndex);
	}
	
	/**
	 * Compares nodes by reference and returns 0, the first chapter, when none matches.
	 */
	public int getChapterIndexByNode(SyTreeNode<SyItem> chapterNode)
	{
		for(int k = 0;k < mArrayOfChapterInfo.size();k++)
		{
			TitleInfo chapterInfo = mArrayOfChapterInfo.get(k);
			if(chapterInfo.titleNode == chapterNode)
				return k;
		}
		return 0;
	}
	
	public int getCrrSentenceIndex()
	{
		return mCrrTagIndex;
	}
	
	public int getSentenceCount()
	{
		return mArrayOfTagInfos.size();
	}
	
	/**
	 * With no sentences, -1 counts as the last index.
	 */
	public boolean isLastSentence(int sentenceIndex)
	{
		return (sentenceIndex == (mArrayOfTagInfos.size() - 1));
	}
	
	/**
	 * Looks for a bookmarked sentence after the cursor, then wraps from the start up to and
	 * including the cursor, so the current sentence is returned only when no other is bookmarked.
	 * Returns -1 when none is.
	 */
	public int getNextBookmarkSentenceIndex()
	{
		BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
		
		for(int k = mCrrTagIndex + 1;k < mArrayOfTagInfos.size();k++)
		{
			if(sharedBookmarkHelper.isBookmarkExist(k))
			{
				return k;
			}
		}
		for(int k = 0;k <= mCrrTagIndex;k++)
		{
			if(sharedBookmarkHelper.isBookmarkExist(k))
			{
				return k;
			}
		}
		
		return -1;
	}
	
	/**
	 * Searches backwards from just before the cursor, then wraps from the last sentence down to
	 * and including the cursor.
	 */
	public int getPreviousBookmarkSentenceIndex()
	{
		BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
		
		for(int k = mCrrTagIndex - 1;k >= 0;k--)
		{
			if(sharedBookmarkHelper.isBookmarkExist(k))
			{
				return k;
			}
		}
		
		for(int k = mArrayOfTagInfos.size() - 1;k >= mCrrTagIndex;k--)
		{
			if(sharedBookmarkHelper.isBookmarkExist(k))
			{
				return k;
			}
		}
		
		return -1;
	}
	
	public TagInfo getCrrSentenceInfo()
	{
		return (mCrrTagIndex >= 0 && mCrrTagIndex < mArrayOfTagInfos.size()) ? mArrayOfTagInfos.get(mCrrTagIndex) : null;
	}
	
	/**
	 * Null when the cursor is on the last sentence or the list is empty.
	 */
	public TagInfo getNextSentenceInfo()
	{
		return ((mCrrTagIndex + 1) >= 0 && (mCrrTagIndex + 1) < mArrayOfTagInfos.size()) ? mArrayOfTagInfos.get(mCrrTagIndex + 1) : null;
	}
	
	public TagInfo getSentenceInfo(int sentenceIndex)
	{
		return (sentenceIndex >= 0 && sentenceIndex < mArrayOfTagInfos.size()) ? mArrayOfTagInfos.get(sentenceIndex) : null;
	}
	
	public TagInfo getLastSentenceInfo()
	{
		return (mArrayOfTagInfos.size() > 0) ? mArrayOfTagInfos.get(mArrayOfTagInfos.size() - 1) : null;
	}
	
	/**
	 * Binary search for the sentence that begins at or before timeToFind and whose successor
	 * begins after it; sentences must be sorted by begin time. With begins 0, 4.2 and 9.0, time 5
	 * stops at middle 1 since 5 < 9.0, and time 10 moves low to 2, the last, which matches. A time
	 * before the first begin, or an empty list, gives 0.
	 */
	public int findSentence(float timeToFind)
	{
		if(0 == mArrayOfTagInfos.size())
			return 0;
		
		int retIndex = 0; // returned when nothing matches
        int low = 0;
        int high = mArrayOfTagInfos.size() - 1;

        while(low <= high)
        {
            int middle = (low + high) / 2;
            
    		TagInfo tagInfo = mArrayOfTagInfos.get(middle);
    		TagInfo nextTagInfo = (middle == (mArrayOfTagInfos.size() - 1)) ? null : mArrayOfTagInfos.get(middle + 1);
            
            // perform comparison
            // is it what we are looking for?
            if(timeToFind >= tagInfo.sentenceBeginTime)
            {
            	// The last sentence has no successor, so any time at or after its begin selects
            	// it.
            	if(null == nextTagInfo || (null != nextTagInfo && timeToFind < nextTagInfo.sentenceBeginTime))
            	{
                    retIndex = middle;
	                break;
            	}
            	else
            	{
                	// move down
                	low = middle + 1;
                	continue;
            	}
            }
            else
            {
            	// move up
            	high = middle - 1;
            	continue;
            }            
        }
        
        return retIndex;
	}
	
	/**
	 * Returns false and keeps the cursor when it is already on the last sentence.
	 */
	public boolean gotoNextSentence()
	{
		boolean bMove = false;
		if((mCrrTagIndex + 1) < mArrayOfTagInfos.size())
		{
			mCrrTagIndex++;
			bMove = true;
		}
		return bMove;
	}
	
	public boolean gotoPrevSentence()
	{
		boolean bMove = false;
		if(mCrrTagIndex > 0)
		{
			mCrrTagIndex--;
			bMove = true;
		}
		return bMove;
	}
	
	/**
	 * Returns false both for the current index and for an index out of range, leaving the cursor
	 * unchanged.
	 */
	public boolean gotoSentence(int sentenceIndex)
	{
		boolean bMove = false;
		if(sentenceIndex != mCrrTagIndex)
		{
			if(sentenceIndex >= 0 && sentenceIndex < mArrayOfTagInfos.size())
			{
				mCrrTagIndex = sentenceIndex;
				bMove = true;
			}
		}
		return bMove;
	}
	
	/**
	 * Returns the ascending indexes of sentences whose original, translated, nos or explain text
	 * contains searchText, ignoring case. GlobalHelper strips bracketed and braced parts from the
	 * first three before matching, while explain text is matched whole. Null or empty search text
	 * gives null; no hits give an empty list.
	 */
	public ArrayList<Integer> getArrayOfSentencesContain(String searchText, boolean isLiteVersion)
	{
		if(null == searchText || 0 == searchText.length())
			return null;
		
		int liteLastSentenceIndex = getLiteVersionLastSentence();
		
		ArrayList<Integer> arrayOfResults = new ArrayList<Integer>();
		String lowerSearchText = searchText.toLowerCase();
		for(int k = 0;k < mArrayOfTagInfos.size();k++)
		{
			// In the lite version the search stops after getLiteVersionLastSentence, so later
			// chapters are never reported.
			if(isLiteVersion && k > liteLastSentenceIndex)
				break;
			
			TagInfo tagInfo = mArrayOfTagInfos.get(k);
			if(null != tagInfo.orgText)
			{
				String orgText = tagInfo.orgText.toLowerCase();
				orgText = GlobalHelper.stripBracketContent(orgText);
						
				if(GlobalHelper.stripBraceContent(orgText).contains(lowerSearchText))
				{
					arrayOfResults.add(k);
					// continue keeps a sentence from being added twice when several of its fields
					// match.
					continue;
				}
			}
			if(null != tagInfo.trlText)
			{
				String trlText = tagInfo.trlText.toLowerCase();
				trlText = GlobalHelper.stripBracketContent(trlText);
				
				if(GlobalHelper.stripBraceContent(trlText).contains(lowerSearchText))
				{
					arrayOfResults.add(k);
					continue;
				}
			}
			if(null != tagInfo.nosText)
			{
				String nosText = tagInfo.nosText.toLowerCase();
				nosText = GlobalHelper.stripBracketContent(nosText);
				
				if(GlobalHelper.stripBraceContent(nosText).contains(lowerSearchText))
				{
					arrayOfResults.add(k);
					continue;
				}
			}
			if(null != tagInfo.explainText)
			{
				if(tagInfo.explainText.toLowerCase().contains(lowerSearchText))
				{
					arrayOfResults.add(k);
					continue;
				}
			}
		}
		return arrayOfResults;
	}
	
	/**
	 * Builds a TitleInfo for each child of a node, recursing into folders so that each level is
	 * one deeper than its parent. Returns null, not an empty list, when the node is null or has no
	 * children, which is why callers check arrayOfTitles for null.
	 */
	private ArrayList<TitleInfo> getArrayOfTitleInfos(SyTreeNode<SyItem> parentNode, int nParentLevel)
	{
		ArrayList<TitleInfo> arrayOfTitleInfos = null;
		
		if(null != parentNode)
		{
			ArrayList<SyTreeNode<SyItem>> children = parentNode.getChildren();
			if(null != children)
			{
				if(0 != children.size())
				{
					// create array
					arrayOfTitleInfos = new ArrayList<TitleInfo>();
					for(SyTreeNode<SyItem> childNode : children)
					{
						SyItem nodeItem = childNode.getData();
						// set
						TitleInfo theTitleInfo = new TitleInfo();
						theTitleInfo.titleName = nodeItem.mID;
						theTitleInfo.titleNode = childNode;
						// important
						theTitleInfo.parentNode = parentNode;
						theTitleInfo.isFolder = SyItem.isNode(nodeItem);
						theTitleInfo.level = nParentLevel + 1;
						
						if(theTitleInfo.isFolder)
						{
							// get recursively
							theTitleInfo.arrayOfTitles = getArrayOfTitleInfos(childNode, theTitleInfo.level);
						}
						
						// add it
						arrayOfTitleInfos.add(theTitleInfo);
					}
				}
			}
		}
		
		return arrayOfTitleInfos;
	}
	
	/**
	 * Rebuilds the flat sentence list from all chapters, depth first in outline order, and tags
	 * each sentence with its title name. Each chapter's or title's sentenceIndex is set to the
	 * list size before its sentences are appended, so it is the index of its first sentence; a
	 * title with no sentences shares the index of the next one.
	 */
	private void formulateArrayOfTagInfos()
	{
		mArrayOfTagInfos.clear();
		// get SydWrapper
		SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
		
		for(TitleInfo chapterInfo : mArrayOfChapterInfo)
		{
			// Update sentence Index for this chapter
			chapterInfo.sentenceIndex = mArrayOfTagInfos.size();
			
			if(!chapterInfo.isFolder)
			{
				// get leaf data
				byte[] byteData = sharedSydWrapper.getLeafData(chapterInfo.titleNode);
				if(null != byteData)
				{
					String data = null;
					try {
						data = new String(byteData, "UTF-16LE");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					ArrayList<TagInfo> arrayOfTagInfos = parsingContent(data);
					
					for(TagInfo eachTagInfo : arrayOfTagInfos)
						eachTagInfo.titleName = chapterInfo.titleName;
					
					if(null != arrayOfTagInfos && arrayOfTagInfos.size() > 0)
						mArrayOfTagInfos.addAll(arrayOfTagInfos);
				}
			}
			else
			{
				if(null != chapterInfo.arrayOfTitles)
				{
					for(TitleInfo titleInfo : chapterInfo.arrayOfTitles)
					{
						// Update sentence Index for this title
						titleInfo.sentenceIndex = mArrayOfTagInfos.size();
						
						if(!titleInfo.isFolder)
						{
							// Direct children of a folder chapter are looked up under the
							// chapter's node; deeper titles use their stored parentNode.
							SyTreeNode<SyItem> leafNode = sharedSydWrapper.findChildLeaf(titleInfo.titleName, chapterInfo.titleNode);
							if(null != leafNode)
							{
								// get leaf data
								byte[] byteData = sharedSydWrapper.getLeafData(leafNode);
								if(null != byteData)
								{
									String data = null;
									try {
										data = new String(byteData, "UTF-16LE");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									
									ArrayList<TagInfo> arrayOfTagInfos = parsingContent(data);
									
									for(TagInfo eachTagInfo : arrayOfTagInfos)
										eachTagInfo.titleName = titleInfo.titleName;
									
									if(null != arrayOfTagInfos && arrayOfTagInfos.size() > 0)
										mArrayOfTagInfos.addAll(arrayOfTagInfos);
								}
							}
						}
						else
						{
							// Nested folders append into the same list, so sentence indexes stay
							// continuous across levels.
							formulateArrayOfTagInfos(mArrayOfTagInfos, titleInfo.arrayOfTitles);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recursive step for folder titles below a chapter; appends into arrayOfAllTagInfos and sets
	 * sentenceIndex the same way.
	 */
	private void formulateArrayOfTagInfos(ArrayList<TagInfo> arrayOfAllTagInfos, ArrayList<TitleInfo> arrayOfTitles)
	{
		if(null != arrayOfTitles)
		{
			// get SydWrapper
			SydWrapper sharedSydWrapper = SydWrapper.getSharedInstance();
			
			for(TitleInfo titleInfo : arrayOfTitles)
			{
				// Update sentence Index for this title
				titleInfo.sentenceIndex = arrayOfAllTagInfos.size();
				
				if(!titleInfo.isFolder)
				{
					SyTreeNode<SyItem> leafNode = sharedSydWrapper.findChildLeaf(titleInfo.titleName, titleInfo.parentNode);
					if(null != leafNode)
					{
						// get leaf data
						byte[] byteData = sharedSydWrapper.getLeafData(leafNode);
						if(null != byteData)
						{
							String data = null;
							try {
								data = new String(byteData, "UTF-16LE");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							ArrayList<TagInfo> arrayOfTagInfos = parsingContent(data);
							
							for(TagInfo eachTagInfo : arrayOfTagInfos)
								eachTagInfo.titleName = titleInfo.titleName;
							
							if(null != arrayOfTagInfos && arrayOfTagInfos.size() > 0)
								arrayOfAllTagInfos.addAll(arrayOfTagInfos);
						}
					}
				}
				else
				{
					formulateArrayOfTagInfos(arrayOfAllTagInfos, titleInfo.arrayOfTitles);
				}
			}
		}
	}
	
	/**
	 * Splits leaf text into sentences. Each wavetime tag starts a new TagInfo. org, trl, nos and
	 * explain tags set the matching text of the sentence started most recently, and voc tags add
	 * to its arrayOfVocs. Text tags before the first wavetime are dropped and other tags are
	 * skipped. Returns null for null text and an empty list when there is no wavetime tag.
	 */
	private ArrayList<TagInfo> parsingContent(String unicodeText)
	{
		if(null == unicodeText)
			return null;
			
		final String leftBracket = "<";
		final String rightBracket = ">";
		final String tagWaveTimeBegin = "<wavetime=";
		final String tagWaveTimeEnd = "</wavetime>";
		final String tagOrgBegin = "<org>";
		final String tagOrgEnd = "</org>";
		final String tagTrlBegin = "<trl>";
		final String tagTrlEnd = "</trl>";
		final String tagNosBegin = "<nos>";
		final String tagNosEnd = "</nos>";
		final String tagVocBegin = "<voc>";
		final String tagVocEnd = "</voc>";
		final String tagExplainBegin = "<explain>";
		final String tagExplainEnd = "</explain>";
		
		ArrayList<TagInfo> arrayOfTagInfos = new ArrayList<TagInfo>();
		int nCrrPos = 0;
		int nTagPos = 0;
		
		TagInfo aTagInfo = null;
		
		while (true) 
		{
			// find next tag
			nTagPos = unicodeText.indexOf(leftBracket, nCrrPos);
			// The sentence still being filled is added only here or when the next wavetime starts.
			if(nTagPos < 0)
			{
				// add previous tagInfo
				if(null != aTagInfo)
					arrayOfTagInfos.add(aTagInfo);
				
				break;
			}
			
			if(unicodeText.startsWith(tagWaveTimeBegin, nTagPos))
			{
				// found
				nCrrPos = nTagPos + tagWaveTimeBegin.length();
				
				// The start time is minutes:seconds:tenths, optionally followed by a dash and an
				// end time in the same form.
				int nNextPos = unicodeText.indexOf(":", nCrrPos);
				if(nNextPos > 0)
				{
					String szMin = unicodeText.substring(nCrrPos, nNextPos);
					int nCrrMin = Integer.valueOf(szMin);
					nCrrPos = nNextPos + 1;
					
					nNextPos = unicodeText.indexOf(":", nCrrPos);
					if(nNextPos > 0)
					{
						String szSec = unicodeText.substring(nCrrPos, nNextPos);
						int nCrrSec = Integer.valueOf(szSec);
						nCrrPos = nNextPos + 1;
						
						nNextPos = unicodeText.indexOf(">", nCrrPos);
						if(nNextPos > 0)
						{
							String szFrame = unicodeText.substring(nCrrPos, nNextPos);
							String szSecondTime = null;
							if(szFrame.contains("-"))
							{
								szSecondTime = szFrame.substring(szFrame.indexOf("-") + 1);
								szFrame = szFrame.substring(0, szFrame.indexOf("-"));
							}
							int nCrrFrame = Integer.valueOf(szFrame);
							
							// For example 1:23:4 gives 60 + 23 + 0.4 = 83.4 seconds. A non-numeric
							// start field throws NumberFormatException out of this method.
							float fSentenceBeginTime = nCrrMin * 60.0f + nCrrSec + nCrrFrame * 0.1f;
							
							// move pos
							nCrrPos = nNextPos + 1;
							
							// add previous tagInfo
							if(null != aTagInfo)
								arrayOfTagInfos.add(aTagInfo);
							
							// new one tagInfo
							aTagInfo = new TagInfo();
							aTagInfo.sentenceBeginTime = fSentenceBeginTime;
							
							// An end of 1:25:0 gives 85.0. A non-numeric tenths part counts as 0,
							// while non-numeric minutes or seconds throw.
							if(null != szSecondTime && szSecondTime.length() > 0)
							{
								// get end time
								int crrPos = 0;
								int nextPos = szSecondTime.indexOf(":", crrPos);
								if(nextPos > 0)
								{
									nCrrMin = Integer.valueOf(szSecondTime.substring(crrPos, nextPos));
									crrPos = nextPos + 1;
									
									nextPos = szSecondTime.indexOf(":", crrPos);
									if(nextPos > 0)
									{
										nCrrSec = Integer.valueOf(szSecondTime.substring(crrPos, nextPos));
										crrPos = nextPos + 1;
										String s = szSecondTime.substring(crrPos);
										try {
											nCrrFrame = Integer.valueOf(s);
										} catch (NumberFormatException e) {
											e.printStackTrace();
											nCrrFrame = 0;
										}
										
										aTagInfo.sentenceEndTime = nCrrMin * 60.0f + nCrrSec + nCrrFrame * 0.1f;
									}
								}
							}
						}
					}
				}
				
				// skip past the closing wavetime tag
				nNextPos = unicodeText.indexOf(tagWaveTimeEnd, nCrrPos);
				// If the closing tag is missing, scanning resumes just after the time header.
				if(nNextPos > 0)
				{
					// move pos
					nCrrPos = nNextPos + tagWaveTimeEnd.length();
				}
			}
			else if(unicodeText.startsWith(tagOrgBegin, nTagPos))
			{
				// move pos
				nCrrPos = nTagPos + tagOrgBegin.length();
				
				// move
				int nNextPos = unicodeText.indexOf(tagOrgEnd, nCrrPos);
				// Without a closing tag nothing is stored, and scanning resumes right after the
				// opening tag; the other text tags behave the same way.
				if(nNextPos > 0)
				{
					if(null != aTagInfo)
						aTagInfo.orgText = unicodeText.substring(nCrrPos, nNextPos);
					
					// move pos
					nCrrPos = nNextPos + tagOrgEnd.length();
				}
			}
			else if(unicodeText.startsWith(tagTrlBegin, nTagPos))
			{
				// move pos
				nCrrPos = nTagPos + tagTrlBegin.length();
				
				// move
				int nNextPos = unicodeText.indexOf(tagTrlEnd, nCrrPos);
				if(nNextPos > 0)
				{
					if(null != aTagInfo)
						aTagInfo.trlText = unicodeText.substring(nCrrPos, nNextPos);
					
					// move pos
					nCrrPos = nNextPos + tagTrlEnd.length();
				}
			}
			else if(unicodeText.startsWith(tagNosBegin, nTagPos))
			{
				// move pos
				nCrrPos = nTagPos + tagNosBegin.length();
				
				// move
				int nNextPos = unicodeText.indexOf(tagNosEnd, nCrrPos);
				if(nNextPos > 0)
				{
					if(null != aTagInfo)
						aTagInfo.nosText = unicodeText.substring(nCrrPos, nNextPos);
					
					// move pos
					nCrrPos = nNextPos + tagNosEnd.length();
				}
			}
			else if(unicodeText.startsWith(tagVocBegin, nTagPos))
			{
				// move pos
				nCrrPos = nTagPos + tagVocBegin.length();
				
				// move
				int nNextPos = unicodeText.indexOf(tagVocEnd, nCrrPos);
				// A sentence may carry several voc entries; the list is created on the first one.
				if(nNextPos > 0)
				{
					if(null != aTagInfo)
					{
						if(null == aTagInfo.arrayOfVocs)
							aTagInfo.arrayOfVocs = new ArrayList<String>();
						aTagInfo.arrayOfVocs.add(unicodeText.substring(nCrrPos, nNextPos));
					}
					
					// move pos
					nCrrPos = nNextPos + tagVocEnd.length();
				}
			}
			else if(unicodeText.startsWith(tagExplainBegin, nTagPos))
			{
				// move pos
				nCrrPos = nTagPos + tagExplainBegin.length();
				
				// move
				int nNextPos = unicodeText.indexOf(tagExplainEnd, nCrrPos);
				if(nNextPos > 0)
				{
					if(null != aTagInfo)
						aTagInfo.explainText = unicodeText.substring(nCrrPos, nNextPos);
					
					// move pos
					nCrrPos = nNextPos + tagExplainEnd.length();
				}
			}
			else
			{
				// move pos
				nCrrPos ++;
				
				// find next right bracket
				int nNextPos = unicodeText.indexOf(rightBracket, nTagPos);
				// Unknown tags are skipped past their closing bracket. If there is none, the
				// position has still moved forward by one, so each pass makes progress and the
				// loop ends.
				if(nNextPos > 0)
				{
					// move pos
					nCrrPos = nNextPos + rightBracket.length();
				}
			}
		}
		
		return arrayOfTagInfos;
	}
}
