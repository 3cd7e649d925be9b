/*
 * Robolectric tests of MainActivity. Sending a keyword adds a time-line row, echoes the keyword,
 * and lists every memo of the groups whose text matches it without regard to case. Tapping a row
 * opens a link, picture or movie, and a long press offers copy, share and delete. Clear asks
 * before emptying both the list and the stored talk, and back must be pressed twice to quit.
 * First-use guides appear once each in a fixed order, and at certain group counts the add button
 * opens the ad screen instead of the add screen.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoGroupEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Set;

/** The main chat screen: search, row taps and menus, clearing, quitting, the guides and the add button's ad rule. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void sendEchoesEveryMemoOfTheMatchingGroups() {
        DBManager db = AppHost.db();
        AppHost.group(db, "Buy milk at the shop", "and eggs");
        AppHost.group(db, "milk tea");
        AppHost.group(db, "bread");
        MainActivity main = AppHost.launchGuidesSeen();
        EditText edit = main.findViewById(R.id.editSend);

        edit.setText("MILK");
        // Two groups contain "milk" in some case, so the hint counts 2 for "MILK".
        assertEquals(main.getString(R.string.msg_main_001, "MILK", 2), AppHost.text(main, R.id.textToast));
        edit.setText("Buy milk at the shop");
        // When the text is exactly a memo's content, the hint is empty.
        assertEquals("", AppHost.text(main, R.id.textToast));
        edit.setText("milk");
        AppHost.click(main, R.id.btnSend);
        List<String> rows = AppHost.texts(main);
        // Five rows appear: a time line starting with " ---", the sent text, then the three memos
        // of the two matching groups. "bread" does not match.
        assertEquals(5, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith(" ---"));
        assertEquals("milk", rows.get(1));
        // Groups may come in any order, so the memos are compared as a set. Within a group, the
        // first memo must still come before the second.
        assertEquals(Set.of("Buy milk at the shop", "and eggs", "milk tea"), Set.copyOf(rows.subList(2, 5)));
        assertTrue(rows.indexOf("Buy milk at the shop") < rows.indexOf("and eggs"));

        edit.setText("cheese");
        AppHost.click(main, R.id.btnSend);
        // With no match, only the sent text is added and no new time line, so 5 + 1 = 6 rows.
        // Every row is also a stored talk row.
        assertEquals("cheese", AppHost.texts(main).get(5));
        assertEquals(6, AppHost.texts(main).size());
        assertEquals(6, db.selectMemoTalkDataList().size());
    }

    @Test
    public void tappingARowOpensItsLinkPictureOrMovie() {
        DBManager db = AppHost.db();
        MemoGroupEntity g = AppHost.group(db, "see https://example.com/a & <more>");
        AppHost.memo(db, g, 1, null, "photo", "p.jpg");
        AppHost.memo(db, g, 2, null, "movie", "m.mp4");
        String movie = RuntimeEnvironment.getApplication().getExternalFilesDir("movie") + "/m.mp4";
        // The movie row reads width, height, duration and a frame from MediaMetadataRetriever. The
        // frame is registered at 1000000 µs, which is 1 s into the 2000 ms clip.
        ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(movie, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        MainActivity main = AppHost.send(AppHost.launchGuidesSeen(), "example");
        RecyclerView list = main.findViewById(R.id.memoList);
        // Rows after sending are: 0 the time line, 1 "example", 2 the text memo, 3 the photo and 4
        // the movie.
        assertEquals("see https://example.com/a & <more>", AppHost.texts(main).get(2));

        AppHost.tap(list, 2);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Only the link is opened. It ends at the first space, so " & <more>" is left out.
        assertEquals("https://example.com/a", link.getDataString());
        AppHost.tap(list, 3);
        Intent picture = shadowOf(main).getNextStartedActivity();
        assertEquals(MemoGalleryDetailActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("photo", picture.getStringExtra("filepath"));
        assertEquals("p.jpg", picture.getStringExtra("filename"));
        AppHost.tap(list, 4);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals(Uri.fromFile(new File(movie)), video.getData());

        AppHost.tap(list, 0); // the time line opens nothing
        assertNull(shadowOf(main).getNextStartedActivity());
        AppHost.group(db, "call me later");
        AppHost.click(main, R.id.imgBtnClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        // After clearing, the send gives a time line, "later" and the "call me later" memo, so row
        // 2 is plain text.
        AppHost.send(main, "later");
        AppHost.tap(list, 2); // a plain text row in the link row's reused view
        // The reused view must not keep the link row's tap action.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void longPressMenuCopiesSharesAndDeletesRows() {
        DBManager db = AppHost.db();
        MemoGroupEntity g = AppHost.group(db, "Buy milk");
        AppHost.memo(db, g, 1, null, "photo", "p.jpg");
        MainActivity main = AppHost.send(AppHost.launchGuidesSeen(), "milk");
        RecyclerView list = main.findViewById(R.id.memoList);

        // Rows are: 0 the time line, 1 "milk", 2 "Buy milk" and 3 the photo. A picture row has no
        // copy button.
        View menu = AppHost.longPress(list, 3);
        assertEquals(View.GONE, menu.findViewById(R.id.btnMemoCopy).getVisibility());
        menu.findViewById(R.id.btnMemoShare).performClick();
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", shared.getType());
        // The picture is shared as a file Uri inside the chooser's EXTRA_INTENT.
        assertEquals(Uri.fromFile(new File(main.getExternalFilesDir("photo"), "p.jpg")), shared.getExtras().get(Intent.EXTRA_STREAM));

        AppHost.longPress(list, 1).findViewById(R.id.btnMemoCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("milk", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppHost.longPress(list, 1).findViewById(R.id.btnMemoShare).performClick();
        shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("milk", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Deleting the echoed text removes it from both the list and the stored talk, so 4 rows
        // and 4 talk rows become 3.
        AppHost.longPress(list, 1).findViewById(R.id.btnMemoDelete).performClick();
        AppHost.idle(1000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, db.selectMemoTalkDataList().size());

        // The time line's menu offers only delete, and deleting it takes the stored talk from 3 to
        // 2.
        menu = AppHost.longPress(list, 0);
        assertEquals(View.GONE, menu.findViewById(R.id.btnMemoCopy).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btnMemoShare).getVisibility());
        menu.findViewById(R.id.btnMemoDelete).performClick();
        assertEquals(2, db.selectMemoTalkDataList().size());
    }

    @Test
    public void clearEmptiesTheTalkOnlyAfterYes() {
        AppHost.group(AppHost.db(), "milk");
        MainActivity main = AppHost.send(AppHost.launchGuidesSeen(), "milk");
        AppHost.click(main, R.id.imgBtnClear);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_main_002), shadowOf(ask).getMessage());
        // No closes the dialog and leaves the three rows in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertEquals(3, AppHost.texts(main).size());

        AppHost.click(main, R.id.imgBtnClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        // Yes empties both the list and the stored talk.
        assertEquals(0, AppHost.texts(main).size());
        assertEquals(0, AppHost.db().selectMemoTalkDataList().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        MainActivity main = AppHost.launchGuidesSeen();
        AppHost.back(main);
        // The first back shows a toast and keeps the screen. The second back finishes it.
        assertEquals(main.getString(R.string.msg_main_004), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        AppHost.back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstUseGuidesShowOnceInTheirOrder() {
        MainActivity main = AppHost.launch();
        AppHost.idle(1000);
        // Guides are dismissed by key in the order they must appear. Two show on the main screen,
        // two on the add screen and a third there after the first save. Three more show on the
        // main screen once a memo exists, then three on the search list.
        AppHost.dismissGuide("MAIN_FIRST", 500);
        AppHost.dismissGuide("MAIN_SECOND", 0);

        AppHost.click(main, R.id.imgBtnAdd);
        MemoAddActivity add = AppHost.open(main, MemoAddActivity.class);
        AppHost.idle(300);
        AppHost.dismissGuide("ADD_FIRST", 300);
        AppHost.dismissGuide("ADD_SECOND", 0);
        ((EditText) add.findViewById(R.id.editText)).setText("note");
        AppHost.click(add, R.id.btnSave);
        AppHost.idle(300);
        AppHost.dismissGuide("ADD_THIRD", 0);
        AppHost.click(add, R.id.imgBtnClose);
        AppHost.finish(main, add);
        AppHost.idle(500);
        AppHost.dismissGuide("MAIN_THIRD", 200);
        AppHost.dismissGuide("MAIN_FOURTH", 200);
        AppHost.dismissGuide("MAIN_FIFTH", 0);

        AppHost.click(main, R.id.imgBtnSearch);
        AppHost.open(main, MemoSearchListActivity.class);
        AppHost.idle(2000);
        AppHost.dismissGuide("SEARCH_FIRST", 500);
        AppHost.dismissGuide("SEARCH_SECOND", 500);
        AppHost.dismissGuide("SEARCH_THIRD", 0);

        // The last guide popup is kept. After relaunching and visiting the add and search screens
        // again, the latest popup must still be that one, so no guide shows twice.
        PopupWindow last = AppHost.popup();
        main = AppHost.launch();
        AppHost.click(main, R.id.imgBtnAdd);
        AppHost.open(main, MemoAddActivity.class);
        AppHost.click(main, R.id.imgBtnSearch);
        AppHost.open(main, MemoSearchListActivity.class);
        AppHost.idle(5000);
        assertEquals(last, AppHost.popup());
    }

    @Test
    public void addButtonShowsTheAdOnlyAtEveryThirdGroupPastFifteen() {
        DBManager db = AppHost.db();
        MainActivity main = AppHost.launchGuidesSeen();
        // Groups only accumulate, so each count tops up from the previous one. Only 18 is both
        // past fifteen and a multiple of three; 12 is a multiple but too low, and 16 and 17 are
        // not multiples.
        for (int count : new int[]{12, 16, 17, 18}) {
            while (db.selectMemGroupLikeCount("", false) < count) AppHost.group(db, "g");
            AppHost.click(main, R.id.imgBtnAdd);
            Class<?> screen = count == 18 ? MemoAdActivity.class : MemoAddActivity.class;
            assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
