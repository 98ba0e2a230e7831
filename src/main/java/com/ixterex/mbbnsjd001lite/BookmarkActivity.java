/*
 * Lists the shared bookmarks and lets the user either pick one, returning its sentence index to
 * the caller, or tick several and delete them. The inner adapter keeps no data of its own and
 * reads the BookmarkHelper singleton by position, so notifyDataSetChanged shows the helper's
 * current array. Each row's checkbox toggles that bookmark's tag field, and the delete button
 * removes every tagged entry and saves the file. Tags are cleared on create and on destroy, so
 * ticks do not carry over between visits.
 */
package com.ixterex.mbbnsjd001lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

public class BookmarkActivity extends Activity {

	private BookmarkListAdapter mListAdapter;
	private ListView mListView;
	private ImageButton mBookmarkDelete;
	private EditText mInputEditText;

	/**
	 * Intent extra key for the chosen bookmark's sentence index, an int returned with RESULT_OK.
	 */
	public static final String BOOKMARK_SENTENCE = "BookmarkSentence";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmark);

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		// With the action bar hidden, the layout's own back and delete buttons handle navigation.
		actionBar.hide();

		BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
		// Resets every tag to 0 so no row starts ticked, which matches the delete button starting
		// disabled.
		sharedBookmarkHelper.clearBookmarkTags();

		mListAdapter = new BookmarkListAdapter(this);
		mListView = (ListView)this.findViewById(R.id.listview_bookmark);
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// The list position is the index into the helper's array, because the adapter's
				// getItem reads it by position.
				BookmarkInfo bookmarkInfo = mListAdapter.getItem(pos);
				Intent returnIntent = new Intent();
				returnIntent.putExtra(BookmarkActivity.BOOKMARK_SENTENCE, bookmarkInfo.sentenceIndex);
				// The back button finishes without calling setResult, so only a row tap hands a
				// sentence index back.
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		mBookmarkDelete = (ImageButton)this.findViewById(R.id.btn_delete);
		mBookmarkDelete.setEnabled(false);
		mBookmarkDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bRet = false;
				BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
				// Returns true only when at least one tagged bookmark was removed. That removal
				// sets the helper's modified flag, which lets the save below actually write.
				bRet = sharedBookmarkHelper.removeTagOnBookmarks();
				if (bRet) {
					sharedBookmarkHelper.saveBookmarksToFile();
					mListAdapter.notifyDataSetChanged();
					// No tagged entries remain after the removal, so delete is disabled again.
					mBookmarkDelete.setEnabled(false);
				}
			}
		});

		ImageButton btnBack = (ImageButton)this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
  		super.onDestroy();

  		BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
  		// The helper singleton outlives this activity, so tags are cleared here as well and leave
  		// no marks on the shared list.
  		sharedBookmarkHelper.clearBookmarkTags();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every call reads the BookmarkHelper singleton, so row count and items always match its
	 * array.
	 */
	public class BookmarkListAdapter extends BaseAdapter {
		private final Context mContext;

		public BookmarkListAdapter(Context context) {
			super();
			mContext = context;
		}

		@Override
		public int getCount() {
			BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
			// The count is read live, so a refresh after deletion picks up the smaller size.
			return sharedBookmarkHelper.getNumberOfBookmarks();
		}

		@Override
		public BookmarkInfo getItem(int position) {
			BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
			return sharedBookmarkHelper.getBookmark(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,	ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when the ListView offers no recycled view. Recycled rows
				// keep old text and drawables, so each field is set again below.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_cell_bookmark, parent, false);
			}

			TextView textViewBookmark = (TextView)convertView.findViewById(R.id.textview_bookmark);
			if (textViewBookmark != null) {
				// Cleared first, so a recycled row shows nothing rather than stale text when the
				// sentence has no non-empty text.
				textViewBookmark.setText("");
				BookmarkInfo bookmarkInfo = getItem(position);
				GlobalBook sharedGlobalBook = GlobalBook.getSharedInstance();
				// A bookmark stores only a sentence index, so its text is looked up in the global
				// book.
				TagInfo tagInfo = sharedGlobalBook.getSentenceInfo(bookmarkInfo.sentenceIndex);
				if (tagInfo != null) {
					// The first non-empty text among orgText, trlText and nosText is shown, after
					// stripBracketContent and removal of each "\r\n". For example, an empty
					// orgText and a trlText of "abc" show the trlText.
					if (tagInfo.orgText != null && tagInfo.orgText.length() > 0) {
						String orgText = GlobalHelper.stripBracketContent(tagInfo.orgText);
						orgText = orgText.replace("\r\n", "");
						textViewBookmark.setText(orgText);
					} else if (tagInfo.trlText != null && tagInfo.trlText.length() > 0) {
						String trlText = GlobalHelper.stripBracketContent(tagInfo.trlText);
						trlText = trlText.replace("\r\n", "");
						textViewBookmark.setText(trlText);
					} else if (tagInfo.nosText != null && tagInfo.nosText.length() > 0) {
						String nosText = GlobalHelper.stripBracketContent(tagInfo.nosText);
						nosText = nosText.replace("\r\n", "");
						textViewBookmark.setText(nosText);
					}
				}
			}

			final ImageButton btnCheckBox = (ImageButton)convertView.findViewById(R.id.btn_checkbox);
			BookmarkInfo bookmarkInfo = getItem(position);
			// Any nonzero tag counts as ticked and chooses the ticked drawable.
			if (bookmarkInfo.tag != 0) {
				btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
			} else {
				btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
			}
			// The position is stored on the button, and the click handler reads it back at click
			// time.
			btnCheckBox.setTag(Integer.valueOf(position));
			btnCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					BookmarkInfo bookmarkInfo = getItem(position);
					// Toggles the shared BookmarkInfo between 0 and 1 and updates only this
					// button's drawable, without refreshing the list.
					if (bookmarkInfo.tag == 0) {
						bookmarkInfo.tag = 1;
						btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1a);
					} else {
						bookmarkInfo.tag = 0;
						btnCheckBox.setBackgroundResource(R.drawable.mark_bt01_1);
					}

					BookmarkHelper sharedBookmarkHelper = BookmarkHelper.getSharedInstance();
					// Delete is enabled while any bookmark in the whole list is tagged, so
					// unticking the last ticked row disables it again.
					if (sharedBookmarkHelper.IsAnyBookmarkTagOn()) {
						mBookmarkDelete.setEnabled(true);
					} else {
						mBookmarkDelete.setEnabled(false);
					}
				}
			});

			return convertView;
		}
	}

}
