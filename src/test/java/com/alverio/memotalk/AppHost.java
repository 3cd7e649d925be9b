package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alverio.memotalk.common.CustomSharedPreferences;
import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the tests: starts the app from its launcher, builds each screen that
 * another one starts, and hands a finished screen's result back to the screen that started it.
 */
final class AppHost {

    private AppHost() {
    }

    /** Starts MainActivity as the launcher does, lets the splash screen finish and returns its result. */
    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        SplashActivity splash = open(main, SplashActivity.class);
        idle(2000);
        finish(main, splash);
        return main;
    }

    /** Builds and shows the screen that the caller started last, which must be of the given class. */
    static <T extends Activity> T open(Activity caller, Class<T> screen) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the result of a screen that has finished back to its caller. */
    static void finish(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Lets the main thread run what is due within the next ms milliseconds. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle(0);
    }

    /** The row views of a list, laid out as they are on screen. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static DBManager db() {
        return new DBManager(RuntimeEnvironment.getApplication());
    }

    /** A new group holding the given text memos. */
    static MemoGroupEntity group(DBManager db, String... texts) {
        MemoGroupEntity g = new MemoGroupEntity();
        g.setMemoGroupId(-1);
        for (String t : texts) memo(db, g, 0, t, null, null);
        return g;
    }

    static MemoEntity memo(DBManager db, MemoGroupEntity g, int tp, String text, String folder, String file) {
        MemoEntity m = new MemoEntity();
        m.setMemoTp(tp);
        m.setContent(text);
        m.setFilePath(folder);
        m.setFileName(file);
        m.setMemoOrder(db.selectMemoDataList(g.getMemoGroupId()).size());
        db.insertMemoTable(g, m);
        return m;
    }

    /** Launches the app with the first-use guides already seen. */
    static MainActivity launchGuidesSeen() {
        Context app = RuntimeEnvironment.getApplication();
        for (String g : new String[]{"MAIN_FIRST", "MAIN_SECOND", "MAIN_THIRD", "MAIN_FOURTH", "MAIN_FIFTH",
                "ADD_FIRST", "ADD_SECOND", "ADD_THIRD", "SEARCH_FIRST", "SEARCH_SECOND", "SEARCH_THIRD"}) {
            CustomSharedPreferences.setPreferences(app, "APP_GUIDE_SHOW_" + g, false);
        }
        return launch();
    }

    static MainActivity send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.editSend)).setText(text);
        click(main, R.id.btnSend);
        return main;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of the main talk's rows (null for picture rows). */
    static List<String> texts(MainActivity main) {
        return texts(main.findViewById(R.id.memoList), R.id.message);
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = row(list, i).findViewById(id);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        touch(list, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5);
        touch(list, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5);
        idle(0);
    }

    /** Presses a row past the long-press timeout and returns the menu it opens. */
    static View longPress(RecyclerView list, int position) {
        View row = row(list, position);
        touch(list, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5);
        idle(1000);
        touch(list, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5);
        assertTrue(popup().isShowing());
        return popup().getContentView();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Touches the guide on screen: its flag is stored and the next one is due after nextMs. */
    static void dismissGuide(String name, long nextMs) {
        PopupWindow guide = popup();
        assertTrue(name, guide.isShowing());
        touch(guide.getContentView(), MotionEvent.ACTION_DOWN, 1, 1);
        assertFalse(guide.isShowing());
        assertFalse(CustomSharedPreferences.getPreferencesBoolean(RuntimeEnvironment.getApplication(), "APP_GUIDE_SHOW_" + name, true));
        idle(nextMs);
    }

    static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }
}
