/*
 * Runs a search screen. The user types text and presses the keyboard's search action, and the
 * sentence indexes that the shared GlobalBook instance returns fill a single-choice list. Tapping
 * a row returns that index to the caller under SEARCH_SENTENCE with RESULT_OK and closes the
 * screen. The lite flag from the launching intent is passed to every search. The inner adapter
 * stores only indexes and looks up each sentence's text when a row is drawn.
 */
package com.ixterex.mbbnsjd001lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends Activity 
{
/**
 * Extra key under which the chosen sentence index is handed back to the caller.
 */
final static public String SEARCH_SENTENCE = "SearchSentence";

private ListView mListView;
private EditText mInputEditText;
private boolean mIsLiteVersion;
private  SearchListAdapter mListAdapter;

@Override
protected void  onCreate(Bundle  savedInstanceState) 
{
	super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
	ActionBar actionBar = getActionBar();
	actionBar.setDisplayHomeAsUpEnabled(false); 
	actionBar.hide();

	Intent data = getIntent();
	// Read once here and defaults to false when the extra is absent.
	mIsLiteVersion = data.getBooleanExtra(MainActivity.LITE_KEY, false);
	
	mListAdapter = new SearchListAdapter(this);
       mListView = (ListView)findViewById(R.id.listview_search_result);   

       mListView.setAdapter(mListAdapter);
       mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);   

	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	 							{
 									@Override
								   	public void 	onItemClick(AdapterView<?> parent, View view, int position, long id) 
									{
									// getItem yields the stored sentence index, not the row
									// position, so the caller gets the book index of the tapped
									// sentence.
									int sentenceIndex = mListAdapter.getItem(position);
									
									Intent returnIntent = new Intent();
									returnIntent.putExtra(SEARCH_SENTENCE, sentenceIndex);
									setResult(RESULT_OK, returnIntent);  
									
								   	finish();
								   	// Kill the searchActivity
									}
								});    

       mInputEditText = (EditText)findViewById(R.id.search_edit_text);
       mInputEditText.setText("");
       mInputEditText.requestFocus();
       // The soft keyboard is requested 50 ms later from a posted runnable, not directly in
       // onCreate.
       mInputEditText.postDelayed( new Runnable()
       								{
									@Override
									public void run() 
									{
									InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
									imm.showSoftInput(mInputEditText, InputMethodManager.SHOW_IMPLICIT);
									}
								} , 50);
		
       mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
   												{
 													@Override
													public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
													{
													// Only the search action starts a search, and the
													// text is trimmed first, so " cat " searches for
													// "cat". Returning false in every case leaves
													// default handling of the action in place.
													if (actionId == EditorInfo.IME_ACTION_SEARCH)
														{
														String inputText = v.getText().toString().trim();											
														startSearch (inputText, mIsLiteVersion);
														}
													return false;
													}
    												});

     ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);  
 	btnBack.setOnClickListener(new View.OnClickListener() 
   											{
												@Override
												public void onClick(View v) 
												{
											       finish();
												}
										    });    		
}

@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
	// Returns true without inflating anything, so no menu items are added.
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) 
{
int id = item.getItemId();
// The settings item is consumed here with no effect.
if (id == R.id.action_settings) 
	{
	return true;
	}
return super.onOptionsItemSelected(item);
}


/**
 * Replaces the whole list with the new results and notifies the list to redraw. A null or empty
 * result leaves the list empty.
 */
private void startSearch (String searchText, boolean isLiteVersion)
{
GlobalBook gb = GlobalBook.getSharedInstance();
ArrayList<Integer> arrayOfResults = gb.getArrayOfSentencesContain(searchText, isLiteVersion);	
mListAdapter.setArrayOfSentenceIndexes(arrayOfResults);
mListAdapter.notifyDataSetChanged();
}


public class SearchListAdapter extends BaseAdapter 
{
private final Context mContext;
private ArrayList<Integer> mArrayOfSentenceIndexes = new ArrayList<Integer>();

public SearchListAdapter(Context context)
{
mContext = context;
}
		
/**
 * Null or empty input becomes a fresh empty list, so getCount returns 0 and getItem never works on
 * null. A non-empty list is kept by reference.
 */
public void setArrayOfSentenceIndexes(ArrayList<Integer> arrayOfSentenceIndexes)
{
if ((arrayOfSentenceIndexes != null) && (arrayOfSentenceIndexes.size() > 0))
	mArrayOfSentenceIndexes = arrayOfSentenceIndexes;
else
	mArrayOfSentenceIndexes = new ArrayList<Integer>();
}
		
@Override
public 	int getCount() 
{
	return mArrayOfSentenceIndexes.size();
}
@Override
public Integer getItem(int position) 
{
	return mArrayOfSentenceIndexes.get(position);
}
@Override
public long getItemId(int position) 
{
	// The row id is simply the position.
	return position;
}

@Override
public 	View getView(int position, View convertView, ViewGroup parent) 
{
View viewCell = null;

// A recycled convertView is reused, and a new cell is inflated only when none is given.
if (convertView == null)
	{
	LayoutInflater inflater = LayoutInflater.from(mContext);															      
	viewCell = inflater.inflate(R.layout.list_cell_search, parent, false);
	}

else
	{
	viewCell = convertView;
	}

TextView textViewSearch = (TextView)viewCell.findViewById(R.id.textview_search);
if (textViewSearch != null)
	{
	// Cleared first so a recycled cell never keeps the previous row's text when no field below
	// qualifies.
	textViewSearch.setText ("");
	int sentenceIndex = mArrayOfSentenceIndexes.get(position);
	GlobalBook gb = GlobalBook.getSharedInstance();
	TagInfo ti = gb.getSentenceInfo(sentenceIndex);
	if (ti != null)
		{
		// The first non-empty of orgText, trlText and nosText is shown, passed through
		// stripBracketContent with every "\r\n" removed. For example, "a\r\nb" with nothing
		// stripped becomes "ab".
		if ((ti.orgText != null) && (ti.orgText.length() > 0))
			{
			String orgText = GlobalHelper.stripBracketContent(ti.orgText).replace("\r\n", "");
			textViewSearch.setText (orgText);
			}
		else if ((ti.trlText != null) && (ti.trlText.length() > 0))
			{
			String trlText = GlobalHelper.stripBracketContent(ti.trlText).replace("\r\n", "");
			textViewSearch.setText (trlText);
			}
		else if ((ti.nosText != null) && (ti.nosText.length() > 0))
			{
			String nosText = GlobalHelper.stripBracketContent(ti.nosText).replace("\r\n", "");
			textViewSearch.setText (nosText);
			}
		} 
	}


return viewCell;
}
}

}
