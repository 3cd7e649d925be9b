/*
 * Robolectric tests for the memo search screen, which is opened from the main screen's search
 * button. Each test seeds groups straight into DBManager, launches the main screen with its guides
 * already seen, and opens search through the open helper. It then reads the row texts of the
 * search list. Several tests then finish search back into the main screen and check the talk it
 * shows there. The tests cover keyword and voice filtering, editing and deleting from a long-press
 * menu, password-gated hidden groups, the four spinner orders, the remembered big layout and image
 * placeholders.
 */
package com.alverio.memotalk;

import static com.alverio.memotalk.AppHost.db;
import static com.alverio.memotalk.AppHost.group;
import static com.alverio.memotalk.AppHost.launchGuidesSeen;
import static com.alverio.memotalk.AppHost.longPress;
import static com.alverio.memotalk.AppHost.memo;
import static com.alverio.memotalk.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.alverio.memotalk.common.CustomSharedPreferences;
import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoGroupEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The search list, its keyword filter, four orders and two layouts. */
@RunWith(RobolectricTestRunner.class)
public class SearchListTest {

    @Test
    public void keywordAndVoiceFilterAndATapEchoesTheGroupOnMain() {
        DBManager db = db();
        group(db, "Buy milk");
        group(db, "milk tea");
        group(db, "bread", "and butter");
        MainActivity main = launchGuidesSeen();
        MemoSearchListActivity search = open(main);
        RecyclerView list = search.findViewById(R.id.memoList);
        // With no keyword, all three seeded groups are listed.
        assertEquals(3, list.getAdapter().getItemCount());

        ((EditText) search.findViewById(R.id.editSearchKeyword)).setText("MILK");
        assertEquals(Set.of("Buy milk", "milk tea"), Set.copyOf(texts(list, R.id.textContent)));
        // The voice button must start a speech-recognition intent, which the test then answers
        // with two candidate results.
        AppHost.click(search, R.id.imgBtnVoice);
        Intent ask = shadowOf(search).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("butter", "batter"));
        // Of the two results, "butter" becomes the keyword. It matches only the second line of the
        // bread group, whose row joins its two lines with a newline.
        shadowOf(search).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("butter", AppHost.text(search, R.id.editSearchKeyword));
        assertEquals(List.of("bread\nand butter"), texts(list, R.id.textContent));

        // Tapping the only remaining row and finishing search hands the tapped group back to the
        // main screen.
        AppHost.tap(list, 0);
        AppHost.finish(main, search);
        List<String> talk = AppHost.texts(main);
        // The talk gains the group's two lines as separate entries after the first one, so each
        // line of the chosen group is echoed.
        assertEquals(3, talk.size());
        assertEquals(List.of("bread", "and butter"), talk.subList(1, 3));
    }

    @Test
    public void editOpensTheGroupAndDeleteRemovesItsFilesAndTalk() throws IOException {
        DBManager db = db();
        group(db, "Buy milk");
        MemoGroupEntity tea = group(db, "milk tea");
        // A photo memo in the tea group points at p.jpg in the app's external "photo" directory.
        memo(db, tea, 1, null, "photo", "p.jpg");
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("photo"), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // "milk" is sent on the main screen before search opens. It shows up later as the talk
        // entry after the first.
        MainActivity main = AppHost.send(launchGuidesSeen(), "milk");
        MemoSearchListActivity search = open(main);
        RecyclerView list = search.findViewById(R.id.memoList);

        // The row is found by text because the order of the two groups is not fixed.
        int buy = texts(list, R.id.textContent).indexOf("Buy milk");
        longPress(list, buy).findViewById(R.id.btnMemoEdit).performClick();
        MemoAddActivity edit = AppHost.open(search, MemoAddActivity.class);
        assertEquals(List.of("Buy milk"), texts(edit.findViewById(R.id.memoList), R.id.message));
        // After the secret toggle and closing the edit screen, "Buy milk" leaves the search list,
        // leaving only "milk tea".
        AppHost.click(edit, R.id.imgBtnSecretOnOff);
        AppHost.click(edit, R.id.imgBtnClose);
        AppHost.finish(search, edit);
        assertEquals(List.of("milk tea"), texts(list, R.id.textContent));

        // Row 0 is now the tea group. Deleting it must remove its photo file, its group row and
        // every memo row of the group.
        longPress(list, 0).findViewById(R.id.btnMemoDelete).performClick();
        assertFalse(photo.exists());
        assertNull(db.selectMemoGroupData(tea.getMemoGroupId()));
        assertEquals(0, db.selectMemoDataList(tea.getMemoGroupId()).size());
        AppHost.back(search);
        AppHost.finish(main, search);
        List<String> talk = AppHost.texts(main);
        // Everything after the talk's first entry is exactly the sent "milk" and "Buy milk".
        // Nothing from the deleted tea group remains.
        assertEquals(List.of("milk", "Buy milk"), talk.subList(1, talk.size()));
    }

    @Test
    public void groupsEmptiedByAnEditOrDeletedLeaveTheListAndTheTalk() {
        DBManager db = db();
        group(db, "milk tea");
        group(db, "milk shake");
        group(db, "milk bar");
        MainActivity main = AppHost.send(launchGuidesSeen(), "milk");
        MemoSearchListActivity search = open(main);
        RecyclerView list = search.findViewById(R.id.memoList);

        longPress(list, texts(list, R.id.textContent).indexOf("milk tea")).findViewById(R.id.btnMemoEdit).performClick();
        MemoAddActivity edit = AppHost.open(search, MemoAddActivity.class);
        // Deleting the only memo of "milk tea" inside the edit screen empties the group. After
        // close it drops out of the search list like a deleted group.
        AddScreenTest.menu(edit, 0, R.id.btnMemoDelete);
        AppHost.click(edit, R.id.imgBtnClose);
        AppHost.finish(search, edit);
        assertEquals(Set.of("milk shake", "milk bar"), Set.copyOf(texts(list, R.id.textContent)));

        // "milk shake" is deleted directly. That leaves "milk bar" alone, so row 0 tapped next is
        // that group.
        longPress(list, texts(list, R.id.textContent).indexOf("milk shake")).findViewById(R.id.btnMemoDelete).performClick();
        AppHost.tap(list, 0);
        AppHost.finish(main, search);
        List<String> talk = AppHost.texts(main);
        // The talk entries after the first are "milk" and "milk bar", and the last entry is "milk
        // bar". Neither removed group reaches the talk.
        assertEquals(List.of("milk", "milk bar"), talk.subList(1, 3));
        assertEquals("milk bar", talk.get(talk.size() - 1));
    }

    @Test
    public void twoTapsOnTheTitleAskThePasswordThenShowHiddenGroups() {
        DBManager db = db();
        group(db, "open");
        db.updateMemoGroupHide(group(db, "hidden").getMemoGroupId(), "Y");
        CustomSharedPreferences.setPreferences(RuntimeEnvironment.getApplication(), "APP_SETTING_PASSWORD_VALUE", "1234");
        MemoSearchListActivity search = open(launchGuidesSeen());
        RecyclerView list = search.findViewById(R.id.memoList);
        assertEquals(List.of("open"), texts(list, R.id.textContent));

        // One tap on the title starts nothing. Only the second tap opens the password screen.
        search.findViewById(R.id.imgViewTitle).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
        search.findViewById(R.id.imgViewTitle).performClick();
        MemoPasswordActivity password = AppHost.open(search, MemoPasswordActivity.class);
        PasswordTest.enter(password, "1234");
        AppHost.finish(search, password);
        // After the correct password, hidden groups are listed along with the open one.
        assertEquals(Set.of("open", "hidden"), Set.copyOf(texts(list, R.id.textContent)));
    }

    @Test
    public void spinnerSortsFourWaysAndTheBigLayoutIsRemembered() {
        DBManager db = db();
        // The two strings are the registered and updated days: apple registered 02, updated 04;
        // banana 01, 06; cherry 03, 05.
        dated(db, "apple", "02", "04");
        dated(db, "banana", "01", "06");
        dated(db, "cherry", "03", "05");
        MainActivity main = launchGuidesSeen();
        MemoSearchListActivity search = open(main);
        RecyclerView list = search.findViewById(R.id.memoList);
        Spinner order = search.findViewById(R.id.spOrderBy);
        // Expected order for each spinner position. Position 0 is registered newest first (03, 02,
        // 01 gives cherry, apple, banana). Position 1 is updated newest first (06, 05, 04 gives
        // banana, cherry, apple). Position 2 is text A to Z and position 3 is text Z to A.
        String[][] sorted = {{"cherry", "apple", "banana"}, {"banana", "cherry", "apple"},
                {"apple", "banana", "cherry"}, {"cherry", "banana", "apple"}};
        for (int i = 0; i < 4; i++) {
            order.setSelection(i);
            // Rows are read only after AppHost.idle(0), once the new selection has reached the
            // list.
            AppHost.idle(0);
            assertEquals(List.of(sorted[i]), texts(list, R.id.textContent));
        }

        // The big button switches the list to a staggered grid.
        AppHost.click(search, R.id.imgBtnBig);
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        AppHost.back(search);
        AppHost.finish(main, search);
        // A fresh search screen opened after back still uses the staggered grid, so the layout
        // choice outlives the activity. All three groups are still listed.
        list = open(main).findViewById(R.id.memoList);
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(3, texts(list, R.id.textContent).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosThatCantBeDecodedAndMissingMoviesShowThePlaceholder() throws IOException {
        DBManager db = db();
        memo(db, group(db, "a torn photo"), 1, null, "photo", "torn.jpg");
        // No file is ever written for lost.mp4, and torn.jpg holds three bytes that are not an
        // image.
        memo(db, group(db, "a lost movie"), 2, null, "movie", "lost.mp4");
        Files.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("photo"), "torn.jpg").toPath(), new byte[]{1, 2, 3});
        MainActivity main = AppHost.send(launchGuidesSeen(), "a ");
        assertPictures(main.findViewById(R.id.memoList), R.id.photo, 3, 5);

        MemoSearchListActivity search = open(main);
        RecyclerView list = search.findViewById(R.id.memoList);
        // Search rows 0 and 1 each still get a drawable although neither file yields a picture.
        // The same holds after switching to the big layout.
        assertPictures(list, R.id.imageMaster, 0, 1);
        AppHost.click(search, R.id.imgBtnBig);
        assertPictures(list, R.id.imageMaster, 0, 1);
    }

    /**
     * This checks only that each given row's image view has some drawable, not which one.
     */
    private static void assertPictures(RecyclerView list, int id, int... rows) {
        for (int row : rows) {
            assertNotNull(((ImageView) AppHost.row(list, row).findViewById(id)).getDrawable());
        }
    }

    /**
     * Both stamps share a fixed year-month prefix and hour, so only the two-digit day differs
     * between groups.
     */
    private static void dated(DBManager db, String text, String registered, String updated) {
        db.insertMemoGroupTable(new MemoGroupEntity(0, text, "N", "2020-01-" + registered + " 10:00:00", "2020-01-" + updated + " 10:00:00"));
    }

    /**
     * Clicks the main screen's search button and returns the search activity that click started.
     */
    private static MemoSearchListActivity open(MainActivity main) {
        AppHost.click(main, R.id.imgBtnSearch);
        return AppHost.open(main, MemoSearchListActivity.class);
    }
}
