/*
 * Robolectric tests, with native graphics, of MemoLocationActivity opened from MemoAddActivity.
 * Before each test the GPS provider is switched on in the shadow LocationManager. A map memo
 * starts at the last known fix, or at a default place when there is none, and saves the spot and a
 * snapshot file as a type 6 memo under "location", with "latitude,longitude" in etc1. Editing such
 * a memo replaces its file and spot in place. The location listener is registered only from the
 * return from the settings screen until the map is destroyed.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.List;

/** The map memo, and editing a map memo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {

    private final DBManager db = AppHost.db();
    /**
     * Shadow of the app's LocationManager, set up in gpsOn and used to set fixes, switch location
     * on and off, and count listeners.
     */
    private ShadowLocationManager gps;

    @Before
    public void gpsOn() {
        gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void aMapMemoStartsAtTheFixOrTheCityAndSavesTheTappedSpot() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6); // south and west of 0,0
        fix.setLongitude(-58.4);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MemoAddActivity add = AddScreenTest.open(AppHost.launch());
        MemoLocationActivity map = open(add);
        // Confirming with a fix and no tap saves the fix itself as the first memo.
        AppHost.click(map, R.id.imgBtnConfirm);
        AppHost.finish(add, map);

        // Clearing the last known location makes the next map start without a fix.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        map = open(add);
        AppHost.click(map, R.id.imgBtnConfirm); // no fix yet and no tap: nothing to save
        assertFalse(map.isFinishing());
        // After this wait the map sits at its default place, so the tap below lands relative to
        // that point.
        AppHost.idle(20000);
        tap(map);
        // The pen button passes the map on to MemoPaintActivity. The second memo is saved only
        // when the paint screen confirms.
        AppHost.click(map, R.id.imgBtnPenEdit);
        AppHost.finish(add, map);
        MemoPaintActivity paint = AppHost.open(add, MemoPaintActivity.class);
        AppHost.click(paint, R.id.imgBtnConfirm);
        AppHost.idle(300);
        AppHost.finish(add, paint);

        List<MemoEntity> memos = AddScreenTest.memos(db);
        assertEquals("-34.6,-58.4", memos.get(0).getEtc1());
        String[] tapped = memos.get(1).getEtc1().split(","); // New York, the city for the US, tapped up and right
        // The tap was above and right of centre, so both latitude and longitude must exceed the
        // values in these checks.
        assertTrue(Double.parseDouble(tapped[0]) > 40.7033127);
        assertTrue(Double.parseDouble(tapped[1]) > -73.979681);
        // Both paths, the direct confirm and the paint screen, must produce the same kind of memo
        // with a non-empty snapshot file.
        for (MemoEntity memo : memos) {
            assertEquals(6, memo.getMemoTp());
            assertEquals("location", memo.getFilePath());
            assertTrue(new File(add.getExternalFilesDir("location"), memo.getFileName()).length() > 0);
        }
        // Neither save may leave files behind in the "temp" folder.
        assertEquals(0, add.getExternalFilesDir("temp").list().length);
    }

    @Test
    public void editingAMapMemoReplacesItsSnapshotAndSpot() throws Exception {
        // The old snapshot is a real file, so its deletion on edit can be checked.
        File old = MediaMemoTest.jpeg(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("location"), "old.jpg"));
        MemoGroupEntity group = AppHost.group(db);
        MemoEntity memo = new MemoEntity();
        memo.setMemoTp(6);
        memo.setFilePath("location");
        memo.setFileName(old.getName());
        memo.setEtc1("37.5,127.0");
        db.insertMemoTable(group, memo);
        MemoAddActivity add = Robolectric.buildActivity(MemoAddActivity.class, new Intent().putExtra("memogroupid", group.getMemoGroupId())).setup().get();

        // The edit button in row 0's menu reopens the map for this memo.
        AddScreenTest.menu(add, 0, R.id.btnMemoEdit);
        MemoLocationActivity map = AppHost.open(add, MemoLocationActivity.class);
        tap(map);
        AppHost.click(map, R.id.imgBtnConfirm);
        AppHost.finish(add, map);

        MemoEntity edited = db.selectMemoData(memo.getMemoId());
        // The edit deletes the old file and saves a new one under a new name. The spot moves
        // north-east of 37.5,127.0, and the group still has one memo, so the memo was replaced
        // rather than added.
        assertFalse(old.exists());
        assertNotEquals(old.getName(), edited.getFileName());
        assertTrue(new File(add.getExternalFilesDir("location"), edited.getFileName()).length() > 0);
        String[] spot = edited.getEtc1().split(",");
        assertTrue(Double.parseDouble(spot[0]) > 37.5);
        assertTrue(Double.parseDouble(spot[1]) > 127.0);
        assertEquals(1, db.selectMemoDataList(group.getMemoGroupId()).size());
    }

    @Test
    public void locationTurnedOnInTheSettingsIsFollowedOnlyWhileTheMapIsOpen() {
        // With location off, opening the map shows a dialog whose neutral button opens the
        // location source settings.
        gps.setLocationEnabled(false);
        MemoAddActivity add = AddScreenTest.open(AppHost.launch());
        AppHost.click(add, R.id.imgBtnLocation);
        // The started intent is built into a controller so the map's lifecycle can later be driven
        // through to destroy.
        ActivityController<MemoLocationActivity> map = Robolectric.buildActivity(MemoLocationActivity.class, shadowOf(add).getNextStartedActivity()).setup();
        AppHost.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle(0);
        Intent settings = shadowOf(map.get()).getNextStartedActivity();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());

        gps.setLocationEnabled(true);
        // The settings screen returns RESULT_CANCELED, yet with location now on the map must stay
        // open and register exactly one listener. Pausing, stopping and destroying the map must
        // then remove that listener.
        shadowOf(map.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(map.get().isFinishing());
        assertEquals(1, gps.getLocationUpdateListeners().size());
        map.pause().stop().destroy();
        assertEquals(0, gps.getLocationUpdateListeners().size());
    }

    private static MemoLocationActivity open(MemoAddActivity add) {
        AppHost.click(add, R.id.imgBtnLocation);
        return AppHost.open(add, MemoLocationActivity.class);
    }

    /** Taps the map up and to the right of its centre. */
    private static void tap(MemoLocationActivity map) {
        View view = map.getFragmentManager().findFragmentById(R.id.fragmentMap).getView();
        // Screen y grows downward, so adding 40 to x and subtracting 40 from y gives a point up
        // and right of centre, which is north-east on the map.
        float x = view.getWidth() / 2f + 40;
        float y = view.getHeight() / 2f - 40;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A DOWN and an UP at the same point 50 ms apart read as a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
