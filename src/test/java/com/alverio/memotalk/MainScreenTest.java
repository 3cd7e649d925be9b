package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The main chat screen: jobs 3 to 8 and the add button's ad rule (job 10). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void sendEchoesEveryMemoOfTheMatchingGroups() {
        DBManager db = db();
        group(db, "Buy milk at the shop", "and eggs");
        group(db, "milk tea");
        group(db, "bread");
        MainActivity main = launch();
        EditText edit = main.findViewById(R.id.editSend);

        edit.setText("MILK");
        assertEquals(main.getString(R.string.msg_main_001, "MILK", 2), text(main, R.id.textToast));
        edit.setText("Buy milk at the shop");
        assertEquals("", text(main, R.id.textToast));
        edit.setText("milk");
        AppHost.click(main, R.id.btnSend);
        List<String> rows = texts(main);
        assertEquals(5, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith(" ---"));
        assertEquals("milk", rows.get(1));
        assertEquals(Set.of("Buy milk at the shop", "and eggs", "milk tea"), Set.copyOf(rows.subList(2, 5)));
        assertTrue(rows.indexOf("Buy milk at the shop") < rows.indexOf("and eggs"));

        edit.setText("cheese");
        AppHost.click(main, R.id.btnSend);
        assertEquals("cheese", texts(main).get(5));
        assertEquals(6, texts(main).size());
        assertEquals(6, db.selectMemoTalkDataList().size());
    }

    @Test
    public void tappingARowOpensItsLinkPictureOrMovie() {
        DBManager db = db();
        MemoGroupEntity g = group(db, "see https://example.com/a");
        memo(db, g, 1, null, "photo", "p.jpg");
        memo(db, g, 2, null, "movie", "m.mp4");
        String movie = RuntimeEnvironment.getApplication().getExternalFilesDir("movie") + "/m.mp4";
        ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(movie, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        MainActivity main = send(launch(), "example");
        RecyclerView list = main.findViewById(R.id.memoList);

        tap(list, 2);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/a", link.getDataString());
        tap(list, 3);
        Intent picture = shadowOf(main).getNextStartedActivity();
        assertEquals(MemoGalleryDetailActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("photo", picture.getStringExtra("filepath"));
        assertEquals("p.jpg", picture.getStringExtra("filename"));
        tap(list, 4);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals(movie, video.getDataString());
    }

    @Test
    public void longPressMenuCopiesSharesAndDeletesRows() {
        DBManager db = db();
        MemoGroupEntity g = group(db, "Buy milk");
        memo(db, g, 1, null, "photo", "p.jpg");
        MainActivity main = send(launch(), "milk");
        RecyclerView list = main.findViewById(R.id.memoList);

        View menu = longPress(list, 3);
        assertEquals(View.GONE, menu.findViewById(R.id.btnMemoCopy).getVisibility());
        menu.findViewById(R.id.btnMemoShare).performClick();
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        assertEquals(main.getExternalFilesDir("photo") + "/p.jpg", shared.getExtras().get(Intent.EXTRA_STREAM).toString());

        longPress(list, 1).findViewById(R.id.btnMemoCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("milk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(list, 1).findViewById(R.id.btnMemoShare).performClick();
        shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("milk", shared.getStringExtra(Intent.EXTRA_TEXT));
        longPress(list, 1).findViewById(R.id.btnMemoDelete).performClick();
        AppHost.idle(1000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, db.selectMemoTalkDataList().size());

        menu = longPress(list, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.btnMemoCopy).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnMemoShare).getVisibility());
        menu.findViewById(R.id.btnMemoDelete).performClick();
        assertEquals(2, db.selectMemoTalkDataList().size());
    }

    @Test
    public void clearEmptiesTheTalkOnlyAfterYes() {
        group(db(), "milk");
        MainActivity main = send(launch(), "milk");
        AppHost.click(main, R.id.imgBtnClear);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_main_002), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertEquals(3, texts(main).size());

        AppHost.click(main, R.id.imgBtnClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals(0, texts(main).size());
        assertEquals(0, db().selectMemoTalkDataList().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        MainActivity main = launch();
        back(main);
        assertEquals(main.getString(R.string.msg_main_004), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstUseGuidesShowOnceInTheirOrder() {
        MainActivity main = AppHost.launch();
        AppHost.idle(1000);
        dismissGuide("MAIN_FIRST", 500);
        dismissGuide("MAIN_SECOND", 0);

        AppHost.click(main, R.id.imgBtnAdd);
        MemoAddActivity add = AppHost.open(main, MemoAddActivity.class);
        AppHost.idle(300);
        dismissGuide("ADD_FIRST", 300);
        dismissGuide("ADD_SECOND", 0);
        ((EditText) add.findViewById(R.id.editText)).setText("note");
        AppHost.click(add, R.id.btnSave);
        AppHost.idle(300);
        dismissGuide("ADD_THIRD", 0);
        AppHost.click(add, R.id.imgBtnClose);
        AppHost.finish(main, add);
        AppHost.idle(500);
        dismissGuide("MAIN_THIRD", 200);
        dismissGuide("MAIN_FOURTH", 200);
        dismissGuide("MAIN_FIFTH", 0);

        AppHost.click(main, R.id.imgBtnSearch);
        AppHost.open(main, MemoSearchListActivity.class);
        AppHost.idle(2000);
        dismissGuide("SEARCH_FIRST", 500);
        dismissGuide("SEARCH_SECOND", 500);
        dismissGuide("SEARCH_THIRD", 0);

        PopupWindow last = popup();
        main = AppHost.launch();
        AppHost.click(main, R.id.imgBtnAdd);
        AppHost.open(main, MemoAddActivity.class);
        AppHost.click(main, R.id.imgBtnSearch);
        AppHost.open(main, MemoSearchListActivity.class);
        AppHost.idle(5000);
        assertEquals(last, popup());
    }

    @Test
    public void addButtonShowsTheAdOnlyAtEveryThirdGroupPastFifteen() {
        DBManager db = db();
        MainActivity main = launch();
        for (int count : new int[]{12, 16, 17, 18}) {
            while (db.selectMemGroupLikeCount("", false) < count) group(db, "g");
            AppHost.click(main, R.id.imgBtnAdd);
            Class<?> screen = count == 18 ? MemoAdActivity.class : MemoAddActivity.class;
            assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ---- helpers shared by this package's tests ----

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
    static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        for (String g : new String[]{"MAIN_FIRST", "MAIN_SECOND", "MAIN_THIRD", "MAIN_FOURTH", "MAIN_FIFTH",
                "ADD_FIRST", "ADD_SECOND", "ADD_THIRD", "SEARCH_FIRST", "SEARCH_SECOND", "SEARCH_THIRD"}) {
            CustomSharedPreferences.setPreferences(app, "APP_GUIDE_SHOW_" + g, false);
        }
        return AppHost.launch();
    }

    static MainActivity send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.editSend)).setText(text);
        AppHost.click(main, R.id.btnSend);
        return main;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts of the main talk's rows (null for picture rows). */
    static List<String> texts(MainActivity main) {
        return texts(main.findViewById(R.id.memoList), R.id.message);
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = AppHost.row(list, i).findViewById(id);
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(RecyclerView list, int position) {
        View row = AppHost.row(list, position);
        touch(list, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5);
        touch(list, MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5);
        AppHost.idle(0);
    }

    /** Presses a row past the long-press timeout and returns the menu it opens. */
    static View longPress(RecyclerView list, int position) {
        View row = AppHost.row(list, position);
        touch(list, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5);
        AppHost.idle(1000);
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
        AppHost.idle(nextMs);
    }

    static void back(android.app.Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle(0);
    }
}
