/*
 * Robolectric tests of the voice record screen opened from the add screen. They cover recording,
 * the shown length, play and pause, the saved type 4 memo with its playback row, the dialogs that
 * confirm raises without a finished recording, and a recorder whose start fails. The activity's
 * private mRecorder and mPlayer are read by reflection. microphone stands in for sound: it writes
 * bytes to the recorder's output path and registers a playback duration for that path with the
 * shadow media player, and the shown lengths come from that duration. It runs after the record
 * tap, once the recorder has an output path.
 */
package com.alverio.memotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alverio.memotalk.model.MemoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The voice memo, and the record screen's confirm without a finished recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void aVoiceMemoIsRecordedAndPlaysInTheTalk() throws Exception {
        MemoAddActivity add = AddScreenTest.open(AppHost.launch());
        MemoRecordActivity rec = open(add);
        AppHost.click(rec, R.id.imgBtnRec);
        File first = microphone(rec, 3000);
        AppHost.click(rec, R.id.imgBtnStop);
        // A 3000 ms take shows as /00:03.
        assertEquals("/00:03", AppHost.text(rec, R.id.textEndTime));
        AppHost.click(rec, R.id.imgBtnPlay);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.imgBtnPause).getVisibility());
        AppHost.click(rec, R.id.imgBtnPause);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.imgBtnPlay).getVisibility());

        AppHost.click(rec, R.id.imgBtnRec);
        // Recording again deletes the previous take's file.
        assertFalse(first.exists());
        File second = microphone(rec, 75600);
        AppHost.click(rec, R.id.imgBtnStop);
        // 75600 ms is 75.6 s, and it shows as /01:16 rather than being cut down to 01:15.
        assertEquals("/01:16", AppHost.text(rec, R.id.textEndTime));
        AppHost.click(rec, R.id.imgBtnPlay);
        AppHost.click(rec, R.id.imgBtnStop);
        AppHost.click(rec, R.id.imgBtnPlay);
        // After play, stop and play again, the player is still playing.
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(rec, "mPlayer").isPlaying());
        AppHost.click(rec, R.id.imgBtnConfirm);
        AppHost.finish(add, rec);

        MemoEntity memo = AddScreenTest.memos(AppHost.db()).get(0);
        assertEquals(4, memo.getMemoTp());
        // The memo points at the second take's file through its folder and name.
        assertEquals(new File(add.getExternalFilesDir(memo.getFilePath()), memo.getFileName()), second);
        // etc1 holds the length string the row shows.
        assertEquals("01:16", memo.getEtc1());
        View row = AppHost.row((RecyclerView) add.findViewById(R.id.memoList), 0);
        assertEquals("01:16", ((TextView) row.findViewById(R.id.textTime)).getText().toString());
        ImageButton play = row.findViewById(R.id.imgBtnAction);
        assertTrue(play.performClick());
        // Tapping the row's play button swaps its icon to the pause drawable.
        assertEquals(R.drawable.voice_record_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void confirmAsksWhileRecordingAndWithoutAFile() {
        MemoAddActivity add = AddScreenTest.open(AppHost.launch());
        MemoRecordActivity rec = open(add);
        AppHost.click(rec, R.id.imgBtnConfirm);
        // Confirm with nothing recorded asks whether to close, and the negative answer keeps the
        // screen open.
        assertEquals("녹음된 파일이 없습니다. 창을 닫겠습니까?", answer(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(rec.isFinishing());
        AppHost.click(rec, R.id.imgBtnRec);
        AppHost.click(rec, R.id.imgBtnConfirm);
        // Confirm while recording only shows a notice, and the screen stays open.
        assertEquals("녹음중입니다. 녹음을 완료해주세요", answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(rec.isFinishing());

        rec = open(add);
        AppHost.click(rec, R.id.imgBtnConfirm);
        // A fresh screen confirmed with no file and answered positively finishes with
        // RESULT_CANCELED and adds no memo.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.finish(add, rec);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rec).getResultCode());
        assertEquals(0, ((RecyclerView) add.findViewById(R.id.memoList)).getAdapter().getItemCount());
    }

    /**
     * When start throws, the screen shows a toast, keeps the record button, hides stop, and treats
     * confirm as having no file.
     */
    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aMicrophoneThatWontStartRecordsNothing() {
        MemoRecordActivity rec = open(AddScreenTest.open(AppHost.launch()));
        AppHost.click(rec, R.id.imgBtnRec);
        assertEquals("녹음을 시작할 수 없습니다", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.imgBtnRec).getVisibility());
        assertEquals(View.GONE, rec.findViewById(R.id.imgBtnStop).getVisibility());
        AppHost.click(rec, R.id.imgBtnConfirm);
        assertEquals("녹음된 파일이 없습니다. 창을 닫겠습니까?", answer(DialogInterface.BUTTON_NEGATIVE));
    }

    /** The microphone is busy: the recorder fails to start, as a device's does. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed");
        }
    }

    private static MemoRecordActivity open(MemoAddActivity add) {
        AppHost.click(add, R.id.imgBtnRecord);
        return AppHost.open(add, MemoRecordActivity.class);
    }

    /** Plays the microphone: writes the file the recorder records to and gives its length. */
    private static File microphone(MemoRecordActivity rec, int ms) throws Exception {
        // The field name must match the activity's private recorder field, or reflection fails.
        MediaRecorder recorder = ReflectionHelpers.getField(rec, "mRecorder");
        String path = shadowOf(recorder).getOutputPath();
        // Four bytes are enough to make the output file exist and hold data.
        Files.write(new File(path).toPath(), new byte[]{0, 0, 0, 24});
        // MediaInfo(ms, 0) gives a duration of ms and no preparation delay, so players opened on
        // this path report that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return new File(path);
    }

    /** Taps a button of the dialog shown last and returns its message. */
    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getButton(button).performClick());
        // Idling lets anything the tap posted run before the message is read back.
        AppHost.idle(0);
        return shadowOf(dialog).getMessage().toString();
    }
}
