/*
 * Shows a playback bar for one audio file: a play/pause button, a wave image that slides right as
 * playback goes on, and a mm:ss label. Until setAudioFile is called, play does nothing; that
 * method resets the view, prepares a MediaPlayer and works out how far the wave moves per tick.
 * Play starts the player and a Timer whose task posts a tick to the UI thread every 100 ms, where
 * the wave and elapsed time advance only while the status is Start. Completion, a new file and
 * detaching all go through audioReset, which cancels the timer so the next play builds a new one.
 */
package com.alverio.memotalk.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alverio.memotalk.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer extends LinearLayout {
    private MediaPlayer mPlayer;
    /**
     * Tick period in ms; the timer period, the time added per tick and the tick count behind
     * movePx are all built on it.
     */
    private int callTimeMs = 100;
    /**
     * Length of the loaded file, rounded to whole seconds by setAudioFile, and 0 when the file
     * fails to load.
     */
    private int durationMs = 0;
    private int currentTimeMs = 0;
    /**
     * Pixels the wave moves on each tick, set by setAudioFile.
     */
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
     * Travel of the wave in pixels, equal to the wave drawable's width; the wave runs from
     * -distance up to 0.
     */
    private int distance = 0;//progressWidth;
    private TimerTask mTimerTask;
    private Timer mTimer;
    /**
     * Ticks act only when this is Start; pause and reset change it so that posted ticks do
     * nothing.
     */
    private AudioStatus audioStatus;
    private String audioFile;


    public AudioPlayer(Context context) {
        super(context);
        init(context);
    }

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        mContext = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's views become children of this view and inflate
        // returns this view, so the lookups below search it.
        View viewAudio = layoutInflater.inflate(R.layout.custom_audioplayer , this, true);

        imgBtnAction = viewAudio.findViewById(R.id.imgBtnAction);
        // The tag holds the button's mode: 0 shows play, 1 shows pause.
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
                    // While paused the timer keeps running, so resuming reuses it; a new one
                    // starts only after a reset has set mTimer to null.
                    if (mTimer == null){
                        // A TimerTask can be scheduled only once, so each new Timer gets a newly
                        // built task.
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

        imageProgress1 = viewAudio.findViewById(R.id.imageProgress1);
        textTime = viewAudio.findViewById(R.id.textTime);

        Bitmap waveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.voice_record_wave_bg2);
        // The decoded bitmap's pixel width is the distance the wave travels over the whole file.
        distance = waveBitmap.getWidth();
        imageProgress1.setX(-distance);
    }

    public void setAudioFile(String sourceFile) {
        // A new file starts from the beginning, even while another one plays.
        audioReset();
        audioFile = sourceFile;
        audioInit(sourceFile);
        // Whole seconds are rounded, then split: 65,600 ms gives 66 s, so the label shows "01:06",
        // and 119,600 ms gives 120 s, "02:00".
        int mm = Math.round(durationMs/1000f)/60;
        int ss = Math.round(durationMs/1000f)%60;
        textTime.setText(String.format("%02d:%02d" , mm, ss));
        durationMs = mm*60000 + ss*1000;
        // movePx spreads distance over the number of ticks in the file: with a 300 px wave and
        // 66,000 ms there are 660 ticks, so the wave moves about 0.45 px per tick and reaches 0
        // once the full length has been counted.
        movePx = (float)distance/(durationMs/callTimeMs);
        currentX = -distance;
    }

    private void timerJob() {
        //타이머 구현
        try{
            // The task runs on the Timer's own thread and only posts the work, so every field and
            // view change happens on the UI thread.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Runnable timerAction = new Runnable() {
                        @Override
                        public void run() {
                            // Only ticks while playing count: paused ones change nothing, so
                            // position and elapsed time resume where they stopped, and one that
                            // arrives after a reset leaves the start as it is.
                            if (audioStatus == AudioStatus.Start) {
                                totMovePx = totMovePx + movePx;
                                imageProgress1.setX(currentX = currentX + movePx);
                                currentTimeMs = currentTimeMs + callTimeMs;
                                // Elapsed time comes from counting ticks, not from the player:
                                // after 15 ticks currentTimeMs is 1,500, which rounds to 2 s, so
                                // the label shows "00:02".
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
            // prepare() is synchronous, so setAudioFile blocks until the file is opened and its
            // duration is known.
            mPlayer.prepare();
            durationMs = mPlayer.getDuration();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end the view returns to its start state, then the label switches back
                    // from elapsed time to the full length.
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
            // On a player whose file has finished, start() plays it again from the beginning.
            mPlayer.start();
            audioStatus = AudioStatus.Start;
        }
    }

    /**
     * Stops the timer and puts the button, wave and counters back to the start of the file.
     */
    private void audioReset() {
        // Ready makes any tick already posted to the UI thread do nothing.
        audioStatus = AudioStatus.Ready;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        imgBtnAction.setTag(0);
        imgBtnAction.setImageResource(R.drawable.voice_record_play);
        // The wave goes back one full width to the left, where setAudioFile placed it.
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
        audioReset();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDetachedFromWindow();
    }
}
