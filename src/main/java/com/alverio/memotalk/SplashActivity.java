/*
 * Shows the splash layout for SPLASH_DELAY_MS, then reports RESULT_OK and finishes from a Runnable
 * posted on a Handler.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shown by MainActivity before anything else; it closes itself with RESULT_OK after a short delay.
 */
public class SplashActivity extends Activity {

    private final int SPLASH_DELAY_MS = 1500;

    private Handler mHandler;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending Runnable stops a screen destroyed before 1500 ms from calling
        // setResult and finish afterwards.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }
}
