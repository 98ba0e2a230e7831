/*
 * Copies the bundled content file from assets to external storage, then lists entries from the
 * shared GlobalBook singleton, either as a catalog tree or as warmup items. The copy happens on
 * first launch, tracked in shared preferences, or when the stored copy no longer matches the
 * asset. The adapter reads mIsCatalogMode and mIsUpgraded on every call, so the list switches
 * content by changing those fields and calling notifyDataSetChanged. The book is opened in
 * onPostCreate, which runs after onCreate has copied the file, and closed in onDestroy. Leaf rows
 * launch MainActivity, warmup rows launch WarmupActivity, and a successful upgrade result unlocks
 * the full content.
 */
package com.ixterex.mbbnsjd001lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import i.ntu.pic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lw.wpr.zbv;

import tw.com.ralvotra.utility.FileUtility;

public class CatalogActivity extends Activity {

	/**
	 * Request code passed to startActivityForResult for the upgrade screen and matched again in
	 * onActivityResult.
	 */
	public static final int REQUEST_UPGRADE = 101;

	/**
	 * Holds no data of its own: each call reads the GlobalBook singleton and the outer activity's
	 * mode and upgrade fields.
	 */
	public class CatalogListAdapter extends BaseAdapter {

		private final Context mContext;
		public CatalogListAdapter(Context context) {
			super();

			mContext = context;
		}

		@Override
		public int getCount() {
			// Content is limited only while the build is lite and no upgrade has been recorded,
			// e.g. IS_LITE true with mIsUpgraded false gives the limited count.
			boolean isLite = ( GlobalBook.IS_LITE && !mIsUpgraded);

			int count = 0;

			GlobalBook book = GlobalBook.getSharedInstance();
			// Catalog mode counts tree rows and warmup mode counts warmup items, matching the two
			// lookups in getItem.
			if (mIsCatalogMode) {
				count = book.getTotalRowNo(isLite);
			} else {
				count = book.getTotalWarmupNo(isLite);
			}

			return count;
		}

		@Override
		public TitleInfo getItem(int position) {
			TitleInfo titleInfo = null;

			GlobalBook book = GlobalBook.getSharedInstance();
			if (mIsCatalogMode) {
				// The list position is used directly as the book's row number or warmup index, so
				// it must stay below the count returned by getCount.
				titleInfo = book.getTitleInfoFromRowNo(position);
			} else {
				titleInfo = book.getTitleInfoOfWarmup(position);
			}

			return titleInfo;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused; a new cell is inflated only when convertView is null.
			if (null == convertView) {
				LayoutInflater inflater = LayoutInflater.from(this.mContext);

				convertView = inflater.inflate(R.layout.list_cell_catalog, parent, false);
			}

			ImageView imageArrow = (ImageView)convertView.findViewById(R.id.image_arrow);
			TextView textViewTitle = (TextView)convertView.findViewById(R.id.textview_catalog);

			// The result is dereferenced without a null check, so getCount and the book's lookups
			// must agree on which positions exist.
			TitleInfo info = this.getItem(position);
			// Recycled cells keep their earlier state, so both branches set the background and the
			// arrow visibility.
			if (info.isFolder) {
				convertView.setBackgroundResource(R.drawable.selector_catalog_item_bkgnd);

				if (imageArrow != null) {
					imageArrow.setVisibility(View.INVISIBLE);
				}
			} else {
				convertView.setBackgroundResource(R.drawable.selector_catalog_item2_bkgnd);

				if (imageArrow != null) {
					imageArrow.setVisibility(View.VISIBLE);
				}
			}

			// Indents by four spaces per tree level, e.g. level 2 gives eight leading spaces
			// before the title.
			String prefix = "";
			for (int k = 0; k < info.level; k++) {
				prefix += "    ";
			}

			textViewTitle.setText(prefix + info.titleName);

			return convertView;
		}
	}

	/**
	 * Asset files copied to storage on startup; openBook opens only the first entry.
	 */
	private static final String[] _assetsFiles = {
		"4719180195210-01-03.syd",	
	};

	private static final String TAG = "CatalogActivity";
	/**
	 * Keys in the "CatalogActivity" preferences: assets already copied, last opened top-level
	 * chapter, and upgrade completed.
	 */
	private static final String BUILDIN_MOVED = "BuildInMoved";
	private static final String INITIAL_CHAPTER_KEY = "InitialChapterKey";
	private static final String UPGRADE_KEY = "UpgradeKey";

	/**
	 * Checked by onKeyDown before the back key may finish the activity.
	 */
	private boolean mCanExit = true;
	private boolean mIsBookOpen = false;
	private boolean mIsUpgraded = false;

	/**
	 * True shows the catalog tree and false shows the warmup list; the adapter and the item click
	 * listener both branch on it.
	 */
	private boolean mIsCatalogMode = true;

	private CatalogListAdapter mListAdapter;
	private ListView mListView;

	private ImageButton mBtnPreviousSentence;
	private ImageButton mBtnCatalog;
	private ImageButton mBtnWarmup;
	private ImageButton mBtnUpgrade;

	public static String getMP3Filename() {
		return "4719180195210-01-04.mp3";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog);

		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.hide();

		SharedPreferences sharedPreferences = this.getSharedPreferences("CatalogActivity", Activity.MODE_PRIVATE);
		// Later launches recopy only when isAssetFilesTheSame reports a difference, so a changed
		// bundled file replaces the stored copy.
		boolean bMoved = sharedPreferences.getBoolean(BUILDIN_MOVED, false);
		if (!bMoved) {
			moveBuildInContentToStorage();

			SharedPreferences.Editor editor = sharedPreferences.edit();	
			editor.putBoolean(BUILDIN_MOVED, true);
			editor.commit();
		} else {
			// Possible Content upgrade
			if (!isAssetFilesTheSame()) {
				moveBuildInContentToStorage();
			}
		}

		if (GlobalBook.IS_LITE) {
			// Read only in lite builds; otherwise it stays false, which has no effect because
			// every lite check also requires IS_LITE.
			mIsUpgraded = sharedPreferences.getBoolean(UPGRADE_KEY, false);
		}

		mListAdapter = new CatalogListAdapter(this);
		mListView = (ListView)this.findViewById(R.id.listview1);
		mListView.setAdapter(mListAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GlobalBook book = GlobalBook.getSharedInstance();

				if (mIsCatalogMode) { // Catalog Mode
					TitleInfo info = book.getTitleInfoFromRowNo(position);
					if (info != null) {
						// Toggling a folder and refreshing the list makes the book report its
						// children as shown or hidden.
						if (info.isFolder) {
							info.isOpen = !info.isOpen;
							mListAdapter.notifyDataSetChanged();

							if (info.isOpen) {
								// Only opening a top-level folder saves its chapter index, which
								// openBook passes as the initial chapter on the next launch; the
								// list then scrolls to that row.
								if (info.level == 0) {
									SharedPreferences sharedPreferences = CatalogActivity.this.getSharedPreferences("CatalogActivity", Activity.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences.edit();

									int chapterIndex = book.getChapterIndexByNode(info.titleNode);
									editor.putInt(INITIAL_CHAPTER_KEY, chapterIndex);
									editor.commit();

									mListView.setSelection(position);
								}
							}

						} else {
							Intent intent = new Intent(CatalogActivity.this, MainActivity.class);
							Bundle data = new Bundle();
							// The lite flag is computed the same way as in the adapter, so the
							// reader limits content exactly as the list does.
							data.putInt(MainActivity.SENTENCE_INDEX, info.sentenceIndex);
							data.putBoolean(MainActivity.LITE_KEY, (GlobalBook.IS_LITE && !mIsUpgraded));
							intent.putExtras(data);

							startActivity(intent);
						}
					}
				} else { // Warmup Mode
					TitleInfo info = book.getTitleInfoOfWarmup(position);

					if (info != null) {
						Intent intent = new Intent(CatalogActivity.this, WarmupActivity.class);
						Bundle data = new Bundle();
						// The warmup position is forwarded as the index; info is used only to
						// check that the entry exists.
						data.putInt(WarmupActivity.WARMUP_INDEX, position);
						intent.putExtras(data);

						startActivity(intent);
					}
				}
			}
		});

		mBtnPreviousSentence = (ImageButton)this.findViewById(R.id.btn_previous_sentence);
		mBtnCatalog = (ImageButton)this.findViewById(R.id.btn_catalog);
		mBtnWarmup = (ImageButton)this.findViewById(R.id.btn_warmup);

		mBtnCatalog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only on an actual mode change: swaps the two button images, shows the
				// previous-sentence button and refreshes the list.
				if (!mIsCatalogMode) {
					mIsCatalogMode = true;

					mBtnCatalog.setBackgroundResource(R.drawable.list_bt01_1);
					mBtnWarmup.setBackgroundResource(R.drawable.list_bt02_1a);

					mBtnPreviousSentence.setVisibility(View.VISIBLE);

					mListAdapter.notifyDataSetChanged();
				}
			}
		});

		mBtnWarmup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsCatalogMode) {
					mIsCatalogMode = false;

					mBtnCatalog.setBackgroundResource(R.drawable.list_bt01_1a);
					mBtnWarmup.setBackgroundResource(R.drawable.list_bt02_1);

					mBtnPreviousSentence.setVisibility(View.INVISIBLE);

					mListAdapter.notifyDataSetChanged();
				}
			}
		});

		mBtnPreviousSentence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CatalogActivity.this, MainActivity.class);
				Bundle data = new Bundle();
				// Passes -1 in place of a row's sentence index; MainActivity decides what that
				// value means.
				data.putInt(MainActivity.SENTENCE_INDEX, -1);
				data.putBoolean(MainActivity.LITE_KEY, (GlobalBook.IS_LITE && !mIsUpgraded));
				intent.putExtras(data);

				startActivity(intent);
			}
		});

		ImageButton btnAbout = (ImageButton)this.findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CatalogActivity.this, AboutActivity.class);

				startActivity(intent);
			}
		});

		ImageButton btnHelp = (ImageButton)this.findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(new View.OnClickListener() {
							
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CatalogActivity.this, UserGuideActivity.class);
				startActivity(intent);
			}
		});

		mBtnUpgrade = (ImageButton)this.findViewById(R.id.btn_upgrade);
		// Shown only while content is limited; onActivityResult hides it after a successful
		// upgrade.
		if (GlobalBook.IS_LITE && !mIsUpgraded) {
			mBtnUpgrade.setVisibility(View.VISIBLE);
		} else {
			mBtnUpgrade.setVisibility(View.GONE);
		}
		mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CatalogActivity.this, UpgradeActivity.class);

				CatalogActivity.this.startActivityForResult(intent, CatalogActivity.REQUEST_UPGRADE);
			}
		});

		zbv.tkqna(this);	
		pic.hmrza(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Open Syd file
		mCanExit = false;
		mIsBookOpen = false;

		if (openBook()) {
			mCanExit = true;
			mIsBookOpen = true;
		} else {
			showExitMessage(getResources().getString(R.string.msg_fail_to_open_content));
			mCanExit = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		GlobalBook book = GlobalBook.getSharedInstance();
		book.closeSydFile();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		// The back key is always consumed, but the activity finishes only when mCanExit is true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCanExit) {
				finish();
			}
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_UPGRADE: {
			    // Only RESULT_OK persists the upgrade, hides the button and refreshes the list so
			    // getCount returns full counts; any other result leaves the state unchanged.
			    if (RESULT_OK == resultCode){
			    	mIsUpgraded = true;

					SharedPreferences sharedPreferences = this.getSharedPreferences("CatalogActivity", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(UPGRADE_KEY, true);
					editor.commit();

					mBtnUpgrade.setVisibility(View.GONE);

					mListAdapter.notifyDataSetChanged();
			    }
			    break;
			}
		}
	}

	private boolean openBook() {
		SharedPreferences sharedPreferences = this.getSharedPreferences("CatalogActivity", Activity.MODE_PRIVATE);
		// Falls back to chapter 0 when no top-level folder has been opened yet.
		int nInitialChapter = sharedPreferences.getInt(INITIAL_CHAPTER_KEY, 0);

		// Same directory and name that moveBuildInContentToStorage writes to.
		String sydFilename = String.format("%s/%s", FileUtility.getExternalStoragePath(this), _assetsFiles[0]);

		GlobalBook book = GlobalBook.getSharedInstance();
		return book.openSydFile(sydFilename, nInitialChapter);
	}

	private void moveBuildInContentToStorage() {
		AssetManager assetManager = getAssets();

		InputStream in = null;
		OutputStream out = null;

		String outPath = FileUtility.getExternalStoragePath(this);

		// mkdir creates only the last directory level, so the parent path must already exist.
		if (!FileUtility.isDirectoryExist(outPath)) {
			File outFolder = new File(outPath);
			outFolder.mkdir();
		}

		// Each file is copied on its own; an IOException is logged, any open streams are closed,
		// and the loop moves on to the next file.
		for (String filename : _assetsFiles) {
			try {
				in = assetManager.open(filename);
				File outFile = new File(outPath, filename);
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (in != null) { in.close(); in = null; }
					if (out != null) { out.close(); out = null; }
				} catch (IOException closeErr) {
					closeErr.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller owns both.
	 */
	static void copyFile(InputStream in, OutputStream out) throws IOException {
		 byte[] buffer = new byte[1024];
		 int read;
		 while((read = in.read(buffer)) != -1){
			 out.write(buffer, 0, read);
		 }
	}

	/**
	 * Compares only existence and length: returns false at the first missing file, size mismatch
	 * or IOException, and true when every file matches or the list is empty.
	 */
	private boolean isAssetFilesTheSame() {
		boolean bRet = true;

		AssetManager assetManager = getAssets();

		String outPath = FileUtility.getExternalStoragePath(this);

		if (!FileUtility.isDirectoryExist(outPath)) {
			File outFolder = new File(outPath);
			outFolder.mkdir();
		}

		for (String filename : _assetsFiles) {
			try {
				File outFile = new File(outPath, filename);
				if (!outFile.exists()) {
					bRet = false;
					break;
				}

				InputStream in = assetManager.open(filename);
				long availableFileSize = in.available();
				in.close();

				long existFileSize = outFile.length();

				if (availableFileSize != existFileSize) {
					bRet = false;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				bRet = false;
				break;
			}
		}

		return bRet;
	}

	private void showExitMessage(String alertMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertMessage);
		// OK dismisses the dialog and finishes the activity, so the catalog never stays open
		// without a book.
		builder.setNeutralButton(getResources().getString(R.string.ok) , new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CatalogActivity.this.finish();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
