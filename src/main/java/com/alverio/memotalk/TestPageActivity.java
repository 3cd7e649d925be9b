/*
 * Plays a fixed recording from the app's external "record" folder with a single play/pause button
 * while a timer slides a waveform image in from the left and counts elapsed time. The button's tag
 * holds 0 while it offers play and 1 while it offers pause. onCreate prepares the MediaPlayer,
 * shows the total length and derives the per-tick pixel step from the waveform bitmap's width and
 * the recording length. The first play starts a Timer whose task posts a UI update every
 * callTimeMs; ticks while paused change nothing. On completion the listener stops the timer and
 * restores the icon, total length, image position and counters, and onDestroy cancels the timer
 * and releases the player.
 */
package com.alverio.memotalk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TestPageActivity extends ActionBarActivity {

    private enum AudioStatus
    {
        Ready,
        Start,
        Stop,
        Pause
    }

    ImageButton imgBtnAction;
    ImageView photo1;
    TextView textTime;

    private MediaPlayer mPlayer;
    private String fileName;
    private String filePath;
    private AudioStatus audioStatus;

    /**
     * Tick period in ms; each unpaused tick also adds exactly this much to currentTimeMs, so the
     * shown time follows the tick count, not the player's position.
     */
    int callTimeMs = 100;
    int durationMs = 0;
    int currentTimeMs = 0;

    /**
     * movePx is the step per tick, totMovePx the sum moved, currentX the image's left edge and
     * distance the waveform bitmap's width.
     */
    float movePx = 0;
    float totMovePx = 0;
    float currentX = 0;
    int distance = 0;

    Timer mTimer;
    TimerTask mTimerTask;

    @Override
    protected void onDestroy() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        if (mPlayer != null)
        {
            mPlayer.release();
            // Nulling the player turns any later audioStart or audioPause call into a no-op.
            mPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_page);

        imgBtnAction = (ImageButton) findViewById(R.id.imgBtnAction);
        // Tag 0 means the button shows the play icon.
        imgBtnAction.setTag(0);
        imgBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton imgBtnAction = (ImageButton) v;

                boolean isPlayBtn = (((int)imgBtnAction.getTag()) == 0);
                if(isPlayBtn) {
                    audioStart();

                    // A timer is created only when none exists: after a pause it keeps running
                    // with its ticks skipped, and completion nulls it so the next play makes a new
                    // one. A TimerTask can be scheduled only once, so timerJob builds a fresh task
                    // first.
                    if(mTimer == null) {
                        timerJob();

                        mTimer = new Timer();
                        // The first tick runs after 1 ms, then one every 100 ms.
                        mTimer.schedule(mTimerTask, 1, callTimeMs);
                    }

                    imgBtnAction.setTag(1);
                    imgBtnAction.setImageResource(R.drawable.voice_record_pause);
                }
                else {
                    audioPause();

                    imgBtnAction.setTag(0);
                    imgBtnAction.setImageResource(R.drawable.voice_record_play);
                }
            }
        });

        // Despite its name, fileName holds the full path of the recording.
        fileName = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        fileName += "/record/bbbb.mp4";
        photo1 = (ImageView) findViewById(R.id.photo1);

        textTime = (TextView) findViewById(R.id.textTime);

        audioInit();
        // a recording that can't be opened leaves no player and a length of 0
        durationMs = (mPlayer != null) ? mPlayer.getDuration() : 0;

        // Whole seconds are rounded, not truncated, and then split. 125400 ms gives 125 s, shown
        // as "02:05", and 119600 ms gives 120 s, shown as "02:00".
        int minutes = Math.round(durationMs / 1000f) / 60;
        int seconds = Math.round(durationMs / 1000f) % 60;
        textTime.setText(String.format("%02d:%02d", minutes, seconds));

        Bitmap waveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.voice_record_wave_act);
        distance = waveBitmap.getWidth();
        // durationMs / callTimeMs is integer division giving the tick count: 5000 ms makes 50
        // ticks, and a 300 px wave then moves 6 px per tick, from −300 to 0 by the end.
        movePx = (float)distance / (durationMs / callTimeMs);
        // The image starts shifted left by its own width and arrives at x = 0 after the full
        // duration.
        currentX = -distance;
        photo1.setX(currentX);
    }

    TimerTask tickTask = new TimerTask() {
        @Override
        public void run() {
            try {
                Runnable timerAction = new Runnable() {
                    @Override
                    public void run() {
                        if(audioStatus != AudioStatus.Pause) {
                            totMovePx += movePx;
                            photo1.setX(currentX += movePx);

                            currentTimeMs += callTimeMs;
                            int minutes = Math.round(currentTimeMs / 1000f) / 60;
                            int seconds = Math.round(currentTimeMs / 1000f) % 60;
                            textTime.setText(String.format("%02d:%02d", minutes, seconds));

                            if(totMovePx >= distance) {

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

    private void timerJob() {
        try {
            // The Timer thread only posts the update; the Runnable runs on textTime's UI thread,
            // where views may be changed.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Runnable timerAction = new Runnable() {
                        @Override
                        public void run() {
                            if(audioStatus != AudioStatus.Pause) {
                                totMovePx += movePx;
                                photo1.setX(currentX += movePx);

                                // After 12 ticks currentTimeMs is 1200, rounded to 1 s and shown
                                // as "00:01".
                                currentTimeMs += callTimeMs;
                                int minutes = Math.round(currentTimeMs / 1000f) / 60;
                                int seconds = Math.round(currentTimeMs / 1000f) % 60;
                                textTime.setText(String.format("%02d:%02d", minutes, seconds));

                                if(totMovePx >= distance) {

                                }
                            }
                        }
                    };
                    textTime.post(timerAction);
                }

            };
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any previous player is stopped and released before a new one is prepared synchronously on
     * the calling thread.
     */
    private void audioInit() {
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        try
        {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();

            // Completion returns the screen to the state onCreate left it in, so the next play
            // starts over from the left.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer tmp) {
                    audioStatus = AudioStatus.Ready;

                    if(mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                        mTimer = null;
                    }

                    imgBtnAction.setTag(0);
                    imgBtnAction.setImageResource(R.drawable.voice_record_play);

                    int minutes = Math.round(durationMs / 1000f) / 60;
                    int seconds = Math.round(durationMs / 1000f) % 60;
                    textTime.setText(String.format("%02d:%02d", minutes, seconds));

                    currentX = -distance;
                    photo1.setX(currentX);

                    currentTimeMs = 0;
                    totMovePx = 0;
                }
            });
        }
        catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // The recording can't be played, so no unprepared player is kept.
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void audioPause() {
        if(mPlayer != null) {
            // Pause keeps the player's position, and the Pause status makes timer ticks skip their
            // updates until audioStart sets Start again.
            mPlayer.pause();
            audioStatus = AudioStatus.Pause;
        }
    }

    private void audioStart() {
        if(mPlayer != null) {
            mPlayer.start();
            audioStatus = AudioStatus.Start;
        }
    }

}
