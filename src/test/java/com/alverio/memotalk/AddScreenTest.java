/*
 * Uses AppHost under Robolectric to drive MainActivity and MemoAddActivity against the app's
 * database. Memos are saved by typing and tapping btnSave, then edited, copied, shared and deleted
 * through the long-press menu. Each outcome is checked both in DBManager and in the main talk
 * list. The second test pins down the add screen's result: RESULT_CANCELED when nothing was
 * written, and the "memogroupid" and "memodelete" extras only for a group created on that screen.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Writing text memos on the add screen, and what the add screen hands back on close. */
@RunWith(RobolectricTestRunner.class)
public class AddScreenTest {

    /**
     * The DBManager is built on the test application, so it reads the same data the screens wrote.
     */
    private final DBManager db = AppHost.db();

    @Test
    public void textMemosAreWrittenIntoOneGroupAndEchoedOnClose() {
        MainActivity main = AppHost.launch();
        MemoAddActivity add = open(main);
        save(add, "buy milk");
        save(add, "call mom");
        save(add, "old note");
        // Index 0 is the group just written, since it is the only group in this test.
        MemoGroupEntity group = db.selectMemGroupLikeDataList("", 0, 0, 0, false).get(0);
        assertEquals("buy milk\ncall mom\nold note", group.getSearchContent());

        // Edit loads row 1's text into editText and relabels the save button, so the next save
        // replaces "call mom" instead of adding a fourth memo.
        menu(add, 1, R.id.btnMemoEdit);
        EditText text = add.findViewById(R.id.editText);
        assertEquals("call mom", text.getText().toString());
        assertEquals(add.getString(R.string.item_common_007), ((Button) add.findViewById(R.id.btnSave)).getText().toString());
        save(add, "call dad");
        menu(add, 1, R.id.btnMemoCopy);
        assertEquals("call dad", ((ClipboardManager) add.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        menu(add, 0, R.id.btnMemoShare);
        // The share action starts a chooser, and the sent text lives in the intent it wraps under
        // EXTRA_INTENT.
        Intent send = shadowOf(add).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("buy milk", send.getStringExtra(Intent.EXTRA_TEXT));
        menu(add, 2, R.id.btnMemoDelete);
        // Deleting row 2 removes "old note" and leaves "buy milk" and "call dad" in order.
        assertEquals("buy milk\ncall dad", db.selectMemoGroupData(group.getMemoGroupId()).getSearchContent());
        assertEquals(2, db.selectMemoDataList(group.getMemoGroupId()).size());

        assertEquals(View.VISIBLE, add.findViewById(R.id.imgBtnSecretOnOff).getVisibility());
        AppHost.click(add, R.id.imgBtnSecretOnOff);
        // Each tap on the secret toggle flips the group's hideYn between "Y" and "N".
        assertEquals("Y", db.selectMemoGroupData(group.getMemoGroupId()).getHideYn());
        AppHost.click(add, R.id.imgBtnSecretOnOff);
        assertEquals("N", db.selectMemoGroupData(group.getMemoGroupId()).getHideYn());

        AppHost.click(add, R.id.imgBtnClose);
        AppHost.finish(main, add);
        RecyclerView talk = main.findViewById(R.id.memoList);
        // The list shows three rows for two memos, with the texts at positions 1 and 2. Row 0 is
        // not checked here.
        assertEquals(3, talk.getAdapter().getItemCount());
        assertEquals("buy milk", message(talk, 1));
        assertEquals("call dad", message(talk, 2));
    }

    @Test
    public void closeHandsBackTheGroupOnlyWhenOneWasWrittenAndSaysWhenMemosWereDeleted() {
        MainActivity main = AppHost.launch();
        MemoAddActivity add = open(main);
        // Leaving with Back before any save yields RESULT_CANCELED, and the talk list stays empty.
        add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.finish(main, add);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        RecyclerView talk = main.findViewById(R.id.memoList);
        assertEquals(0, talk.getAdapter().getItemCount());

        add = open(main);
        save(add, "first");
        save(add, "second");
        menu(add, 0, R.id.btnMemoDelete);
        AppHost.click(add, R.id.imgBtnClose);
        Intent result = shadowOf(add).getResultIntent();
        // Deleting "first" from the new group sets memodelete, and the returned id points to a
        // group that now holds only "second".
        assertTrue(result.getBooleanExtra("memodelete", false));
        int groupId = result.getIntExtra("memogroupid", -1);
        assertEquals("second", db.selectMemoGroupData(groupId).getSearchContent());
        AppHost.finish(main, add);
        assertEquals(2, talk.getAdapter().getItemCount());
        assertEquals("second", message(talk, 1));

        // Opening an existing group by id and closing gives RESULT_OK with neither extra, because
        // the group was not created on this screen.
        MemoAddActivity edit = Robolectric.buildActivity(MemoAddActivity.class, new Intent().putExtra("memogroupid", groupId)).setup().get();
        AppHost.click(edit, R.id.imgBtnClose);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertFalse(shadowOf(edit).getResultIntent().hasExtra("memogroupid"));
        assertFalse(shadowOf(edit).getResultIntent().hasExtra("memodelete"));

        add = open(main);
        save(add, "gone");
        menu(add, 0, R.id.btnMemoDelete);
        // Saving after a delete in the same new group still returns its id, and only "kept"
        // remains.
        save(add, "kept");
        AppHost.click(add, R.id.imgBtnClose);
        assertEquals("kept", db.selectMemoGroupData(shadowOf(add).getResultIntent().getIntExtra("memogroupid", -1)).getSearchContent());
    }

    /** Opens the add screen as the main screen's add button does. */
    static MemoAddActivity open(MainActivity main) {
        AppHost.click(main, R.id.imgBtnAdd);
        // open asserts the next started screen is MemoAddActivity. If the add button starts the ad
        // screen instead, as it does at certain group counts, this assertion fails.
        return AppHost.open(main, MemoAddActivity.class);
    }

    static void save(MemoAddActivity add, String text) {
        ((EditText) add.findViewById(R.id.editText)).setText(text);
        AppHost.click(add, R.id.btnSave);
    }

    /** The memos of the only group, in their order. */
    static List<MemoEntity> memos(DBManager db) {
        // This assumes the database holds exactly one group.
        return db.selectMemoDataList(db.selectMemGroupLikeDataList("", 0, 0, 0, false).get(0).getMemoGroupId());
    }

    /** Long-presses a row of the screen's list and taps a button of the menu that pops up. */
    static void menu(Activity screen, int position, int button) {
        AppHost.idle(3000); // lets the guide popups due by now show first
        View view = AppHost.longPress(screen.findViewById(R.id.memoList), position).findViewById(button);
        // The button must be visible in this memo's menu before the click counts, and performClick
        // must report a listener.
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.performClick());
        AppHost.idle(0);
    }

    private static String message(RecyclerView talk, int position) {
        // The row is laid out first, so its message view exists before its text is read.
        return ((TextView) AppHost.row(talk, position).findViewById(R.id.message)).getText().toString();
    }
}
