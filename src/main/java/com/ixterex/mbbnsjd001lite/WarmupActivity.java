/*
 * Plays one warm-up's sentences from the book's MP3 asset while a WebView shows the current
 * sentence's text. onCreate loads the warm-up's TagInfo list from GlobalBook and starts preparing
 * the MediaPlayer asynchronously. Only onPrepared marks the audio ready and seeks to sentence 0.
 * The play button then starts the player and posts mTimeQuery, which checks the position every 50
 * ms and advances through gotoSentence. mCrrIndex is the state shared by the poller, gotoSentence
 * and showContent.
 */
package com.ixterex.mbbnsjd001lite;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows and plays one warm-up: its sentences play from the book's audio one after another, each
 * from its begin to its end time, and playback stops after the last one.
 */
public class WarmupActivity extends Activity {
	// Key in intent.extras
	public final static String WARMUP_INDEX = "WarmupIndex";

	/**
	 * Period of mTimeQuery, so a sentence change is noticed up to this long after the sentence's
	 * end time.
	 */
	private static final long TIME_QUERY_INTERVAL = 50; //milliseconds
	private static final int FONT_SIZE = 140; // %

	private ArrayList<TagInfo> mArrayOfTagInfos;
	/**
	 * Index into mArrayOfTagInfos of the sentence shown and played; with an empty list it is 0 and
	 * out of range, which gotoSentence and showContent guard against.
	 */
	private int mCrrIndex = 0;

	private MediaPlayer mMediaPlayer = null;
	/**
	 * Set only in onPrepared; until then onPlayStop ignores taps, since the player can't start or
	 * seek before it is prepared.
	 */
	private boolean mAudioInitialized = false;
	private ImageButton mBtnPlayStop;
	private WebView mWebContent;
	private Handler mHandler = new Handler();

	// Follows playback: at a sentence's end time the next one is shown and played; after the last
	// one playback stops and goes back to the first.
	private Runnable mTimeQuery = new Runnable() {
		@Override
		public void run() {
			// The list is not empty here, because onPlayStop posts this runnable only when it has
			// entries.
			TagInfo tagInfo = mArrayOfTagInfos.get(mCrrIndex);
			// Times are float seconds, e.g. an end time of 2.5 becomes 2500 ms, to compare with
			// getCurrentPosition.
			if (mMediaPlayer.getCurrentPosition() < (int)(tagInfo.sentenceEndTime * 1000.0f)) {
				mHandler.postDelayed(this, TIME_QUERY_INTERVAL);
			} else if (mCrrIndex + 1 < mArrayOfTagInfos.size()) {
				// The player keeps running; gotoSentence jumps it to the next sentence's begin
				// time, so audio between sentences is not heard.
				gotoSentence(mCrrIndex + 1);
				mHandler.postDelayed(this, TIME_QUERY_INTERVAL);
			} else {
				// No repost here, so polling stops until onPlayStop posts it again;
				// gotoSentence(0) leaves the player at the first sentence for the next play.
				mMediaPlayer.pause();
				mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
				gotoSentence(0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warmup);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.hide();

		// Without the extra, warm-up 0 is shown.
		int nWarmupIndex = getIntent().getIntExtra(WARMUP_INDEX, 0);
		GlobalBook pGlobalBook = GlobalBook.getSharedInstance();
		mArrayOfTagInfos = pGlobalBook.getArrayOfTagInfoInWarmup(nWarmupIndex);

		TextView tvTitle = (TextView)findViewById(R.id.textview_title_name);
		tvTitle.setText(pGlobalBook.getTitleInfoOfWarmup(nWarmupIndex).titleName);

		mWebContent = (WebView)findViewById(R.id.content_webview);
		mWebContent.setBackgroundColor(Color.TRANSPARENT);
		// Runs before the player is prepared, so the first sentence's text shows at once while
		// mCrrIndex is still 0.
		showContent();

		mBtnPlayStop = (ImageButton)findViewById(R.id.btn_play);
		mBtnPlayStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayStop();
			}
		});

		ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				mAudioInitialized = true;
				// The first seek has to wait for preparation, so it happens here rather than in
				// onCreate.
				gotoSentence(0);
			}
		});
		try {
			// openFd reads the MP3 straight from the package by offset and length, which works
			// only for an asset stored uncompressed.
			AssetFileDescriptor afd = this.getAssets().openFd(CatalogActivity.getMP3Filename());
			mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			// On failure the player is never prepared, so mAudioInitialized stays false and the
			// play button does nothing.
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dropping a pending poll first keeps it from touching the released player.
		mHandler.removeCallbacks(mTimeQuery);
		mMediaPlayer.release();
	}

	private void onPlayStop() {
		// The empty check matters because mTimeQuery reads the current entry without checking.
		if (!mAudioInitialized || mArrayOfTagInfos.isEmpty()) {
			return;
		}
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			// Without this, the poller would go on advancing sentences while the audio is paused.
			mHandler.removeCallbacks(mTimeQuery);
			mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
		} else {
			mMediaPlayer.start();
			mHandler.post(mTimeQuery);
			mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_pause);
		}
	}

	private void gotoSentence(int nSentenceIndex) {
		mCrrIndex = nSentenceIndex;
		// With an empty warm-up, only the text is refreshed.
		if (mCrrIndex < mArrayOfTagInfos.size()) {
			mMediaPlayer.seekTo((int)(mArrayOfTagInfos.get(mCrrIndex).sentenceBeginTime * 1000.0f));
		}
		showContent();
	}

	// Shows the current sentence as the reader does: the original and the translation, or the plain
	// text when there are neither.
	private void showContent() {
		String szHtmlBody = "";
		if (mCrrIndex < mArrayOfTagInfos.size()) {
			TagInfo tagInfo = mArrayOfTagInfos.get(mCrrIndex);
			if (tagInfo.orgText != null || tagInfo.trlText != null) {
				// Either part may be missing; a null part adds nothing rather than the word null.
				szHtmlBody = (tagInfo.orgText != null ? tagInfo.orgText : "") + (tagInfo.trlText != null ? tagInfo.trlText : "");
			} else if (tagInfo.nosText != null) {
				szHtmlBody = tagInfo.nosText;
			}
		}
		// CRLF line breaks become HTML breaks before the text is wrapped for the WebView.
		szHtmlBody = GlobalHelper.formulateWebText(szHtmlBody.replace("\r\n", "<br>"), FONT_SIZE);
		// The assets folder as base URL lets the HTML refer to asset files by relative path.
		mWebContent.loadDataWithBaseURL("file:///android_asset/", szHtmlBody, "text/html", "utf-8", "");
	}
}
