package com.ixterex.mbbnsjd001lite;

import java.util.ArrayList;

import tw.com.ralvotra.utility.SyItem;
import tw.com.ralvotra.utility.SyTreeNode;

/**
 * One catalog row: a chapter (level 0) or a title or folder inside one.
 */
public class TitleInfo 
{
public String 			titleName;
public boolean 			isFolder;
public boolean 			isOpen;
public int 				level;
public SyTreeNode<SyItem> titleNode;
public SyTreeNode<SyItem> parentNode;
public ArrayList<TitleInfo> arrayOfTitles;
public int 				sentenceIndex;
}
