/*
 * Robolectric tests for the two audio player views, the test page that embeds one, and the two
 * touch-feedback views. media registers a fake length for a path with ShadowMediaPlayer and
 * collects every shadow player created after that, so the last entry of players is the player the
 * latest click opened. Each player scenario runs two shared checks in order: playPause covers the
 * length label, play and pause, and offScreenAndBack covers detaching and reattaching. await polls
 * with real sleeps and looper idling because the wave and the time label move on their own
 * schedule.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alverio.memotalk.custom.AudioPlayer;
import com.alverio.memotalk.custom.AudioPlayerD;
import com.alverio.memotalk.custom.ImageButtonR;
import com.alverio.memotalk.custom.ImageViewR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The test page, the two audio players and the pressed-state controls. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Filled by the create listener set in media. JUnit builds a new test instance per test, so
     * the list starts empty each time. Reading its last entry assumes media was called before any
     * player was created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void testPagePlaysItsRecordingWithTheWaveAndTimeMoving() throws InterruptedException {
        // The page reads its recording from the app's external files "record" folder, so the fake
        // length must be registered at that exact path before the activity is set up. 125400 ms is
        // 125.4 s and is expected as "02:05", while 65600 ms below is 65.6 s and is shown as
        // "01:06"; both fit rounding to the nearest second.
        media(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/record/bbbb.mp4", 125400);
        TestPageActivity page = Robolectric.buildActivity(TestPageActivity.class).setup().get();
        playPause(page.findViewById(R.id.imgBtnAction), page.findViewById(R.id.photo1), page.findViewById(R.id.textTime), "02:05");
    }

    @Test
    public void audioPlayerShowsTheLengthPlaysPausesAndResetsAtTheEnd() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayer player = new AudioPlayer(screen);
        screen.setContentView(player);
        media("/sdcard/a.m4a", 65600);
        player.setAudioFile("/sdcard/a.m4a");
        View button = player.findViewById(R.id.imgBtnAction);
        View wave = player.findViewById(R.id.imageProgress1);
        // Start position of the wave, used later to check that it returns here once playback ends.
        float home = wave.getX();

        playPause(button, wave, player.findViewById(R.id.textTime), "01:06");
        // Plays again. 70000 is larger than the 65600 ms length, so idling that long lets playback
        // run to its end. After that the label shows the full length again, the tag is back at 0
        // and the wave is back at its start.
        button.performClick();
        AppHost.idle(70000);
        assertEquals("01:06", AppHost.text(screen, R.id.textTime));
        assertEquals(0, button.getTag());
        assertEquals(home, wave.getX(), 0f);

        offScreenAndBack(screen, player, button, wave);
        // No media info is registered for this path, so the player gets no length. The label falls
        // to "00:00" and a click leaves the button tag at 0.
        player.setAudioFile("/sdcard/gone.m4a");
        assertEquals("00:00", AppHost.text(screen, R.id.textTime));
        button.performClick();
        assertEquals(0, button.getTag());
    }

    @Test
    public void audioPlayerBuiltInCodePlaysPausesAndResetsAtTheEnd() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayerD player = new AudioPlayerD(screen);
        screen.setContentView(player);
        media("/sdcard/d.m4a", 65600);
        player.setAudioFile("/sdcard/d.m4a");
        // AudioPlayerD builds its views in code, so they are reached by child index: child 0 is
        // the button, child 1 is a group holding the wave, and child 2 is the time label.
        // Reordering those children breaks these casts.
        View button = player.getChildAt(0);
        View wave = ((ViewGroup) player.getChildAt(1)).getChildAt(0);
        TextView time = (TextView) player.getChildAt(2);

        playPause(button, wave, time, "01:06");
        button.performClick();
        AppHost.idle(70000);
        assertEquals("01:06", time.getText().toString());
        assertEquals(0, button.getTag());

        offScreenAndBack(screen, player, button, wave);
        player.setAudioFile("/sdcard/gone.m4a");
        assertEquals("00:00", time.getText().toString());
        button.performClick();
        assertEquals(0, button.getTag());
    }

    @Test
    public void pressedControlsDarkenOrFadeUntilReleased() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ImageButtonR button = new ImageButtonR(screen);
        touch(button, MotionEvent.ACTION_DOWN);
        // Pressing sets a darkening SRC_OVER filter. Release sets a filter with colour 0 rather
        // than clearing it, so the expected value is a filter object, not null.
        assertEquals(new PorterDuffColorFilter(0xAA111111, PorterDuff.Mode.SRC_OVER), button.getColorFilter());
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(new PorterDuffColorFilter(0, PorterDuff.Mode.SRC_OVER), button.getColorFilter());

        ImageViewR image = new ImageViewR(screen);
        touch(image, MotionEvent.ACTION_DOWN);
        // ImageViewR shows the press by halving its alpha instead of tinting, and restores 1 on
        // release.
        assertEquals(0.5f, image.getAlpha(), 0f);
        touch(image, MotionEvent.ACTION_UP);
        assertEquals(1f, image.getAlpha(), 0f);
    }

    /** Plays until the wave has moved and the time counted to 00:01, then pauses. */
    private void playPause(View button, View wave, View label, String length) throws InterruptedException {
        // The label arrives as a View so both players, found by id or by child index, can share
        // this helper.
        TextView time = (TextView) label;
        assertEquals(length, time.getText().toString());
        float start = wave.getX();
        button.performClick();
        // The click must leave the newest shadow player STARTED, not merely prepared.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        await(() -> wave.getX() != start);
        await(() -> "00:01".equals(time.getText().toString()));
        button.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(players.size() - 1).getState());
        // Idle once after pausing so any update already queued runs before the position is read.
        // The position must then hold through 300 ms of real time and another idle, which shows
        // the wave's updates stopped rather than slowed.
        AppHost.idle(0);
        float paused = wave.getX();
        Thread.sleep(300);
        AppHost.idle(0);
        assertEquals(paused, wave.getX(), 0f);
    }

    /** Playing off screen: the player is let go and the wave stops; back on screen play opens the file again. */
    private void offScreenAndBack(Activity screen, View player, View button, View wave) throws InterruptedException {
        // Starts play so that the detach below happens mid-playback.
        button.performClick();
        // Replacing the content view detaches the player. The newest shadow must then be in END,
        // meaning released rather than paused.
        screen.setContentView(new View(screen));
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        float stopped = wave.getX();
        Thread.sleep(300);
        AppHost.idle(0);
        assertEquals(stopped, wave.getX(), 0f);
        assertEquals(0, button.getTag());
        // Once reattached, one click must open the file again and reach STARTED.
        screen.setContentView(player);
        button.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    private void media(String path, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The listener is static on ShadowMediaPlayer and is set again on each call. Every player
        // created after it adds its shadow to this test's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 100 rounds of a 30 ms sleep and a looper idle, about 3 s in total, and stops
        // early once the condition holds. The final assert fails the test if it never did.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            AppHost.idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void touch(View view, int action) {
        // Sends a single event with down and event time 0 at point (1,1). The tests send DOWN and
        // UP as separate calls, so each call carries one action only.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }
}
