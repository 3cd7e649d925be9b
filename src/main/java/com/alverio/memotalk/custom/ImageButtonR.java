package com.alverio.memotalk.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class ImageButtonR extends ImageButton {


    public ImageButtonR(Context context) {
        super(context);
    }

    public ImageButtonR(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonR(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pressing applies a dark translucent overlay, and lifting or a cancel clears it. Because super
     * is never called, touches here never trigger a click listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setColorFilter(0xAA111111, PorterDuff.Mode.SRC_OVER);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setColorFilter(0x00000000, PorterDuff.Mode.SRC_OVER);
                break;
        }
        return false;
    }
}
