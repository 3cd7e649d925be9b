/*
 * Robolectric tests of what crosses between screens and apps. A hidden group must stay out of the
 * main screen's match hint and its echoed rows. An ACTION_SEND carrying text or a JPEG stream
 * opens MemoAddActivity, which saves a new group and copies a picture into the app's "photo"
 * folder. A photo memo is shared out as its file, and a "memogroupid" extra makes the add screen
 * append to that group. sharedPhoto sets up the shared picture for two of the tests.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** What one screen or app hands another: the secret flag, shares in and out, a group to edit. */
@RunWith(RobolectricTestRunner.class)
public class HandOverTest {

    @Rule
    public TemporaryFolder otherApp = new TemporaryFolder();

    private final DBManager db = AppHost.db();

    @Test
    public void secretModeKeepsHiddenGroupsOutOfTheHintAndTheEcho() {
        AppHost.group(db, "milk and bread");
        db.updateMemoGroupHide(AppHost.group(db, "milk for the secret cake").getMemoGroupId(), "Y");

        MainActivity main = AppHost.launch();
        ((EditText) main.findViewById(R.id.editSend)).setText("milk");

        // Two groups contain "milk", but the hint counts 1 because the hidden group is left out.
        assertEquals(main.getString(R.string.msg_main_001, "milk", 1), ((TextView) main.findViewById(R.id.textToast)).getText().toString());
        AppHost.click(main, R.id.btnSend);
        RecyclerView talk = main.findViewById(R.id.memoList);
        // Three rows appear: the time line, the sent "milk" and the one memo of the visible group,
        // which is row 2.
        assertEquals(3, talk.getAdapter().getItemCount());
        assertEquals("milk and bread", ((TextView) AppHost.row(talk, 2).findViewById(R.id.message)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anotherAppSharesTextAndImagesIntoTheApp() throws Exception {
        // A plain-text share goes straight to a saved group holding one memo.
        MemoAddActivity text = Robolectric.buildActivity(MemoAddActivity.class, share("text/plain").putExtra(Intent.EXTRA_TEXT, "from the browser")).setup().get();
        assertEquals(1, ((RecyclerView) text.findViewById(R.id.memoList)).getAdapter().getItemCount());
        // Page size 0 reads all matching groups. The one matching "browser" has the shared text as
        // its search content.
        assertEquals("from the browser", db.selectMemGroupLikeDataList("browser", 0, 0, 0, false).get(0).getSearchContent());

        MemoEntity photo = sharedPhoto();
        assertEquals(1, photo.getMemoTp());
        assertEquals("photo", photo.getFilePath());
        File copy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("photo"), photo.getFileName());
        // The saved file must be a copy in the app's own "photo" folder with the same bytes, not a
        // reference to the other app's file.
        assertArrayEquals(Files.readAllBytes(otherApp.getRoot().toPath().resolve("camera.jpg")), Files.readAllBytes(copy.toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageMemoIsSharedAsItsFile() throws Exception {
        MemoEntity photo = sharedPhoto();
        MemoAddActivity add = Robolectric.buildActivity(MemoAddActivity.class, new Intent().putExtra("memogroupid", photo.getMemoGroupId())).setup().get();

        AppHost.longPress(add.findViewById(R.id.memoList), 0).findViewById(R.id.btnMemoShare).performClick();

        // The share button starts a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent send = shadowOf(add).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The stream is a file Uri to the memo's picture in the app's "photo" folder.
        assertEquals(Uri.fromFile(new File(add.getExternalFilesDir("photo"), photo.getFileName())), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anExistingGroupTakesNewMemos() {
        int groupId = AppHost.group(db, "first line").getMemoGroupId();
        MemoAddActivity add = Robolectric.buildActivity(MemoAddActivity.class, new Intent().putExtra("memogroupid", groupId)).setup().get();

        ((EditText) add.findViewById(R.id.editText)).setText("second line");
        AppHost.click(add, R.id.btnSave);
        AppHost.idle(300);

        // Saving into an existing group keeps the screen open, appends the new text after a
        // newline, and lists both memos.
        assertFalse(add.isFinishing());
        assertEquals("first line\nsecond line", db.selectMemoGroupData(groupId).getSearchContent());
        assertEquals(2, ((RecyclerView) add.findViewById(R.id.memoList)).getAdapter().getItemCount());
    }

    private static Intent share(String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    /** Another app shares a JPEG file of its own; returns the photo memo the add screen saved. */
    private MemoEntity sharedPhoto() throws Exception {
        File picture = MediaMemoTest.jpeg(otherApp.newFile("camera.jpg"));
        Robolectric.buildActivity(MemoAddActivity.class, share("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))).setup();
        MemoEntity photo = null;
        // Keeps the base memo of the first group for which selectMemoBaseStandardData returns one.
        // photo stays null if there is none.
        for (MemoGroupEntity group : db.selectMemGroupLikeDataList("", 0, 0, 0, false)) {
            if (photo == null) photo = db.selectMemoBaseStandardData(group.getMemoGroupId());
        }
        return photo;
    }
}
