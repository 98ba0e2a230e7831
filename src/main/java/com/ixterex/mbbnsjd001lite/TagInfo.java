/*
 * Plain holder for one sentence's times, text variants, vocabulary list and title, with no logic.
 */
package com.ixterex.mbbnsjd001lite;

import java.util.ArrayList;

public class TagInfo 
{
public float sentenceBeginTime;
public float sentenceEndTime;
public String 			orgText;
public String 			trlText;
public String 			nosText;
public String 			explainText;
public ArrayList<String> arrayOfVocs;
public String 			titleName;
}
