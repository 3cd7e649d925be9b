/*
 * Robolectric tests of the drawing screen reached from the add screen. One test checks drawn
 * pixels for the pen, the eraser and clear-all, checks that confirm saves a type 5 memo under
 * "paint" with a thumbnail row, and checks that close saves nothing. The other test checks undo
 * and redo through the paints the surface draws. open, pad and stroke are shared with the media
 * memo tests: open starts the screen, pad finds the surface, and stroke sends one down-move-up
 * gesture. pixels runs under native graphics, where drawn colours land in the bitmap, and strokes
 * runs in the default mode, where the shadow canvas records each path's paint.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alverio.memotalk.model.MemoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawing memo, and the drawing screen's undo and redo. */
@RunWith(RobolectricTestRunner.class)
public class PaintTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDrawingIsSavedAsADrawingMemoAndCloseCancels() {
        MemoAddActivity add = AddScreenTest.open(AppHost.launch());
        MemoPaintActivity paint = open(add);
        View pad = pad(paint);
        SeekBar penSize = paint.findViewById(R.id.seekBarPenSize);
        AppHost.click(paint, R.id.imgBtnColor1);
        // With colour 1 and pen size 25, the stroke paints blue on its middle and 10 px off it,
        // but not 16 px off it.
        penSize.setProgress(25);
        stroke(pad);
        assertArrayEquals(new int[]{Color.BLUE, Color.BLUE, 0}, pixels(pad));
        penSize.setProgress(10);
        AppHost.click(paint, R.id.imgBtnEraser);
        stroke(pad);
        // The eraser stroke leaves all three sample points transparent.
        assertArrayEquals(new int[]{0, 0, 0}, pixels(pad));
        AppHost.click(paint, R.id.imgBtnColor1);
        stroke(pad);
        AppHost.click(paint, R.id.imgBtnAllClear);
        // Clear-all wipes the stroke drawn just before it.
        assertArrayEquals(new int[]{0, 0, 0}, pixels(pad));
        stroke(pad);
        AppHost.click(paint, R.id.imgBtnConfirm);
        AppHost.idle(300);
        AppHost.finish(add, paint);

        MemoEntity memo = AddScreenTest.memos(AppHost.db()).get(0);
        // Drawing memos are type 5 and are stored in the "paint" folder.
        assertEquals(5, memo.getMemoTp());
        assertEquals("paint", memo.getFilePath());
        assertTrue(new File(add.getExternalFilesDir("paint"), memo.getFileName()).length() > 0);
        RecyclerView list = add.findViewById(R.id.memoList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(((ImageView) AppHost.row(list, 0).findViewById(R.id.photo)).getDrawable());

        paint = open(add);
        stroke(pad(paint));
        // Close leaves the new stroke unsaved: the list still has one row and the folder holds
        // only the first drawing's file.
        AppHost.click(paint, R.id.imgBtnClose);
        AppHost.finish(add, paint);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, add.getExternalFilesDir("paint").list().length);
    }

    @Test
    public void undoAndRedoTakeBackAndRestoreTheLastStrokes() {
        MemoPaintActivity paint = open(AddScreenTest.open(AppHost.launch()));
        View pad = pad(paint);
        int[] buttons = {R.id.imgBtnColor0, R.id.imgBtnColor1, R.id.imgBtnColor2};
        // One stroke each with colour buttons 0, 1 and 2, so the history is red, blue, then the
        // third colour.
        for (int button : buttons) {
            AppHost.click(paint, button);
            stroke(pad);
        }
        AppHost.click(paint, R.id.imgBtnUndo);
        AppHost.click(paint, R.id.imgBtnUndo);
        // Two undos leave only the first, red stroke.
        assertEquals(Arrays.asList(Color.RED), colours(pad));
        AppHost.click(paint, R.id.imgBtnRedo);
        // Redo brings back the most recently undone stroke, the blue one.
        assertEquals(Arrays.asList(Color.RED, Color.BLUE), colours(pad));

        AppHost.click(paint, R.id.imgBtnColor3);
        stroke(pad);
        // The asserted list is red, blue, then the new green stroke, so this redo restores nothing
        // after a fresh stroke.
        AppHost.click(paint, R.id.imgBtnRedo);
        assertEquals(Arrays.asList(Color.RED, Color.BLUE, Color.GREEN), colours(pad));

        // Four undos against three strokes: the extra undo has nothing to take back, and the
        // surface ends empty.
        for (int i = 0; i < 4; i++) {
            AppHost.click(paint, R.id.imgBtnUndo);
        }
        assertEquals(0, colours(pad).size());
        // After everything is undone, redo restores the oldest stroke first, since it was undone
        // last.
        AppHost.click(paint, R.id.imgBtnRedo);
        assertEquals(Arrays.asList(Color.RED), colours(pad));
    }

    /** Taps the add screen's paint button and shows the drawing screen it starts. */
    static MemoPaintActivity open(MemoAddActivity add) {
        AppHost.click(add, R.id.imgBtnPaint);
        return AppHost.open(add, MemoPaintActivity.class);
    }

    /** The drawing surface, laid over the photo background. */
    static View pad(MemoPaintActivity paint) {
        ViewGroup layout = paint.findViewById(R.id.layoutPaint);
        // The surface must stay the layout's last child; a view added after it would be returned
        // instead.
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    /** A finger stroke across the surface. */
    static void stroke(View pad) {
        long t = SystemClock.uptimeMillis();
        // Down at (20,20), a move to (80,60) 10 ms later, and up there at 20 ms; all three events
        // share the down time t.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
    }

    /** The pixels on the stroke's middle and 10 and 16 px to its side, as the surface draws them. */
    private static int[] pixels(View pad) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        // (50,40) is the midpoint of the line from (20,20) to (80,60), and (44,48) and (41,53) lie
        // on its perpendicular, about 10 and 16 px away.
        return new int[]{bitmap.getPixel(50, 40), bitmap.getPixel(44, 48), bitmap.getPixel(41, 53)};
    }

    /** The paints of the finished strokes as the surface draws them, oldest first. */
    private static List<Paint> strokes(View pad) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<Paint> paints = new ArrayList<>();
        // With no path drawn, the count is 0, the bound is -1, and the list comes back empty.
        for (int i = 0; i < drawn.getPathPaintHistoryCount() - 1; i++) { // the last is the stroke in progress
            paints.add(drawn.getDrawnPathPaint(i));
        }
        return paints;
    }

    private static List<Integer> colours(View pad) {
        List<Integer> colours = new ArrayList<>();
        for (Paint paint : strokes(pad)) {
            // One colour per finished stroke, in the same oldest-first order as strokes.
            colours.add(paint.getColor());
        }
        return colours;
    }
}
