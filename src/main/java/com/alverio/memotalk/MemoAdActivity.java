package com.alverio.memotalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * Stand-in for the ad screen that MainActivity shows before the add screen (at 15, 18, 21...
 * groups). No ad SDK is named, so it shows a plain placeholder; closing it returns RESULT_OK and
 * MainActivity then opens MemoAddActivity.
 */
public class MemoAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_ad);

        ImageButton imgBtnClose = (ImageButton) findViewById(R.id.imgBtnClose);
        imgBtnClose.setOnClickListener(btnClick);
    }

    View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBtnClose:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };
}
