/*
 * Records a voice memo into an app folder, plays it back, and returns the file name and mm:ss
 * length to the caller. Clicks in btnClick set audioType (recording or playback), audioStatus and
 * the button layout. They call recordStart and recordStop for the MediaRecorder, and audioInit,
 * audioStart, audioPause and audioStop for the MediaPlayer. A Timer ticks every 100 ms and
 * advances the shown time while isStart is set. onDestroy cancels the timer and releases both
 * media objects.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alverio.memotalk.common.CommonUtillity;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MemoRecordActivity extends Activity {

	/**
	 * Record means the last action was recording and Audio means playback; the tick uses this to
	 * stop counting at the end of playback.
	 */
	private enum AudioType { Record, Audio };
	private enum AudioStatus { Ready, Start, Stop, Pause};
	
	private ImageButton imgBtnRec;
	private ImageButton imgBtnPlay;
	private ImageButton imgBtnStop;
	private ImageButton imgBtnPause;
	private TextView	textTime;
	private TextView	textEndTime;
	
	/**
	 * Exists only between a successful recordStart and recordStop, or until a failed start
	 * releases it.
	 */
	private MediaRecorder	mRecorder = null;
	/**
	 * Elapsed time shown in textTime, in milliseconds, raised by 100 on each tick while isStart is
	 * set.
	 */
	private int 			mCurRecTimeMs = 0;
	/**
	 * Length of the current take, read from the player after recording stops; during playback the
	 * tick stops counting once it reaches this value.
	 */
	private int				mEndRecTimeMs = 0;
	private MediaPlayer 	mPlayer = null;
	private Timer			mTimer;

	private AudioType audioType = AudioType.Record;
	private AudioStatus audioStatus = AudioStatus.Ready;
	
	private String filePath = "";
	/**
	 * Until the first recording, path and name are both empty, so File(filePath+fileName) is not a
	 * file and close or confirm finds nothing.
	 */
	private String fileName = "";
	/**
	 * Written by the click handlers and the completion listener, and read by the tick runnable,
	 * all on the UI thread.
	 */
	private boolean isStart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo_record);
		
		ImageButton	imgBtnClose = (ImageButton) findViewById(R.id.imgBtnClose);
		imgBtnClose.setOnClickListener(btnClick);
		
		ImageButton imgBtnConfirm = (ImageButton) findViewById(R.id.imgBtnConfirm);
		imgBtnConfirm.setOnClickListener(btnClick);
		
		imgBtnRec = (ImageButton) findViewById(R.id.imgBtnRec);
		imgBtnRec.setOnClickListener(btnClick);
		
		imgBtnPlay = (ImageButton) findViewById(R.id.imgBtnPlay);
		imgBtnPlay.setOnClickListener(btnClick);
		
		imgBtnStop = (ImageButton) findViewById(R.id.imgBtnStop);
		imgBtnStop.setOnClickListener(btnClick);
		
		imgBtnPause = (ImageButton) findViewById(R.id.imgBtnPause);
		imgBtnPause.setOnClickListener(btnClick);
		
		textTime = (TextView) findViewById(R.id.textTime);
		textEndTime = (TextView) findViewById(R.id.textEndTime);
		
		mTimer = new Timer();
		// The first tick comes after 1 ms and then one every 100 ms on the Timer's own thread, for
		// as long as the activity lives.
		mTimer.schedule(tickTask, 1, 100);
	}
	
	@Override
	protected void onDestroy() {
		// The timer is stopped first, so no further ticks are posted while the media objects are
		// released.
		if(mTimer!=null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if(mRecorder!=null) {
			mRecorder.release();
			mRecorder = null;
		}
		if(mPlayer!=null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		
		super.onDestroy();
	}

	
	// 타이머 클로저
	TimerTask tickTask = new TimerTask() 
	{
		@Override
		public void run() 
		{
			try {
				 // The work is posted to textTime so the fields and views are only touched on the
				 // UI thread, not on the Timer thread.
				 Runnable timerAction = new Runnable(){ 
			           public void run() {
			        	   
			        	   if (isStart) {
			        		   mCurRecTimeMs += 100;
			        		   if (audioType == AudioType.Audio && mEndRecTimeMs <= mCurRecTimeMs) {
			        			   isStart = false;
			        		   } else {
				        		   int min = mCurRecTimeMs / 60000;
				        		   int sec = (mCurRecTimeMs - (min * 60000)) / 1000;
				        		   // Example: 75300 ms gives min 1, sec 15 and mSec 3, shown as
				        		   // "01:15.3".
				        		   int mSec = (mCurRecTimeMs - ((min * 60000) + (sec * 1000))) / 100;
				        		   
				        		   textTime.setText(String.format("%02d:%02d.%d", min, sec, mSec));
			        		   }
			        	   }
			           }
			      };
			      textTime.post(timerAction); 
			    }
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// onClick -------------------------------------------
	View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 switch(v.getId()) {	
			 	case R.id.imgBtnClose: {
			 		// Closing deletes the take, so a cancelled screen leaves no file behind.
			 		File file = new File(filePath+fileName);
					if (file.isFile()) file.delete();

					setResult(RESULT_CANCELED);
					finish();
					
					break;
			 	}
			 	
			 	case R.id.imgBtnConfirm: {
			 		// Confirm is refused while a recording runs; the dialog only informs and
			 		// changes nothing.
			 		if (audioType == AudioType.Record && isStart) {
			 			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MemoRecordActivity.this, R.style.CustomDialog);
			 			alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
			 			alert_confirm.setMessage("녹음중입니다. 녹음을 완료해주세요");
						AlertDialog alert = alert_confirm.create();
						alert.show();
			 		} else {
			 			File file = new File(filePath+fileName);
			 			if (file.isFile() == false) {
			 				AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MemoRecordActivity.this, R.style.CustomDialog);
			 				alert_confirm.setMessage("녹음된 파일이 없습니다. 창을 닫겠습니까?").setCancelable(false).setPositiveButton("확인",
			 					new DialogInterface.OnClickListener() {
			 						public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_CANCELED);
										finish();
			 						}
			 					}).setNegativeButton("취소", 
				 					new DialogInterface.OnClickListener() {
				 						public void onClick(DialogInterface dialog, int which) {
				 						}
				 					});
			 				AlertDialog alert = alert_confirm.create();
							alert.show();
			 			} else {
			 				Intent intent = new Intent();
			 				// "record" is a fixed label matching the subfolder, not the full
			 				// directory path.
			 				intent.putExtra("filepath", "record");
			 				intent.putExtra("filename", fileName);
			 				
			 				// the player is released after a playback stop; the recorded length is kept
			 				int totTime = (mPlayer != null) ? mPlayer.getDuration() : mEndRecTimeMs;
			 				// Whole seconds are rounded first and then split, so 75600 ms gives 76 s,
			 	 			// "01:16", and 119600 ms gives 120 s, "02:00".
			 				int totMin = Math.round((float)totTime / 1000) / 60;
			 	 			int totSec = Math.round((float)totTime / 1000) % 60;
			 	 			
			 	 			intent.putExtra("duration", String.format("%02d:%02d", totMin , totSec));
			 	 			
			 				setResult(RESULT_OK, intent);
							finish();
			 			}
			 		}
					
					break;
			 	}
			 	
			 	case R.id.imgBtnRec: {
			 		// Both counters are reset so the new take's clock and length start at zero.
			 		mCurRecTimeMs = 0;
			 		mEndRecTimeMs = 0;
			 		
			 		
			 		audioType = AudioType.Record;
					audioStatus = AudioStatus.Start;
					imgBtnPlay.setVisibility(View.GONE);
					imgBtnRec.setVisibility(View.GONE);
					imgBtnStop.setVisibility(View.VISIBLE);
					imgBtnPause.setVisibility(View.GONE);
			 		
			 		textEndTime.setVisibility(View.GONE);
			 		// The earlier take is deleted, so recording again replaces it instead of
			 		// adding a second file.
			 		if (fileName.length() > 0) {
			 			File file = new File(filePath+fileName);
						if (file.isFile()) file.delete();
			 		}
			 		
			 		isStart = recordStart();
			 		if (!isStart) {
			 			// Nothing is recorded: the screen goes back to its start.
			 			audioStatus = AudioStatus.Ready;
			 			imgBtnRec.setVisibility(View.VISIBLE);
			 			imgBtnStop.setVisibility(View.GONE);
			 			Toast.makeText(getApplicationContext(), "녹음을 시작할 수 없습니다", Toast.LENGTH_SHORT).show();
			 		}
			 		
					break;
			 	}

			 	case R.id.imgBtnStop: {
			 		isStart = false;
			 		
			 		audioStatus = AudioStatus.Stop;
					imgBtnPlay.setVisibility(View.VISIBLE);
					imgBtnRec.setVisibility(View.VISIBLE);
					imgBtnStop.setVisibility(View.GONE);
					imgBtnPause.setVisibility(View.GONE);
					
					// After a recording, the recorder is released and a player is opened on the
					// file only to read its length, which is shown as "/mm:ss".
					if (audioType == AudioType.Record) {
						recordStop();
						audioInit();
						
						// a take that can't be opened leaves no player and shows no length
						mEndRecTimeMs = (mPlayer != null) ? mPlayer.getDuration() : 0;
				 		
				 		int endMin = Math.round((float)mEndRecTimeMs / 1000) / 60;
				 		int endSec = Math.round((float)mEndRecTimeMs / 1000) % 60;
				 		
				 		textTime.setText("00:00.0");
				 		textEndTime.setText(String.format("/%02d:%02d", endMin, endSec));
				 		textEndTime.setVisibility(View.VISIBLE);
					} else if (audioType == AudioType.Audio) {
						textTime.setText("00:00.0");
						audioStop();
					}
			 		
					break;
			 	}
			 	
			 	case R.id.imgBtnPlay: {
			 		// Resuming from Pause keeps the count; any other start restarts the clock at
			 		// zero.
			 		if (audioStatus != AudioStatus.Pause) mCurRecTimeMs = 0;
			 		
			 		isStart = true;
			 		audioType = AudioType.Audio;
					audioStatus = AudioStatus.Start;
					imgBtnPlay.setVisibility(View.GONE);
					imgBtnRec.setVisibility(View.GONE);
					imgBtnStop.setVisibility(View.VISIBLE);
					imgBtnPause.setVisibility(View.VISIBLE);
			 		
			 		audioStart();
					
					break;
			 	}
			 	
			 	case R.id.imgBtnPause: {
			 		isStart = false;
			 		
			 		audioStatus = AudioStatus.Pause;
			 		// Pause is only shown during playback, so this puts back Play and Rec next to
			 		// Stop.
			 		if (audioType == AudioType.Audio) {
			 			imgBtnPlay.setVisibility(View.VISIBLE);
			 			imgBtnRec.setVisibility(View.VISIBLE);
			 		}
					
					imgBtnStop.setVisibility(View.VISIBLE);
					imgBtnPause.setVisibility(View.GONE);
					
					audioPause();
					
					break;
			 	}
			 	
			 }
		}
	};
	
	/**
	 * Returns false, with the recorder and its file let go, when the microphone or the file can't
	 * be opened.
	 */
	private boolean recordStart() {
		// The app-specific external files folder gets a "record/" subfolder, created on first use.
		filePath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/record/";
		File file = new File(filePath);
		if (file.exists() == false) file.mkdir();
		// The recorder is built anew after each stop or failure, because both set it to null.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.reset();
		}
		
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// API 10 and later record AAC in MPEG-4 at 44.1 kHz; older ones record AMR-NB in 3GP
			// at 8 kHz and 12.2 kbps. The file extension follows the chosen format.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				fileName = CommonUtillity.randomFileName("mp4");
				mRecorder.setAudioSamplingRate(44100); // 44.1kHz { 8000, 22050, 44100 }
				mRecorder.setAudioEncodingBitRate(96000); // 96000bps == 96kbps
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // AMR_NB => mp(3gp,4), AAC => mp(4)
			} else {
				fileName = CommonUtillity.randomFileName("3gp");
				mRecorder.setAudioSamplingRate(8000);
				mRecorder.setAudioEncodingBitRate(12200);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			
			// MediaRecorder needs this order: output format before output file, and prepare before
			// start. A different order throws IllegalStateException, which the RuntimeException
			// catch below absorbs.
			mRecorder.setOutputFile(filePath+fileName);
			mRecorder.prepare();
			mRecorder.start();
			return true;
		} catch (RuntimeException e) { // e.g. "start failed" while the microphone is busy
		} catch (IOException e) {
		}
		// Reached only when one of the steps above threw.
		mRecorder.release();
		mRecorder = null;
		new File(filePath+fileName).delete();
		return false;
	}
	
	private void recordStop() {
		audioStatus = AudioStatus.Stop;
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	/**
	 * Any existing player is replaced by a new one, prepared synchronously on the current take.
	 */
	private void audioInit() {
		if(mPlayer!=null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(filePath+fileName);
			mPlayer.prepare();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer tmp) {
					isStart = false;
					audioStatus = AudioStatus.Ready;
					imgBtnPlay.setVisibility(View.VISIBLE);
					imgBtnRec.setVisibility(View.VISIBLE);
					imgBtnStop.setVisibility(View.GONE);
					imgBtnPause.setVisibility(View.GONE);
					
					// substring(1) drops the leading "/" of textEndTime, so "/01:16" shows as
					// "01:16".
					textTime.setText(textEndTime.getText().toString().substring(1));
				}
			});
			
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			// The take can't be played, so no unprepared player is kept.
			e.printStackTrace();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	private void audioStart() {
		// a playback stop releases the player, so the take is opened again
		if(mPlayer==null) audioInit();
		if(mPlayer!=null) {
			mPlayer.start();
			// The type and status are set again so a start that went through audioInit still ends
			// in playback mode.
			audioType = AudioType.Audio;
			audioStatus = AudioStatus.Start;
		}
	}
	
	private void audioStop() {
		audioStatus = AudioStatus.Stop;
		if(mPlayer!=null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * Pausing keeps the player and its position, so Play resumes through audioStart without
	 * opening the file again.
	 */
	private void audioPause() {
		audioStatus = AudioStatus.Pause;
		if(mPlayer!=null) {
			mPlayer.pause();
		}
	}
}
