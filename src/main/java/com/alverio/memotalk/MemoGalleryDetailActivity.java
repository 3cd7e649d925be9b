/*
 * Opens one picture memo full screen, falling back to a stock image when the named path is not a
 * regular file. The close button only finishes the screen.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows one picture memo: getExternalFilesDir("filepath") + "/" + "filename" from the extras.
 */
public class MemoGalleryDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_gallery_detail);

        Intent intent = getIntent();
        // The "filepath" extra names a subfolder of the app's external files directory, and
        // "filename" names the file inside it.
        File file = new File(getApplicationContext().getExternalFilesDir(intent.getStringExtra("filepath")) + "/" + intent.getStringExtra("filename"));

        ImageView imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        // isFile() is false both for a missing path and for a directory, so neither case reaches
        // the decoder.
        if (file.isFile()) {
            imgPhoto.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else {
            imgPhoto.setImageResource(R.drawable.not_found_image);
        }

        ImageButton imgBtnClose = (ImageButton) findViewById(R.id.imgBtnClose);
        imgBtnClose.setOnClickListener(btnClick);
    }

    View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgBtnClose:
                    // No result is set here, so a caller that started this screen for a result
                    // receives RESULT_CANCELED.
                    finish();
                    break;
            }
        }
    };
}
