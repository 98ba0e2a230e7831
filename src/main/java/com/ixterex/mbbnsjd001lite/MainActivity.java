/*
 * Plays a book's audio sentence by sentence while showing the current sentence's text in a
 * WebView. The user can move between sentences by tapping, seeking, picking a bookmark or search
 * hit, or setting A/B markers. The current sentence lives in the shared GlobalBook instance.
 * showContent reads it to set mAudioBeginTime and mAudioEndTime, which bound playback of that
 * sentence. A Handler polls the MediaPlayer every 50 ms, and once the position passes the end time
 * it chooses between an interval pause, replaying the sentence, jumping inside the A/B or bookmark
 * range, or advancing. Each successful sentence change resets the replay and pause counters.
 * Playback can start only after the player reports it is prepared.
 */
package com.ixterex.mbbnsjd001lite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import tw.com.ralvotra.utility.FileUtility;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	// Message IDs issued by Handler
	private static final int PLAYER_TIME_QUERY = 201;
	/**
	 * PLAYER_TIME_QUERY drives the polling loop while audio plays. PLAYER_IDLE is posted with a
	 * delay to end an interval pause and resume playback.
	 */
	private static final int PLAYER_IDLE = 202;
	/**
	 * Sentence ends are found by polling, so playback can run past mAudioEndTime by up to about
	 * this interval plus handler latency before the handler reacts.
	 */
	private static final long TIME_QUERY_INTERVAL = 50; //milliseconds
	
	// Request codes
	private static final int REQUESTCODE_BOOKMARK = 1001;
	/**
	 * Request codes are matched in onActivityResult to tell which child activity returned.
	 */
	private static final int REQUESTCODE_SEARCH = 1002;
	private static final int REQUESTCODE_SETTINGS = 1003;
	
	// Keys in SharedPreferences
	private static final String LAST_SENTENCE_KEY = "LastSentence";
	/**
	 * This key and LAST_SENTENCE_KEY are stored in the private preferences file named after TAG.
	 * The settings keys read in loadPlaySettings live in the default shared preferences instead.
	 */
	private static final String FONTINDEX = "FontIndex";
	
	// Keys in intent.extras 
	public final static String LITE_KEY = "LiteKey";
	/**
	 * An incoming value of -1 makes onCreate restore the sentence index saved by onDestroy; a
	 * missing extra means sentence 0.
	 */
	public final static String SENTENCE_INDEX = "SentenceIndex";
	
	// Offset (ms) subtracted from audio duration to get the end time of the last sentence
	private static final int LAST_SENTENCE_OFFSET = 200;
	
	// Font sizes in %
	private static final int[] _fontSize = {120, 140, 160, 180, 200};
	/**
	 * Index into _fontSize. The default 1 gives 140%, and the font button cycles it 1→2→3→4→0.
	 * Values read back from preferences outside 0..4 are reset to 1.
	 */
	private int mCrrFontIndex = 1;
	
	// Whether show original text
	private boolean mShowOrg = true;
	
	// Whether show translation text
	private boolean mShowTrl = true;
	
	// Whether current sentence is bookmarked
	private boolean mIsBookmarked = false;
	
	// Whether marker A and B are placed on some sentences
	private boolean mIsSentenceABMarked = false;
	
	// UI components
	private ImageButton mBtnBookmark;
	/**
	 * Bookmark badge over the content; it is shown while the current sentence is bookmarked and
	 * hidden otherwise.
	 */
	private ImageView mImageBookmark;
	private ImageButton mBtnMarkAB;
	private ImageButton mBtnPlayStop;
	private SeekBar mSeekBar;
	private TextView mTextOfAudioTime;
	/**
	 * The A/B panel is visible while a marker is being set or the A/B range is active, and hidden
	 * (GONE) for the other ranges.
	 */
	private RelativeLayout mLayoutPanelAB; // panel showing settings of marker A and B
	private ImageView mPlayRangeIndicator; // icon indicating what play range is set
    
	// Media player used to play audio
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Set in onPrepared. Until then the play button does nothing, because onPlayStop checks this
	 * flag before starting.
	 */
	boolean mAudioInitialized = false;
	/**
	 * Tracks what the user asked for, not the player's own state. It is cleared during interval
	 * pauses even though the play button icon stays on pause.
	 */
	boolean mIsPlayingAudio = false;
	/**
	 * When on, the handler replays the current sentence at its end instead of advancing.
	 */
	boolean mIsRepeatOn = false; // if repeat function is on
	/**
	 * True only between the user touching and releasing the SeekBar. This keeps onProgressChanged
	 * from reacting to the handler's own setProgress calls.
	 */
	private boolean mIsUserSeek = false; // seek by user
	/**
	 * Remembers that a SeekBar drag paused playback, so autoResume restarts it only in that case.
	 */
	private boolean mIsAutoPaused = false; // pause when user seeks audio
	
	// Is it the lite version app 
	private boolean mIsLiteVersion;
	
	// Represent begin and end time of audio to play
	private int mAudioBeginTime = 0;
	/**
	 * End of the current sentence in ms. A value of 0 disables the end check in onAudioTime.
	 */
	private int mAudioEndTime = 0;
	
	// Current state of setting marker A/B
	enum AB_TYPE {
		AB_TYPE_NONE,
		AB_TYPE_A,
		AB_TYPE_B,
	}
	/**
	 * The mark button cycles this NONE → A → B → NONE. The A/B range becomes usable only in state
	 * B.
	 */
	private AB_TYPE mABType = AB_TYPE.AB_TYPE_NONE;
	
	// Sentence index of marker A and B
	private int mSentenceOfMarkerA;
	/**
	 * After marker B is set the two markers are swapped if needed, so that A ≤ B holds while
	 * mIsSentenceABMarked is true.
	 */
	private int mSentenceOfMarkerB;
	
	// Define play range
	enum RANGE_TYPE {
		RANGE_ALL,
		RANGE_AB,
		RANGE_BOOKMARK,
	}
	/**
	 * Chosen from the range dialog. It decides where the handler and the tap zones jump when a
	 * sentence ends or is skipped.
	 */
	private RANGE_TYPE mPlayRange = RANGE_TYPE.RANGE_ALL;
	
	// X coordinate and Y coordinate while touch screen
	private static float mX1 = 0;
	/**
	 * Coordinates of the last ACTION_DOWN, kept until the matching ACTION_UP to tell a tap from a
	 * drag. They are static, so all instances share them.
	 */
	private static float mY1 = 0;
	
	// Offset used to detect a touch action on screen
	private static float mOffset = 15;
	
	// Whether switch to next sentence automatically after play one sentence
	private boolean mShouldAutoLooping;
	
	// How many times to play each sentence
	private int mPlayTimesValue;
	/**
	 * Replays still owed for the current sentence. It is loaded from mPlayTimesValue on each
	 * sentence change or play press, and decremented once per replay.
	 */
	private int mPlayTimesCounter;
	
	// How many seconds to pause before next play
	private int mPlayIntervalSeconds;
	/**
	 * Seconds to pause before the next replay. It is zeroed when a pause starts and reloaded from
	 * mPlayIntervalSeconds after that pause has been played through.
	 */
	private int mPlayIntervalCounter;
	
	// Handler used to refresh playback time
	private Handler mHandler = new Handler() {
		// On each query it updates the SeekBar and the time label, then checks the sentence end.
		// Past the end, a pending interval pauses first; otherwise owed replays run, then repeat
		// mode, then range jumps, then the next sentence. Example with 2 replays and a 3 s
		// interval: play, pause 3 s, replay, pause 3 s, replay, pause 3 s, and only then advance.
		// The next sentence then begins with freshly loaded counters.
		@Override
		public void handleMessage(Message msg) {
			GlobalBook pGlobalBook = null;
			int endTime;
			int totalTime, currentTime;
	        TagInfo pTagInfo;
			int i, n;
			
	    	switch (msg.what) {
	    	case PLAYER_TIME_QUERY:
	    		// If the player is no longer playing, the message is not re-posted, so polling
	    		// stops until something sends PLAYER_TIME_QUERY again.
	    		if (mMediaPlayer.isPlaying()) {
	    			// Update playing time
	    			totalTime = getAudioDuration();
	    			currentTime = mMediaPlayer.getCurrentPosition();
	    			
	    			// Set time on SeekBar
	    			if (totalTime > 0) {
	    				// Progress is a percentage of getAudioDuration, not of the raw file
	    				// length. Example: 30000 ms of 120000 ms gives 25.
	    				int nProgress = (int)(currentTime * 100.0 / totalTime);
	    				mSeekBar.setProgress(nProgress);
	    			}
	    			
	    			// Set time on TextView
	    			showCurrentTime(currentTime / 1000.0f);
	    			
	    			// Until the sentence end is reached, the only action is to queue the next
	    			// query.
	    			if (onAudioTime(currentTime)) {
	    				// Query playback position continuously
	    				sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
	    			} else {
	    				// Pause every time it need to repeat playback
	    				if (0 < mPlayIntervalCounter) {
	    					if (mIsPlayingAudio) {
	    						mIsPlayingAudio = false;
	    					}
	    					mMediaPlayer.pause();
	    					mIsPlayerIdling = true;
			    			sendMessageDelayed(obtainMessage(PLAYER_IDLE), mPlayIntervalCounter * 1000);
	    					mPlayIntervalCounter = 0;
	    				} else {
		    				// The interval is re-armed here, so every replay is preceded by
		    				// another pause.
		    				if (0 < mPlayIntervalSeconds) {
		    					mPlayIntervalCounter = mPlayIntervalSeconds;
		    				}
		    				
		    				// Replays seek back to mAudioBeginTime, which showContent set from the
		    				// current sentence.
		    				if (0 < mPlayTimesCounter) {
		    					mPlayTimesCounter--;
		    					mMediaPlayer.pause();
		    					mMediaPlayer.seekTo(mAudioBeginTime);
		    					mMediaPlayer.start();
		    					// Query playback position continuously
		    					mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
		    				} else {
			    				if (mIsRepeatOn) { // if repeat play
				    				mMediaPlayer.pause();
				    				mMediaPlayer.seekTo(mAudioBeginTime);
				    				mMediaPlayer.start();
				    				// Query playback position continuously
				    				mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
				    			} else { // Not in repeat mode
				    				boolean bJumped = false;
				    				
				    				// A/B range: sentences advance normally until the position
				    				// reaches the start of the sentence after B, or the end of
				    				// audio minus LAST_SENTENCE_OFFSET when B is last. Playback
				    				// then jumps back to A. Example: with A=3 and B=5 it plays 3,
				    				// 4, 5, then returns to 3.
				    				if (RANGE_TYPE.RANGE_AB == mPlayRange && mIsSentenceABMarked) { // if play range is set
				    					if (mSentenceOfMarkerB >= mSentenceOfMarkerA) {
					    					// play continuously from marker A to B
					    		        	pGlobalBook = GlobalBook.getSharedInstance();
					    		        	pTagInfo = pGlobalBook.getSentenceInfo(mSentenceOfMarkerB + 1);
					    		        	if (null != pTagInfo) {
					    		        		endTime = (int)(pTagInfo.sentenceBeginTime * 1000.0f);
					    		        	} else {
					    		   	        	totalTime = getAudioDuration();
						        	        	endTime = totalTime - LAST_SENTENCE_OFFSET;
					    		        	}
							        			
				            		        // currentTime still holds the position read at the top
				            		        // of this query.
				            		        if (currentTime >= endTime) {
				            		        	// Jump back to marker A
				            		        	gotoSentence(mSentenceOfMarkerA);
				    		        			// gotoSentence has run showContent, so the current
				    		        			// sentence info now belongs to marker A.
				    		        			pTagInfo = pGlobalBook.getCrrSentenceInfo();
				    		        	        mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f));
				    		        	        showCurrentTime(pTagInfo.sentenceBeginTime);
				    		        	        refreshSeekBar();
				        	    				// Query playback position continuously
				        	    				sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
				        	    				bJumped = true;
				            		        }
				    					}
				    				} else if (RANGE_TYPE.RANGE_BOOKMARK == mPlayRange) {
				    					pGlobalBook = GlobalBook.getSharedInstance();
				    					// A negative result means there is no further bookmark.
				    					// bJumped then stays false and playback simply moves to
				    					// the next sentence.
				    					n = pGlobalBook.getNextBookmarkSentenceIndex();
				    					
				    					if (n >= 0) {
				    						gotoSentence(n);
				    						pTagInfo = pGlobalBook.getCrrSentenceInfo();
				    						mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f));  
			        			            showCurrentTime(pTagInfo.sentenceBeginTime);
			        		        		refreshSeekBar();
			        		        		// Query playback position continuously
			        		        		sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
			        		        		bJumped = true;
				    					}
				    				}
				    				
				    				if (!bJumped) {
			        	        		// Advancing reloads the counters inside gotoNextSentence,
			        	        		// and polling continues into the new sentence.
			        	        		if (gotoNextSentence()) {
			        	        			// Query playback position continuously
			        	        			sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);
			        	        		} else {
			        	        			// Move to first sentence
			        	        			pGlobalBook = GlobalBook.getSharedInstance();
					        				i = pGlobalBook.getCrrSentenceIndex();
			        	        			// At the end of the book (or the lite limit),
			        	        			// auto-looping restarts from sentence 0. Otherwise
			        	        			// playback stops and the play icon is restored.
			        	        			if (isLastSentence(i) && mShouldAutoLooping) {
			        	        				gotoSentence(0);
				        	        			pTagInfo = pGlobalBook.getCrrSentenceInfo();
				        	    	        	mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f));  
				        	    	        	showCurrentTime(pTagInfo.sentenceBeginTime);
				        	    				refreshSeekBar();
				        	    	        	// Query playback position continuously
				        	    	        	sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);	
			        	        			} else {
				        	        			mMediaPlayer.pause();
									        	if (mIsPlayingAudio) {
									        		mIsPlayingAudio = false;
									        		mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
									        	}
			        	        			}
			        	        		}
				    				}
			    				}
		    				}	    					
	    				}
	    			}
	    		}
				break;
			case PLAYER_IDLE:
				// Resumes from the current position, which is already past the sentence end. The
				// next query therefore goes straight to the replay/advance branch.
				mIsPlayerIdling = false; // the interval pause is over
				// If a navigation method already cleared the idle state and restarted playback,
				// mIsPlayingAudio is true and nothing more is done here.
				if (!mIsPlayingAudio) {
		    		mIsPlayingAudio = true;
		    		mMediaPlayer.start();
		    		sendMessageDelayed(obtainMessage(PLAYER_TIME_QUERY), TIME_QUERY_INTERVAL);	
				}
				break;
			default:
				break;
	    	}
		}
	};
	
    // Touch listener handling taps on the content WebView
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		// A touch counts as a tap only if the finger moved no more than mOffset pixels on each
		// axis. Drags return false so the WebView can scroll them. Taps in the left third go back,
		// taps in the right third go forward, and the middle third does nothing. Example for width
		// 1080: x < 360 goes back, 360–719 is ignored, and ≥ 720 goes forward.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bHandled = false;
			float x2, y2;
			int act = event.getAction();
			GlobalBook pGlobalBook = null;
			int i, w;
			TagInfo pTagInfo;
			
			switch (act) {
			case MotionEvent.ACTION_DOWN:
				mX1 = event.getX();
				mY1 = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				x2 = event.getX();
				y2 = event.getY();
				
				if ( Math.abs(x2 - mX1) > mOffset
						|| Math.abs(y2-mY1) > mOffset ) {
					// Moving detected
				} else {
					// It should be a tap event
					Display display = ((WindowManager) MainActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					w = display.getWidth();
					
					// With the A/B range active, going back from A wraps to B. Otherwise it steps
					// back one sentence, never below 0.
					if (x2 < w / 3) { // Moving to previous sentence and seek to time
						if (RANGE_TYPE.RANGE_AB == mPlayRange && mIsSentenceABMarked) {
							pGlobalBook = GlobalBook.getSharedInstance();
							i = pGlobalBook.getCrrSentenceIndex();
	    					if (i == mSentenceOfMarkerA) {
	    						i = mSentenceOfMarkerB;
	    					} else {
		    					if (i > 0) {
		    						i--;
		    					}
	    					}
		    							
		    		        gotoSentence(i);
		    		        pTagInfo = pGlobalBook.getCrrSentenceInfo();
		    		        mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f));
		    		        showCurrentTime(pTagInfo.sentenceBeginTime);
		    		        refreshSeekBar();
		    		        bHandled = true;
						} else if (RANGE_TYPE.RANGE_BOOKMARK == mPlayRange) {
							pGlobalBook = GlobalBook.getSharedInstance();
							i = pGlobalBook.getPreviousBookmarkSentenceIndex();
							// When there is no earlier bookmark (negative index), bHandled stays
							// false and the plain previous-sentence step below is used.
							if (i >= 0) {
								gotoSentence(i);
								pTagInfo = pGlobalBook.getCrrSentenceInfo();
				    	        mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f));  
				    	        showCurrentTime(pTagInfo.sentenceBeginTime);
				    	        refreshSeekBar();
				    	        bHandled = true;
							}
						}
						
						if (!bHandled) {
							if (gotoPrevSentence()) {
								// gotoPrevSentence has already refreshed mAudioBeginTime through
								// showContent, so seeking to it lands on the new sentence.
								mMediaPlayer.seekTo(mAudioBeginTime);  
				    	        showCurrentTime(mAudioBeginTime / 1000.0f);
				    	        refreshSeekBar();
					        }
						}
					} else if (x2 < w * 2 / 3) {
						// Middle area: nothing to do
					} else { // 	Moving to next sentence and seek to time
						// Mirror of the left-zone logic: going forward from B wraps to A, and
						// otherwise the step stops at the last sentence index.
						if (RANGE_TYPE.RANGE_AB == mPlayRange && mIsSentenceABMarked) {
							pGlobalBook = GlobalBook.getSharedInstance();
							i = pGlobalBook.getCrrSentenceIndex();
					    	if (i == mSentenceOfMarkerB) {
					    		i = mSentenceOfMarkerA;
					    	} else {
					    		if (i + 1 < pGlobalBook.getSentenceCount()) {
					    			i++;
					    		}
					    	}
				    		        
				    		gotoSentence(i);
				    		pTagInfo = pGlobalBook.getCrrSentenceInfo();
				    		mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f));
				    		showCurrentTime(pTagInfo.sentenceBeginTime);
				    		refreshSeekBar();
				    		bHandled = true;
						} else if (RANGE_TYPE.RANGE_BOOKMARK == mPlayRange) {
							pGlobalBook = GlobalBook.getSharedInstance();
							i = pGlobalBook.getNextBookmarkSentenceIndex();
							if (i >= 0) {
								gotoSentence(i);
								pTagInfo = pGlobalBook.getCrrSentenceInfo();
				    	        mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f));  
				    	        showCurrentTime(pTagInfo.sentenceBeginTime);
				    	        refreshSeekBar();
				    	        bHandled = true;
							}
						}
						
						if (!bHandled) {
							// gotoNextSentence enforces the lite-version limit, so this may return
							// false and leave the position unchanged.
							if (gotoNextSentence()) {
				    	        mMediaPlayer.seekTo(mAudioBeginTime);  
				    	        showCurrentTime(mAudioBeginTime / 1000.0f);
				    	        refreshSeekBar();
					        }
						}
					}
					
					// A tap is always consumed
					bHandled = true;
				}
				break;
			}
			
			return bHandled;
		}
	};
	
	/**
	 * Restores the sentence to show, loads the play settings and font index, and wires every
	 * control. Audio setup is left to onPostCreate.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	int nLastSentenceIndex;
    	GlobalBook pGlobalBook = null;
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.hide();
        
        // Is it lite version
        mIsLiteVersion = getIntent().getBooleanExtra(LITE_KEY, false);
        
        // Get meta data
    	nLastSentenceIndex = getIntent().getIntExtra(SENTENCE_INDEX, 0);
    	pGlobalBook = GlobalBook.getSharedInstance();
    	// -1 means "continue where the user left off", using the index that onDestroy saved.
    	if (-1 == nLastSentenceIndex) {
            // Get last sentence index saved to preference file
            SharedPreferences pref1 = getSharedPreferences(TAG, MODE_PRIVATE);
            nLastSentenceIndex = pref1.getInt(LAST_SENTENCE_KEY, 0);
            pGlobalBook.gotoSentence(nLastSentenceIndex);
    	} else {
			pGlobalBook.gotoSentence(nLastSentenceIndex);
    	}
    	
        // Get Play settings from preference
        loadPlaySettings();
    	
        // Get font index from preference
		SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
        mCrrFontIndex = settings.getInt(FONTINDEX, 1);
        // Guards against a stored index that does not fit the five font sizes.
        if (mCrrFontIndex < 0 || mCrrFontIndex >= _fontSize.length) {
        	mCrrFontIndex = 1; // set to default
        }

        // Init play/stop button
        mBtnPlayStop = (ImageButton)findViewById(R.id.btn_play);
        mBtnPlayStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayStop();
			}
        });

        // Init play audio time
        mTextOfAudioTime = (TextView)findViewById(R.id.textview_current_time);
        
        // Init seekbar
        mSeekBar = (SeekBar) findViewById(R.id.seekbar_play_time);
        // While the user drags, each progress change is mapped to a time and snapped to the start
        // of the sentence that contains it.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int nSentenceIndex;
    			int nProgress, nDuration, nCurrentTime;
    			GlobalBook pGlobalBook = null;
    	        TagInfo pTagInfo;
    	        
				if (null != mMediaPlayer && mIsUserSeek) {
					nProgress = mSeekBar.getProgress();
    				nDuration = getAudioDuration();
    				// Example: progress 50 with a duration of 120000 ms gives 60000 ms, and
    				// findSentence is then asked about 60.0 s.
    				nCurrentTime = nProgress * nDuration / 100;
					
    				pGlobalBook = GlobalBook.getSharedInstance();
    				nSentenceIndex = pGlobalBook.findSentence(nCurrentTime / 1000.0f);
    				if (gotoSentence(nSentenceIndex)) {
	    				pTagInfo = pGlobalBook.getCrrSentenceInfo(); 
	    				mMediaPlayer.seekTo((int)(pTagInfo.sentenceBeginTime * 1000.0f)); 
	    				showCurrentTime(pTagInfo.sentenceBeginTime);
    				}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stop playing audio
				mIsUserSeek = true;
				// autoPause acts only if audio is playing, so dragging while paused does not start
				// playback on release.
				autoPause();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Resume playing audio
				mIsUserSeek = false;
				autoResume();
			}
        });
    	
    	// Init back button
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
        
    	// Init "Show/Not Show Original Text" button
        final ImageButton btnOrg = (ImageButton) findViewById(R.id.btn_org);
        btnOrg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling only changes what showContent puts into the HTML; the audio is not
				// touched.
				mShowOrg = !mShowOrg;
				if (mShowOrg) {
					btnOrg.setBackgroundResource(R.drawable.main_bt_orga01);
				} else {
					btnOrg.setBackgroundResource(R.drawable.main_bt_orga01a);	
				}
				showContent();
			}
		});
        
    	// Init "Show/Not Show Translated Text" button
        final ImageButton btnTrl = (ImageButton) findViewById(R.id.btn_trl);
        btnTrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowTrl = !mShowTrl;
				if (mShowTrl) {
					btnTrl.setBackgroundResource(R.drawable.main_bt_trl01);
				} else {
					btnTrl.setBackgroundResource(R.drawable.main_bt_trl01a);
				}
				showContent();
			}
		});
        
    	// Init "repeat" function button
        final ImageButton btnRepeat = (ImageButton) findViewById(R.id.btn_play_repeat);
        btnRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView indicator = (ImageView)findViewById(R.id.image_repeat_indicator);
				
				// The indicator is visible exactly while repeat mode is on.
				mIsRepeatOn = !mIsRepeatOn;
				if (mIsRepeatOn) {
					btnRepeat.setBackgroundResource(R.drawable.main_bt_repeat_off);
					indicator.setVisibility(View.VISIBLE);
				} else {
					btnRepeat.setBackgroundResource(R.drawable.main_bt_repeat);
					indicator.setVisibility(View.INVISIBLE);
				}
				
			}
        });
        
    	// Init bookmark button
        mBtnBookmark = (ImageButton)findViewById(R.id.btn_add_bookmark);
        mBtnBookmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BookmarkHelper pBookmarkHelper = BookmarkHelper.getSharedInstance();
				GlobalBook pGlobalBook = GlobalBook.getSharedInstance();
				int nSentenceIndex = pGlobalBook.getCrrSentenceIndex();
				
				// The toggle is written to the bookmark file immediately, so it survives even if
				// the activity is destroyed without saving.
				if (mIsBookmarked) {
					pBookmarkHelper.removeBookmark(nSentenceIndex);
				} else {
					pBookmarkHelper.addBookmark(nSentenceIndex);
				}
				pBookmarkHelper.saveBookmarksToFile();

				mIsBookmarked = !mIsBookmarked;
				if (mIsBookmarked) {
					mBtnBookmark.setBackgroundResource(R.drawable.main_bt_del_bookmark);
					if (null != mImageBookmark) {
						mImageBookmark.setVisibility(View.VISIBLE);
					}
				} else { 
					mBtnBookmark.setBackgroundResource(R.drawable.main_bt_add_bookmark);
					if (null != mImageBookmark) {
						mImageBookmark.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
        
        mImageBookmark = (ImageView)findViewById(R.id.image_bookmark);
        
    	// Init bookmark index button
        ImageButton btnShowBookmark = (ImageButton) findViewById(R.id.btn_bookmark_index);
        btnShowBookmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is paused before the bookmark list opens. A chosen bookmark comes back
				// through onActivityResult.
				if (mIsPlayingAudio) {
					onPlayStop();
				}
				Intent intent = new Intent(MainActivity.this, BookmarkActivity.class);
				 startActivityForResult(intent, REQUESTCODE_BOOKMARK);
			}
		});

        // Init font changing button
        ImageButton btnFont = (ImageButton)findViewById(R.id.btn_change_font);
        btnFont.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCrrFontIndex++;
				// Wraps past the last of the five sizes back to 0. The new index is committed at
				// once and the content is re-rendered.
				if (mCrrFontIndex == _fontSize.length) {
					mCrrFontIndex = 0;
				}
				
				// Write new font size index to preference file
				SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putInt(FONTINDEX, mCrrFontIndex);
		        editor.commit();
		        
		        // Update notes
		        showContent();
			}
		});

        // Init keyword-searching button
        ImageButton btnSearch = (ImageButton)findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPlayingAudio) {
					onPlayStop();
				}
				
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				Bundle bundle = new Bundle();
				// The lite flag is passed on so the search screen gets the same lite flag as this
				// screen.
				bundle.putBoolean(LITE_KEY, mIsLiteVersion);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUESTCODE_SEARCH);
			}
        });

        // Init UI components of marker A/B
        mLayoutPanelAB = (RelativeLayout)findViewById(R.id.panel_ab);
        mBtnMarkAB = (ImageButton)findViewById(R.id.btn_mark_ab);
        mBtnMarkAB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int n;
				GlobalBook pGlobalBook = GlobalBook.getSharedInstance();
				int i = pGlobalBook.getCrrSentenceIndex();
				
		        // First press stores A; second press stores B and enables the range; third press
		        // clears both markers and falls back to the whole-book range.
		        if (AB_TYPE.AB_TYPE_NONE == mABType) {
		        	// Set marker [A]
		        	mABType = AB_TYPE.AB_TYPE_A;
		        	mBtnMarkAB.setBackgroundResource(R.drawable.main_bt_mark_b);
		        	mSentenceOfMarkerA = i;
		        	refreshTimeOfMarkerAB(); // Update marker time on GUI
		        	mLayoutPanelAB.setVisibility(View.VISIBLE);
		        } else if (AB_TYPE.AB_TYPE_A == mABType) {
		        	// Set marker [B] to create a play range
		        	mBtnMarkAB.setBackgroundResource(R.drawable.main_bt_unmark_ab);
		        	mABType = AB_TYPE.AB_TYPE_B;
		        	mSentenceOfMarkerB = i;
		        	
		        	// The swap keeps A ≤ B. The handler's end check and the tap wrap-around both
		        	// depend on that order.
		        	if (mSentenceOfMarkerB < mSentenceOfMarkerA) { // If marker A is placed after marker B, should swap them
		        		n = mSentenceOfMarkerA;
		        		mSentenceOfMarkerA = mSentenceOfMarkerB;
		        		mSentenceOfMarkerB = n;
		        	}
		        	
		        	refreshTimeOfMarkerAB(); // Update marker time on GUI
		        	mLayoutPanelAB.setVisibility(View.VISIBLE);
				    mIsSentenceABMarked = true;
		        } else if (AB_TYPE.AB_TYPE_B == mABType) {
		        	// Unset [A] and [B], and set playing range to whole book
		        	mABType = AB_TYPE.AB_TYPE_NONE;
		        	mBtnMarkAB.setBackgroundResource(R.drawable.main_bt_mark_a);
		        	mSentenceOfMarkerA = 0;
		        	mSentenceOfMarkerB = 0;
		        	refreshTimeOfMarkerAB(); // Update marker time on GUI
		        	mPlayRange = RANGE_TYPE.RANGE_ALL;
		        	mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue05);
		        	mLayoutPanelAB.setVisibility(View.GONE);
				    mIsSentenceABMarked = false;
		        }
			}
		});

        mPlayRangeIndicator = (ImageView)findViewById(R.id.image_range_indicator);
        
        ImageButton btnPlayRange = (ImageButton) findViewById(R.id.btn_range);
        btnPlayRange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		        builder.setTitle(R.string.msg_choose_play_range);
		        builder.setItems(R.array.play_range_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// `which` is the position in R.array.play_range_options. Positions 0, 1
						// and 2 select all, A/B and bookmarks.
						if (0 == which) {
				        	mPlayRange = RANGE_TYPE.RANGE_ALL;
				        	mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue05);
				        	mLayoutPanelAB.setVisibility(View.GONE);
				        }  else if (1 == which) { 
				        	// A/B can be chosen only after both markers are set, and bookmark play
				        	// only when at least one bookmark exists. Otherwise an alert is shown
				        	// and the range is left unchanged.
				        	if (mIsSentenceABMarked) {
				    			mPlayRange = RANGE_TYPE.RANGE_AB;
				        		mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue06);
				        		mLayoutPanelAB.setVisibility(View.VISIBLE);
				    		} else {
				    			showAlertMessage(R.string.msg_cannot_play_by_ab);
				    		}
				        } else if (2 == which) {
				        	BookmarkHelper pBookmarkHelper = BookmarkHelper.getSharedInstance();
				        	if (0 == pBookmarkHelper.getNumberOfBookmarks()) {
				        		showAlertMessage(R.string.msg_cannot_play_by_bookmark);
				        	} else {
				        		mPlayRange = RANGE_TYPE.RANGE_BOOKMARK;
				        		mPlayRangeIndicator.setBackgroundResource(R.drawable.main_ic_cue07);
				        		mLayoutPanelAB.setVisibility(View.GONE);
				        	}
				        } 
						dialog.dismiss();
					}		
		        });
		        AlertDialog dialog = builder.create();
		        dialog.show();
			}
		});
        
        ImageButton btnSettings = (ImageButton) findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				startActivityForResult(intent, REQUESTCODE_SETTINGS);
			}
		});
        
        WebView webContent = (WebView)findViewById(R.id.content_webview);
        if (null != webContent) {
        	webContent.setOnTouchListener(mTouchListener);
        	// The long-click handler consumes the event and long-click is disabled, so pressing on
        	// the text produces no selection.
        	webContent.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
        	// Disable long-click (text selection) on the content
        	webContent.setLongClickable(false);
        }   
        
        // Load bookmarks from file
        String szFilename = String.format("%s/bookmark.ser", FileUtility.getExternalStoragePath(this));
        // Bookmarks are read from bookmark.ser in external storage before onResume queries them
        // for the current sentence.
        BookmarkHelper pBookmarkHelper = BookmarkHelper.getSharedInstance();
        pBookmarkHelper.loadBookmarksFromFile(szFilename);
    }

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Called after onCreate, so the views used by onPrepared (SeekBar, labels, WebView)
        // already exist.
        super.onPostCreate(savedInstanceState);
        
        // Init audio player 
        initAudioPlayer();
    }
	
    @Override
    protected void onDestroy() {
    	GlobalBook pGlobalBook = null;
    	
		// The player is stopped and released, and pending polls are removed, so no queued message
		// runs against it.
		super.onDestroy();
		
	    if (null != mMediaPlayer) {
	    	if (mMediaPlayer.isPlaying()) {
	    		mMediaPlayer.stop();
	    		mHandler.removeMessages(PLAYER_TIME_QUERY);
	    	}
	    	mHandler.removeMessages(PLAYER_IDLE); // an interval pause would start the released player
	    	mMediaPlayer.release();
	    	mMediaPlayer = null;
	    }
	    
        // save last sentence index to preference
        pGlobalBook = GlobalBook.getSharedInstance();
        SharedPreferences setting = getSharedPreferences(TAG, MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        // The sentence index is saved here and read back in onCreate when the launching intent
        // passes -1.
        editor.putInt(LAST_SENTENCE_KEY, pGlobalBook.getCrrSentenceIndex());
        editor.commit();

    }
    
	@Override
	protected void onResume() {
	    int nCrrSentenceIndex;
		GlobalBook pGlobalBook = null;
		BookmarkHelper pBookmarkHelper = null;
		
		super.onResume();
		
		// Check if current sentence is bookmarked
		pGlobalBook = GlobalBook.getSharedInstance();
		// The bookmark state is re-read every time the activity returns to the foreground, for
		// example after the bookmark list closes.
		nCrrSentenceIndex = pGlobalBook.getCrrSentenceIndex();
		pBookmarkHelper = BookmarkHelper.getSharedInstance();
        mIsBookmarked = pBookmarkHelper.isBookmarkExist(nCrrSentenceIndex);
        
		if (mIsBookmarked) {
			mBtnBookmark.setBackgroundResource(R.drawable.main_bt_del_bookmark);
            if (null != mImageBookmark) {
            	mImageBookmark.setVisibility(View.VISIBLE);
            }
		} else {
			mBtnBookmark.setBackgroundResource(R.drawable.main_bt_add_bookmark);
            if (null != mImageBookmark) {
            	mImageBookmark.setVisibility(View.INVISIBLE);
            }
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = false;
    	
        switch (keyCode) {
        // Back goes through exit() so that playback stops before the activity finishes.
        case KeyEvent.KEYCODE_BACK:
           	exit();
           	bResult = true;
           	break;
        default:
        	bResult = super.onKeyDown(keyCode, event);
        	break;
        }

        return bResult;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no options menu is filled in.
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
        int nSentenceIndex;
    	
    	switch (requestCode) {
    	case REQUESTCODE_BOOKMARK:
    		if(Activity.RESULT_OK == resultCode) {
                if (null != data) {
                	// A missing extra means sentence 0. On success, showContent has already
                	// updated mAudioBeginTime, so the seek lands on the chosen sentence.
                	nSentenceIndex = data.getIntExtra(BookmarkActivity.BOOKMARK_SENTENCE, 0);
                	if (gotoSentence(nSentenceIndex)) {
	        			mMediaPlayer.seekTo(mAudioBeginTime);
	        	        showCurrentTime(mAudioBeginTime / 1000.0f);
	        	        refreshSeekBar();
                	}
                }
            }
    		break;
    	case REQUESTCODE_SEARCH:
    		if(Activity.RESULT_OK == resultCode) {
                if (null != data) {
                	nSentenceIndex = data.getIntExtra(SearchActivity.SEARCH_SENTENCE, 0);
                	if (gotoSentence(nSentenceIndex)) {
	        			mMediaPlayer.seekTo(mAudioBeginTime);
	        	        showCurrentTime(mAudioBeginTime / 1000.0f);
	        	        refreshSeekBar();
                	}
                }
            }
    		break;
    	case REQUESTCODE_SETTINGS:
    		// Reload play settings changed by the user
    		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
    		// Settings are stored as strings. Values that do not parse become 0, meaning no extra
    		// replays or no pause. The counters are not reloaded here, so new values apply from
    		// the next sentence change or play press.
    		String szPlayTimes = sharedPrefs.getString("repeat_play_times", "0");
    		String szPlayInterval = sharedPrefs.getString("repeat_play_interval", "0");
    		int playTimesValue = 0;
    		try {
    			playTimesValue = Integer.parseInt(szPlayTimes);
    		} catch(NumberFormatException e) {
    		}
    		int playIntervalSeconds = 0;
    		try {
    			playIntervalSeconds = Integer.parseInt(szPlayInterval);
    		} catch(NumberFormatException e) {
    		}
    		boolean bAutoLooping = sharedPrefs.getBoolean("auto_looping", true);
    		if (playTimesValue != mPlayTimesValue) {
    			mPlayTimesValue = playTimesValue;
    		}
    		if (playIntervalSeconds != mPlayIntervalSeconds) {
    			mPlayIntervalSeconds = playIntervalSeconds;
    		}
    		if (bAutoLooping != mShouldAutoLooping) {
    			mShouldAutoLooping = bAutoLooping;
    		}
    		break;
    	default:
    		break;
    	}
	}
    
    // Stop playback and close the activity
    private void exit() {
    	// The player is only stopped here; it is released later in onDestroy.
    	if (null != mMediaPlayer) {
    	    if (mMediaPlayer.isPlaying()) {
    	    	mMediaPlayer.stop();	
    	    	mHandler.removeMessages(PLAYER_TIME_QUERY);
    	    }
    	}
    	finish();
    }
    
    /**
     * Same keys and defaults as the REQUESTCODE_SETTINGS branch of onActivityResult. auto_looping
     * defaults to true.
     */
    private void loadPlaySettings() {
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String szPlayTimes = sharedPrefs.getString("repeat_play_times", "0");
		String szPlayInterval = sharedPrefs.getString("repeat_play_interval", "0");
		
		try {
			mPlayTimesValue = Integer.parseInt(szPlayTimes);
		} catch(NumberFormatException e) {
			mPlayTimesValue = 0;
		}
		try {
			mPlayIntervalSeconds = Integer.parseInt(szPlayInterval);
		} catch(NumberFormatException e) {
			mPlayIntervalSeconds = 0;
		}
		mShouldAutoLooping = sharedPrefs.getBoolean("auto_looping", true);
    }
    
    // Initialize MediaPlayer to play audio from the assets
    private boolean initAudioPlayer() { 
        // If opening or preparing the asset throws, the exception is only printed. onPrepared
        // never runs, mAudioInitialized stays false, and the play button then does nothing.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	    try {
	    	// Plays audio file from asset folder
	        AssetFileDescriptor afd = this.getAssets().openFd(CatalogActivity.getMP3Filename());
	        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        afd.close();
	        mMediaPlayer.prepareAsync();
	    } catch (IllegalArgumentException e) {
	    	e.printStackTrace();
	    } catch (SecurityException e) {
	        e.printStackTrace();
	    } catch (IllegalStateException e) {
	        e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				int totalTime, currentTime;
				
	        	mAudioInitialized = true;
	        	
	            // Show sentence information 
				showContent();
	            
	            mMediaPlayer.seekTo(mAudioBeginTime);
	            
	            // Set time on SeekBar
	            totalTime = getAudioDuration();
	            currentTime = mAudioBeginTime;
	            if (totalTime > 0) {
	            	int nProgress = (int)(currentTime * 100.0 / totalTime);
					mSeekBar.setProgress(nProgress);
	            }
				
				// Set time on TextView
				showCurrentTime(mAudioBeginTime / 1000.0f);
	            
	            // Show total playing time
	            showDurationTime(totalTime / 1000.0f);
			}
        });
        
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				mMediaPlayer.start();
				mMediaPlayer.pause();
				mIsPlayingAudio = false;
				mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
				mHandler.removeMessages(PLAYER_TIME_QUERY);
				mSeekBar.setProgress(0);
				showCurrentTime(0);
				gotoSentence(0); // goto first sentence
			}
		});
        
        return true;
    }
    
    /* 
     * Return duration time in millisecond
     */
    private int getAudioDuration() {
		int nResult = 0;
		GlobalBook pGlobalBook = null;
		TagInfo pTagInfo;
		float fVal;
		
		// 0 is returned while no player exists. Callers that divide by the result guard with
		// totalTime > 0 only in the handler and onPrepared.
		if (null == mMediaPlayer) {
			nResult = 0;
		} else {
			pGlobalBook = GlobalBook.getSharedInstance();
			// The lite version ends at its own cutoff time. The full version uses the last
			// sentence's end time, falling back to the file length when that end time is missing
			// or not positive. Example: an end time of 125.4 s gives 125400 ms.
			if (mIsLiteVersion) { // if lite version
				fVal = pGlobalBook.getLiteVersionEndingTime();
				nResult = (int)(fVal * 1000.0f);
			} else { // if full version
				pTagInfo = pGlobalBook.getLastSentenceInfo();
				if (null != pTagInfo && pTagInfo.sentenceEndTime > 0) {
					nResult = (int)(pTagInfo.sentenceEndTime * 1000.0f);	
				} else {
					nResult = mMediaPlayer.getDuration();
				}
			}
		}

		return nResult;
	}
    
    /*
     * nCurrentTime: Current time in milliseconds.
     */
    private boolean onAudioTime(int nCurrentTime) {
    	boolean bResult = true;
    	
		if (mAudioEndTime > 0) { 
			if (nCurrentTime >= mAudioEndTime) {
    			bResult = false;
    		}
		}
		
		return bResult;
    }
    
    /**
     * True from an interval pause until PLAYER_IDLE fires or a navigation method or onPlayStop
     * cancels it.
     */
    private boolean mIsPlayerIdling;
    
    /**
     * If called during an interval pause, it first resumes the player. Because mIsPlayingAudio is
     * then true, the code below pauses it again. The net effect is a paused player with the play
     * icon and no pending PLAYER_IDLE.
     */
    private void onPlayStop() {
    	if (null != mMediaPlayer) {
    		if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
    			mIsPlayerIdling = false;
    			mHandler.removeMessages(PLAYER_IDLE);
    			mIsPlayingAudio = true;
    			mMediaPlayer.start();
    			mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
    		}
    	}
    	
    	if (mIsPlayingAudio) {
    		mIsPlayingAudio = false;
        	mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_play);
    		
    		// Implement "Pause" audio function here
        	if (mMediaPlayer.isPlaying()) {
        		mMediaPlayer.pause();
        		mHandler.removeMessages(PLAYER_TIME_QUERY);
        	}
		} else {
			if (null != mMediaPlayer) {
				if (mAudioInitialized) {
					mIsPlayingAudio = true;
					mBtnPlayStop.setBackgroundResource(R.drawable.main_bt_pause);
					
					// Implement "Play" audio function here
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						mHandler.removeMessages(PLAYER_TIME_QUERY);
					}
					// Each play press reloads the replay and pause counters, so repetition
					// restarts from the full configured counts.
					mMediaPlayer.start();
					mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
				
					mPlayTimesCounter = 0;
					if (mPlayTimesValue > 0) {
						mPlayTimesCounter = mPlayTimesValue;
					}
					mPlayIntervalCounter = 0;
					if (mPlayIntervalSeconds > 0) {
						mPlayIntervalCounter = mPlayIntervalSeconds;
					}
				}
			}
		}
    }
    
    /**
     * autoPause and autoResume pair around a SeekBar drag. Resume happens only if the drag itself
     * caused the pause.
     */
    private void autoPause() {
    	if (mIsPlayingAudio) {
			mIsAutoPaused = true;
			onPlayStop();
		}
    }
    
    private void autoResume() {
    	if (mIsAutoPaused) {
    		mIsAutoPaused = false;
    		onPlayStop();
    	}
    }
    
    private void refreshSeekBar() {
    	int nProgress;
		int totalTime, currentTime;
		
    	if (null != mSeekBar) {
    		totalTime = getAudioDuration();
            currentTime = mMediaPlayer.getCurrentPosition();
            // Percentage of getAudioDuration, the same scale the handler uses for the SeekBar.
            nProgress = (int)(currentTime * 100.0 / totalTime);
			mSeekBar.setProgress(nProgress);
    	}
    }
    
    private boolean gotoPrevSentence() {
    	boolean bResult = false;
    	
	    // The same prologue runs in gotoNextSentence and gotoSentence. Moving during an interval
	    // pause cancels the pending PLAYER_IDLE and restarts playback at once.
	    if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
	    	mIsPlayerIdling = false;
	    	mHandler.removeMessages(PLAYER_IDLE);
	    	mIsPlayingAudio = true;
	    	mMediaPlayer.start();
	    	mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
	    }
    	
    	GlobalBook globalBook = GlobalBook.getSharedInstance();
		bResult = globalBook.gotoPrevSentence();
		// Only a successful move re-renders, which resets the sentence bounds and reloads the
		// counters.
		if (bResult) {
			showContent();
			
			mPlayTimesCounter = 0;
			if (mPlayTimesValue > 0) {
				mPlayTimesCounter = mPlayTimesValue;
			}
			mPlayIntervalCounter = 0;
			if (mPlayIntervalSeconds > 0) {
				mPlayIntervalCounter = mPlayIntervalSeconds;
			}
		}
    	
    	return bResult;
    }
    
    private boolean gotoNextSentence() {
    	boolean bResult = false;
    	
    	if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
    		mIsPlayerIdling = false;
    		mHandler.removeMessages(PLAYER_IDLE);
    		mIsPlayingAudio = true;
    		mMediaPlayer.start();
    		mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
    	}
    		
    	GlobalBook globalBook = GlobalBook.getSharedInstance();
    	// In the lite version, moving forward stops at getLiteVersionLastSentence. Example: with a
    	// limit of 20 and the current sentence 20, this returns false without moving.
    	if (!mIsLiteVersion || globalBook.getCrrSentenceIndex() < globalBook.getLiteVersionLastSentence()) {
    		bResult = globalBook.gotoNextSentence();
    		if (bResult) {
	    		showContent();
	    	            	
    			mPlayTimesCounter = 0;
    			if (mPlayTimesValue > 0) {
    				mPlayTimesCounter = mPlayTimesValue;
    			}
    			mPlayIntervalCounter = 0;
    			if (mPlayIntervalSeconds > 0) {
    				mPlayIntervalCounter = mPlayIntervalSeconds;
    			}
    		}
    	}
    	
    	return bResult;
    }
    
    private boolean isLastSentence(int nSentenceIndex) {
    	boolean bResult = false;
    	
    	GlobalBook globalBook = GlobalBook.getSharedInstance();
    	// Treats the lite cutoff sentence as the last one, so auto-looping restarts from sentence
    	// 0 there.
    	if (mIsLiteVersion && nSentenceIndex >= globalBook.getLiteVersionLastSentence()) {
    		bResult = true;
    	} else {
    		bResult = globalBook.isLastSentence(nSentenceIndex);
    	}
    	
    	return bResult;
    }
    
    private boolean gotoSentence(int nSentenceIndex) {
    	boolean bResult = false;
    	
    	if (!mMediaPlayer.isPlaying() && mIsPlayerIdling) {
    		mIsPlayerIdling = false;
    		mHandler.removeMessages(PLAYER_IDLE);
    		mIsPlayingAudio = true;
    		mMediaPlayer.start();
    		mHandler.sendEmptyMessage(PLAYER_TIME_QUERY);
    	}
    	
    	GlobalBook globalBook = GlobalBook.getSharedInstance();
		// Requests beyond the lite cutoff are clamped rather than refused. Example: with a limit
		// of 20, a request for 35 goes to 20.
		if (mIsLiteVersion && nSentenceIndex > globalBook.getLiteVersionLastSentence()) {
			nSentenceIndex = globalBook.getLiteVersionLastSentence();
		}
		
		bResult = globalBook.gotoSentence(nSentenceIndex);
		if (bResult) {
			showContent();
			
			mPlayTimesCounter = 0;
			if (mPlayTimesValue > 0) {
				mPlayTimesCounter = mPlayTimesValue;
			}
			mPlayIntervalCounter = 0;
			if (mPlayIntervalSeconds > 0) {
				mPlayIntervalCounter = mPlayIntervalSeconds;
			}
		}
	    
	    return bResult;
    }
    
    /**
     * Renders the current sentence and, as a side effect, sets mAudioBeginTime, mAudioEndTime and
     * the bookmark UI. Every successful navigation therefore depends on this being called.
     */
    private void showContent() {
        String szHtmlBody = null;
        TagInfo pTagInfo, pTagInfo2;
        GlobalBook pGlobalBook = GlobalBook.getSharedInstance();
        pTagInfo = pGlobalBook.getCrrSentenceInfo();
        if (null != pTagInfo) {
        	int nCrrSentenceIndex = pGlobalBook.getCrrSentenceIndex();
        	BookmarkHelper pBookmarkHelper = BookmarkHelper.getSharedInstance();
        	mIsBookmarked = pBookmarkHelper.isBookmarkExist(nCrrSentenceIndex);
        	if (mIsBookmarked) {
    			mBtnBookmark.setBackgroundResource(R.drawable.main_bt_del_bookmark);
                if (null != mImageBookmark) {
                	mImageBookmark.setVisibility(View.VISIBLE);
                }
        	} else {
    			mBtnBookmark.setBackgroundResource(R.drawable.main_bt_add_bookmark);
                if (null != mImageBookmark) {
                	mImageBookmark.setVisibility(View.INVISIBLE);
                }
        	}
        	
        	// Refresh chapter title
        	TextView tvChapterTitle =  (TextView)findViewById(R.id.textview_title_name);
        	if (null != tvChapterTitle) {
        		tvChapterTitle.setText(pTagInfo.titleName);
        	}
        	
        	// Get begin and end time of audio
        	mAudioBeginTime = (int)(pTagInfo.sentenceBeginTime * 1000.0f);
        	mAudioEndTime = 0;
        	// The end of a sentence is the start of the next one. Example: a next sentence at
        	// 12.35 s gives 12350 ms. The last sentence ends LAST_SENTENCE_OFFSET ms before the
        	// audio duration.
        	pTagInfo2 = pGlobalBook.getNextSentenceInfo();
        	if (null != pTagInfo2) {
        		mAudioEndTime = (int)(pTagInfo2.sentenceBeginTime * 1000.0f);
        	} else {
        		mAudioEndTime = getAudioDuration() - LAST_SENTENCE_OFFSET;
        	}

        	WebView web = (WebView)findViewById(R.id.content_webview);
            if (null != web) {
            	// Rich-format sentences are built as original text, translation, one vocabulary
            	// entry per line, then the explanation, with CRLF turned into line breaks. Hidden
            	// original or translation text is simply left out.
            	if (pTagInfo.orgText != null || pTagInfo.trlText != null) { // Rich Text Format(RTF)
	                szHtmlBody = "";
	                if (pTagInfo.orgText != null && mShowOrg) {
	                	szHtmlBody += pTagInfo.orgText;
	                }
	                if (pTagInfo.trlText != null && mShowTrl) {
	                	szHtmlBody += pTagInfo.trlText;
	                }
	                if (pTagInfo.arrayOfVocs != null) {
	                	for (String each : pTagInfo.arrayOfVocs) {
	                		szHtmlBody += String.format("%s<br>", each);
	                	}
	                }
	                if (pTagInfo.explainText != null) {
	                	szHtmlBody += String.format("<br>%s", pTagInfo.explainText);
	                }
	                szHtmlBody = szHtmlBody.replace("\r\n", "<br>");
            	} else if (pTagInfo.nosText != null) { // Plain Text Format(PTF)
            		szHtmlBody = pTagInfo.nosText;
            		szHtmlBody = szHtmlBody.replace("\r\n", "<br>");
            	}
            	if (null != szHtmlBody) {
            		// The chosen font percentage is applied by GlobalHelper.formulateWebText. An
            		// empty page is loaded when the sentence has no text in either format.
            		szHtmlBody = GlobalHelper.formulateWebText(szHtmlBody, _fontSize[mCrrFontIndex]);
            		web.loadDataWithBaseURL("file:///android_asset/", szHtmlBody, "text/html", "utf-8", "");
            	} else {
            		web.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
            	}
            	web.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
	
    private void showCurrentTime(float time) {
		String timeText = convertTimeToText(time);
	    if (null != mTextOfAudioTime) {
	        mTextOfAudioTime.setText(timeText);
	    }
	}
	
	private void showDurationTime(float time) {
		String timeText = convertTimeToText(time);
		TextView textView = (TextView) findViewById(R.id.textview_duration_time);
		
		if (null != textView) {
			textView.setText(timeText);
		}
	}
	
	/**
	 * Fractions of a second are truncated. Example: 3725.8 s → 3725 s → 62 min 5 s → 1 h 2 min,
	 * giving "1:02:05".
	 */
	private String convertTimeToText(float time) {
		String szResult;
		int sec = (int) time;
        int min = 0;
        int hr = 0;
        if (sec >= 60) {
        	min = sec / 60;
            sec = sec % 60;
            
            if (min >= 60) {
                hr = min / 60;
                min = min % 60;
            }
        }
        szResult = String.format("%01d:%02d:%02d", hr, min, sec);
        return szResult;
	}
	
	/**
	 * Marker A shows the start of its sentence. Marker B shows the start of the sentence after it,
	 * or the full duration when B is last, which is the point where A/B play jumps back. The
	 * placeholder text stays when no sentence info is found.
	 */
	private void refreshTimeOfMarkerAB() {
		TextView textview;
		GlobalBook pGlobalBook = GlobalBook.getSharedInstance();
		TagInfo pTagInfo;
		String timeText;
		
		textview = (TextView) findViewById(R.id.textview_a_time);
		if (null != textview) {
			textview.setText(getResources().getString(R.string.initial_time));
			pTagInfo = pGlobalBook.getSentenceInfo(mSentenceOfMarkerA);
			if (null != pTagInfo) {
				timeText = convertTimeToText(pTagInfo.sentenceBeginTime);
				textview.setText(timeText);
			}
		}
		textview = (TextView) findViewById(R.id.textview_b_time);
		if (null != textview) {
			textview.setText(getResources().getString(R.string.initial_time));
			if (mSentenceOfMarkerB >= mSentenceOfMarkerA) {
				pTagInfo = pGlobalBook.getSentenceInfo(mSentenceOfMarkerB + 1);
				if (null != pTagInfo) {
					timeText = convertTimeToText(pTagInfo.sentenceBeginTime);
				} else {
					timeText = convertTimeToText(getAudioDuration() / 1000.0f);
				}
				textview.setText(timeText);
			}
		}
	}

	/**
	 * Shows a message with a single OK button that only closes the dialog.
	 */
	private void showAlertMessage(int resID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(resID);
		builder.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}   
}
