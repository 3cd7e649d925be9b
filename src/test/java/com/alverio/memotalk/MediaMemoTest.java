package com.alverio.memotalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Photos and movies from the camera app and from the gallery become memos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaMemoTest {

    /**
     * The temporary folder plays the gallery: its files lie outside the app's folders, so the test
     * can check that they are copied in and left in place.
     */
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    /**
     * Memos are read back from this database through AddScreenTest.memos, and index 0 is the first
     * one saved.
     */
    private final DBManager db = AppHost.db();

    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /**
     * Four captures in a row: a plain photo, a photo to draw on, a movie, and a photo to draw on
     * for which the camera wrote nothing; that last drawing still yields a photo memo, so the list
     * ends photo, photo, movie, photo.
     */
    @Test
    public void theCameraAppsPhotosAndMoviesBecomeMemos() throws Exception {
        MemoAddActivity add = AddScreenTest.open(AppHost.launchGuidesSeen());
        Intent shot = pick(add, R.id.imgBtnCamera, R.id.btnCameraPhoto);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The file is written only after the request has started, at the path behind its
        // EXTRA_OUTPUT URI, as a camera app would do before returning RESULT_OK.
        File photo = jpeg(output(shot));
        shadowOf(add).receiveResult(shot, Activity.RESULT_OK, null);

        shot = pick(add, R.id.imgBtnCamera, R.id.btnCameraPhotoAfterPen);
        File drawnOn = jpeg(output(shot));
        shadowOf(add).receiveResult(shot, Activity.RESULT_OK, null);
        pen(add);
        // Once the drawing is confirmed, the capture file the camera wrote is gone; in the gallery
        // test below, the picked original stays.
        assertFalse(drawnOn.exists());

        shot = pick(add, R.id.imgBtnCamera, R.id.btnCameraMovie);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shot.getAction());
        File movie = movie(output(shot));
        shadowOf(add).receiveResult(shot, Activity.RESULT_OK, null);

        shot = pick(add, R.id.imgBtnCamera, R.id.btnCameraPhotoAfterPen);
        shadowOf(add).receiveResult(shot, Activity.RESULT_OK, null); // the camera app wrote no photo
        pen(add);

        // Indexes 0 and 2 keep the names of the capture files, so the plain photo and the movie
        // are stored under the names their request paths gave.
        List<MemoEntity> memos = assertMemos(add, "photo", "photo", "movie", "photo");
        assertEquals(photo.getName(), memos.get(0).getFileName());
        assertEquals(movie.getName(), memos.get(2).getFileName());
        AppHost.tap(add.findViewById(R.id.memoList), 2);
        Intent video = shadowOf(add).getNextStartedActivity();
        assertEquals(Uri.fromFile(movie), video.getData());
        assertEquals("video/*", video.getType());
    }

    /**
     * Gallery picks are answered with URIs from Media.add, so the app must turn them back into
     * paths and copy the bytes into its own photo and movie folders.
     */
    @Test
    public void galleryPhotosAndMoviesAreCopiedInAsMemos() throws Exception {
        File photo = jpeg(gallery.newFile("beach.jpg"));
        MemoAddActivity add = AddScreenTest.open(AppHost.launchGuidesSeen());
        Intent pick = pick(add, R.id.imgBtnPhoto, R.id.btnGalleryPhoto);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.add(photo.getPath())));

        pick = pick(add, R.id.imgBtnPhoto, R.id.btnGalleryPhotoAfterPen);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.add(photo.getPath())));
        pen(add);
        assertTrue(photo.exists());

        File movie = gallery.newFile("party.3gp");
        // The gallery movie gets only eight header bytes, and its thumbnail metadata is registered
        // later, against the copy.
        Files.write(movie.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        pick = pick(add, R.id.imgBtnPhoto, R.id.btnGalleryMovie);
        assertEquals("video/*", pick.getType());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.add(movie.getPath())));
        // The copy's name is known only from the saved memo, so its metadata is registered after
        // the pick and before assertMemos checks the rows; movie() skips the write because the
        // copy already has bytes.
        movie(new File(add.getExternalFilesDir("movie"), AddScreenTest.memos(db).get(2).getFileName()));

        List<MemoEntity> memos = assertMemos(add, "photo", "photo", "movie");
        // A byte-for-byte comparison shows that the photo memo's file is a copy of the picked
        // file.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(add.getExternalFilesDir("photo"), memos.get(0).getFileName()).toPath()));
        // The copy keeps the source's .3gp extension.
        assertTrue(memos.get(2).getFileName().endsWith(".3gp"));
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(new File(add.getExternalFilesDir("movie"), memos.get(2).getFileName()).toPath()));
    }

    /** The file a camera app writes for a capture request: where the media store's item is. */
    private static File output(Intent shot) {
        // The request carries the URI where the app wants the file, and its last segment is an
        // index into Media.paths.
        Uri item = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(item, null, null, null, null)) {
            cursor.moveToFirst();
            // Column 0 is the cursor's only column, DATA, which holds the path registered for that
            // index.
            return new File(cursor.getString(0));
        }
    }

    /** Taps a tool button of the add screen, then a button of its popup; returns what that started. */
    private static Intent pick(MemoAddActivity add, int tool, int button) {
        AppHost.click(add, tool);
        // performClick returns true only when the button has a click listener, so a popup button
        // that does nothing fails here; the popup is the application's latest one, so the tool tap
        // must have shown it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick());
        // The started intent is taken off the shadow's queue, and the result is null when the
        // button started nothing.
        return shadowOf(add).getNextStartedActivity();
    }

    /** Draws on the photo in the drawing screen the add screen opened, and confirms. */
    private static void pen(MemoAddActivity add) {
        // AppHost.open picks up the drawing screen that the add screen started, and the stroke
        // gives it something to save.
        MemoPaintActivity paint = AppHost.open(add, MemoPaintActivity.class);
        PaintTest.stroke(PaintTest.pad(paint));
        AppHost.click(paint, R.id.imgBtnConfirm);
        // The confirm gets 300 ms of AppHost.idle before finish hands the drawing screen's result
        // back to the add screen, the same order as PaintTest's drawing test.
        AppHost.idle(300);
        AppHost.finish(add, paint);
    }

    /** The memos are photos and movies in these folders, their files are there, and the add screen shows each. */
    private List<MemoEntity> assertMemos(MemoAddActivity add, String... folders) {
        List<MemoEntity> memos = AddScreenTest.memos(db);
        RecyclerView list = add.findViewById(R.id.memoList);
        // The row count must equal the number of folders, so an extra or missing memo fails before
        // the per-memo checks.
        assertEquals(folders.length, list.getAdapter().getItemCount());
        for (int i = 0; i < folders.length; i++) {
            MemoEntity memo = memos.get(i);
            // The type follows the folder: "movie" gives 2 and any other folder gives 1, so
            // folders photo, movie expect types 1, 2.
            assertEquals("movie".equals(folders[i]) ? 2 : 1, memo.getMemoTp());
            assertEquals(folders[i], memo.getFilePath());
            // File.length() is 0 both for a missing file and for an empty one, so this checks that
            // the file exists and holds data.
            assertTrue(new File(add.getExternalFilesDir(folders[i]), memo.getFileName()).length() > 0);
            // A null drawable means the row was bound without a thumbnail.
            assertNotNull(((ImageView) AppHost.row(list, i).findViewById(R.id.photo)).getDrawable());
        }
        return memos;
    }

    /** Writes a small photo as a camera or gallery would. */
    static File jpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64 by 48 bitmap compressed at JPEG quality 90 gives a small, non-empty photo
            // file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes a movie file and gives the frame the thumbnail is taken from. */
    private static File movie(File file) throws Exception {
        // Only an empty file gets the header bytes, so a copy that already holds data is left as
        // it is.
        if (file.length() == 0) {
            Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        String path = file.getAbsolutePath();
        // Registrations are keyed by the absolute path string, so they must match the path the app
        // gives the retriever.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame sits at 1,000,000 µs, one second into the 2000 ms duration registered above.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** The device's media store: gives files content URIs and answers their paths. */
    public static class Media extends ContentProvider {
        /**
         * The list is static so that the test's direct calls to add and the provider instance
         * behind the content resolver share it; a path's index in the list is its URI's last
         * segment.
         */
        private static final List<String> paths = new ArrayList<>();

        static Uri add(String path) {
            paths.add(path);
            return Uri.parse("content://media/external/file/" + (paths.size() - 1));
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) { // scan_file
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(path));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored, so every query gets a one-row cursor
            // with only the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // A last segment that is not a number throws NumberFormatException, and an index past
            // the list's end throws IndexOutOfBoundsException.
            cursor.addRow(new Object[]{paths.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        /**
         * getType, insert, delete and update answer only null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
