/*
 * Shows a playback bar for one audio file, with the button, wave area and time label created in
 * code rather than inflated. The wave area is a grey RelativeLayout sized to the active wave
 * bitmap; it holds the active wave image, which slides, and the normal wave image, which stays put
 * and is drawn above it. setAudioFile prepares a MediaPlayer and sets the step per tick. Play
 * starts the player and a Timer whose task posts 100 ms ticks to the UI thread; these move the
 * active wave and count elapsed time while the status is Start. Completion, a new file and
 * detaching each call audioReset, which cancels the timer.
 */
package com.alverio.memotalk.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alverio.memotalk.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerD extends LinearLayout {
    private MediaPlayer mPlayer;
    /**
     * Tick period in ms, used for the timer period, the time added per tick and the tick count in
     * setAudioFile.
     */
    private int callTimeMs = 100;
    /**
     * Raw length of the loaded file in ms, or 0 when it fails to load.
     */
    private int durationMs = 0;
    private int currentTimeMs = 0;
    private float movePx = 0f;
    private float totMovePx = 0f;
    private enum AudioStatus {
        Ready, Start ,Stop, Pause
    }
    private Context mContext;
    private ImageButton imgBtnAction;
    private TextView textTime;
    private ImageView imageProgress1;
    private float currentX = 0f;
    /**
     * Travel of the active wave in pixels, equal to its bitmap width; the wave runs from -distance
     * up to 0.
     */
    private int distance = 0;//progressWidth;
    private TimerTask mTimerTask;
    private Timer mTimer;
    private AudioStatus audioStatus;
    private String audioFile;


    public AudioPlayerD(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayerD(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        mContext = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.custom_audioplayer , null);

        // Children line up left to right in the order they are added: button, wave area, label.
        LayoutParams layoutParamButton = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamButton.gravity = Gravity.CENTER_VERTICAL;
        imgBtnAction = new ImageButton(getContext());
        imgBtnAction.setLayoutParams(layoutParamButton);
        // Transparent background, so only the play or pause drawable shows.
        imgBtnAction.setBackgroundColor(Color.TRANSPARENT);
        imgBtnAction.setImageResource(R.drawable.voice_record_play);
        // Tag 0 means the button shows play, 1 means it shows pause.
        imgBtnAction.setTag(0);
        imgBtnAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton imgBtnAction = (ImageButton)view;
                boolean isPlayBtn = ((int)imgBtnAction.getTag()==0);
                if (isPlayBtn == true) {
                    audioStart();
                    // The file can't be played: the button stays on play.
                    if (mPlayer == null) return;
                    // A paused timer is still running and is reused on resume; only a reset, which
                    // sets mTimer to null, leads to a new one.
                    if (mTimer == null){
                        // A TimerTask cannot be scheduled twice, so a new task is built for each
                        // new Timer.
                        timerJob();
                        mTimer = new Timer();
                        // First tick after 1 ms, then one every callTimeMs.
                        mTimer.schedule(mTimerTask, 1, callTimeMs);
                    }
                    imgBtnAction.setTag(1);
                    imgBtnAction.setImageResource(R.drawable.voice_record_pause);
                } else {
                    audioPause();
                    imgBtnAction.setTag(0);
                    imgBtnAction.setImageResource(R.drawable.voice_record_play);
                }
            }
        });
        addView(imgBtnAction);

        Bitmap waveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.voice_record_wave_act);
        // The active wave's pixel width sets both the travel distance and the size of the wave
        // area.
        distance = waveBitmap.getWidth();

        // The wave area is exactly one wave wide and high, with a 5 px gap from the button.
        RelativeLayout.LayoutParams layoutProgress = new RelativeLayout.LayoutParams(waveBitmap.getWidth(), waveBitmap.getHeight());
        layoutProgress.leftMargin = 5;
        RelativeLayout relativeLayoutProgress = new RelativeLayout(getContext());
        relativeLayoutProgress.setLayoutParams(layoutProgress);
        relativeLayoutProgress.setBackgroundColor(Color.parseColor("#ebebeb"));

        LayoutParams layoutParamWave = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamWave.gravity = Gravity.CENTER_VERTICAL;
        // Only this image is moved by the ticks; it sits at x 0 until the reset in setAudioFile
        // moves it one width left.
        imageProgress1 = new ImageButton(getContext());
        imageProgress1.setLayoutParams(layoutParamWave);
        imageProgress1.setBackgroundColor(Color.TRANSPARENT);
        imageProgress1.setImageResource(R.drawable.voice_record_wave_act);
        relativeLayoutProgress.addView(imageProgress1);
        // The same layoutParamWave object is shared by both images.
        ImageView imageProgress2 = new ImageButton(getContext());
        imageProgress2.setLayoutParams(layoutParamWave);
        imageProgress2.setBackgroundColor(Color.TRANSPARENT);
        imageProgress2.setImageResource(R.drawable.voice_record_wave_nor);
        // Added last, so it is drawn above the active wave.
        relativeLayoutProgress.addView(imageProgress2);
        addView(relativeLayoutProgress);

        LayoutParams layoutParamTime = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamTime.gravity = Gravity.CENTER_VERTICAL;
        layoutParamTime.leftMargin = 5;
        textTime = new TextView(getContext());
        textTime.setLayoutParams(layoutParamTime);
        textTime.setTextColor(Color.parseColor("#3d3d3d"));
        // The size is in sp, the unit setTextSize(float) uses.
        textTime.setTextSize(15);
        addView(textTime);
    }

    public void setAudioFile(String sourceFile) {
        // A new file starts from the beginning, even while another one plays.
        audioReset();
        audioFile = sourceFile;
        audioInit(sourceFile);
        int mm = Math.round(durationMs/1000f)/60;
        int ss = Math.round(durationMs/1000f)%60;
        textTime.setText(String.format("%02d:%02d" , mm, ss));
        // durationMs is the raw length here, and durationMs/callTimeMs is integer division: 5,050
        // ms gives 50 ticks, so a 250 px wave moves 5 px per tick.
        movePx = (float)distance/(durationMs/callTimeMs);
        // The wave starts hidden, one width to the left (audioReset has moved it there).
        currentX = -distance;
    }

    private void timerJob() {
        //타이머 구현
        try{
            // The task only posts to the label's UI thread, so the fields and views are changed
            // there and not on the Timer thread.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Runnable timerAction = new Runnable() {
                        @Override
                        public void run() {
                            // Ticks keep firing while paused but leave position and time
                            // unchanged, as does one that arrives after a reset.
                            if (audioStatus == AudioStatus.Start) {
                                totMovePx = totMovePx + movePx;
                                imageProgress1.setX(currentX = currentX + movePx);
                                currentTimeMs = currentTimeMs + callTimeMs;
                                // The label rounds to whole seconds before splitting: after 596
                                // ticks currentTimeMs is 59,600, which rounds to 60 s, so the
                                // label shows "01:00".
                                int mm = Math.round(currentTimeMs/1000f)/60;
                                int ss = Math.round(currentTimeMs/1000f)%60;
                                textTime.setText(String.format("%02d:%02d" , mm, ss));
                                if (totMovePx >= distance) {
                                }
                            }
                        }
                    };
                    textTime.post(timerAction);
                }
            };
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void audioInit(String sourceFile) {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(sourceFile);
            // prepare() blocks until the file is opened, so the duration read next is already
            // known.
            mPlayer.prepare();
            durationMs = mPlayer.getDuration();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // After the last frame the button, wave and counters go back to the start, and
                    // the label shows the full length again instead of elapsed time.
                    audioReset();
                    int mm = Math.round(durationMs/1000f)/60;
                    int ss = Math.round(durationMs/1000f)%60;
                    textTime.setText(String.format("%02d:%02d" , mm, ss));
                }
            });
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // The file can't be played: no unprepared player is kept and no length is shown.
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
            durationMs = 0;
        }
    }

    private void audioPause() {
        if (mPlayer != null) {
            mPlayer.pause();
            audioStatus = AudioStatus.Pause;
        }
    }

    private void audioStart() {
        // a player let go off screen is opened again
        if (mPlayer == null && audioFile != null) audioInit(audioFile);
        if (mPlayer != null) {
            // If the file has already played to the end, start() begins again from the start.
            mPlayer.start();
            audioStatus = AudioStatus.Start;
        }
    }

    /**
     * Stops the timer and puts the button, wave and counters back to the start of the file.
     */
    private void audioReset() {
        // Setting Ready first makes ticks already queued on the UI thread do nothing.
        audioStatus = AudioStatus.Ready;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        imgBtnAction.setTag(0);
        imgBtnAction.setImageResource(R.drawable.voice_record_play);
        // The active wave goes back one full width to the left.
        currentX = -distance;
        imageProgress1.setX(currentX);
        currentTimeMs = 0;
        totMovePx = 0f;
    }

    /**
     * Off screen the timer stops and the player is let go; play opens the file again.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The reset also shows the button as play and rewinds the wave, so a view that is attached
        // again starts over.
        audioReset();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDetachedFromWindow();
    }
}
