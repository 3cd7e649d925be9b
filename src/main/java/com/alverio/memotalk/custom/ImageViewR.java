/*
 * Image view that dims to half opacity while pressed: a press sets alpha to 0.5, and lifting, a
 * cancel, a touch outside or a pointer going up restores it to 1.0.
 */
package com.alverio.memotalk.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewR extends ImageView {


    public ImageViewR(Context context) {
        super(context);
    }

    public ImageViewR(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewR(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1.0f);
                break;
        }
        // Returning true for every event keeps the whole gesture on this view; since super is
        // never called, touches never run a click listener.
        return true;
    }
}
