/*
 * Checks the cut screen end to end: a song is picked from the cutter list, trimmed between a start
 * and an end given in seconds, and saved under a typed name as an mp3 in the app folder. The saved
 * file's length is then measured. A second path feeds a synthetic microphone source into the
 * recorder, so the take becomes the song to cut. A third path checks that a list opened by another
 * app's GET_CONTENT request hands the saved file back to that app. The helpers keep the order the
 * screens need: rows shown, row tapped, editor launched from the recorded intent, times set, save,
 * name dialog, create, then wait for finishing.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.addSong;
import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.appFolder;
import static com.teldavan.musiccutter.TestSupport.follow;
import static com.teldavan.musiccutter.TestSupport.launch;
import static com.teldavan.musiccutter.TestSupport.lengthOf;
import static com.teldavan.musiccutter.TestSupport.shownRows;
import static com.teldavan.musiccutter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.teldavan.musiccutter.LegacyMediaStore;
import com.teldavan.musiccutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EditCutterTest {

    @Before
    public void device() {
        LegacyMediaStore.install();
        // fromGetContent is a static field of PickSongCutter. It is set back to false before each
        // test so it cannot keep the value a GET_CONTENT launch may leave.
        PickSongCutter.fromGetContent = false;
    }

    /** Opens the cutter list as the given intent starts it and taps its first song. */
    private static ShadowActivity.IntentForResult tapFirstSong(Activity list) throws Exception {
        // The returned titles are discarded; the call is made so that rows exist before the first
        // child is read.
        shownRows((RecyclerView) list.findViewById(R.id.listView), R.id.row_title);
        ((RecyclerView) list.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.itemcutter).performClick();
        // The editor is started for a result, so the tap is read back as an IntentForResult rather
        // than a plain started intent.
        return shadowOf(list).getNextStartedActivityForResult();
    }

    /** Sets start and end, saves under the name and waits until the editor is done. */
    private static void cut(final Activity editor, String start, String end, String name) throws Exception {
        ((EditText) editor.findViewById(R.id.start_time)).setText(start);
        ((EditText) editor.findViewById(R.id.end_time)).setText(end);
        editor.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(name);
        dialog.findViewById(R.id.create).performClick();
        // The editor does not finish by the time create returns, so the condition is polled until
        // it does.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
    }

    @Test
    public void cutsThePartBetweenStartAndEndIntoANewMp3AndShowsTheSavedFiles() throws Exception {
        File song = addSong("Song", 10);
        // The retriever reports 10000 ms. The editor shows this as "00:10" and puts 10.0 seconds
        // in the end field.
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        Activity editor = launch(tapFirstSong(launch(new Intent(app(), PickSongCutter.class))).intent);
        assertEquals("00:10", ((TextView) editor.findViewById(R.id.song_length)).getText().toString());
        assertEquals("10.0", ((EditText) editor.findViewById(R.id.end_time)).getText().toString());

        ((EditText) editor.findViewById(R.id.start_time)).setText("2");
        ((EditText) editor.findViewById(R.id.end_time)).setText("1");
        // A start of 2 after an end of 1 is refused with a toast before the name dialog opens,
        // which the null latest dialog confirms.
        editor.findViewById(R.id.save).performClick();
        assertEquals(app().getString(R.string.end_before_start), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        cut(editor, "2", "5", "part");
        File part = new File(appFolder(), "part.mp3");
        // Cutting from 2 to 5 seconds leaves a 3-second file; the measured length may differ by up
        // to 0.1 s.
        assertEquals(3.0, lengthOf(part), 0.1);
        Activity saved = follow(editor);
        // This boolean extra tells the saved-files screen it was reached from the cutter, and that
        // screen lists only the new part.
        assertTrue(saved.getIntent().getBooleanExtra("Activity cutter", false));
        assertEquals(Collections.singletonList("part.mp3"), shownRows((RecyclerView) saved.findViewById(R.id.recylerView), R.id.name));
    }

    @Test
    public void recordsTheMicrophoneThenCutsTheTake() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A one-element array lets the anonymous source count down. 2 * 44100 = 88200 samples,
        // which at 44100 per second give the 2-second take asserted below.
        final int[] samplesLeft = {2 * 44100};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Each sample takes two bytes, so a request of size bytes yields at most size / 2
                // samples: 4096 bytes give 2048 samples. Once the count reaches zero, the read
                // returns 0.
                int bytes = Math.min(size / 2, samplesLeft[0]) * 2;
                for (int i = 0; i < bytes; i += 2) {
                    // A 440 Hz sine of amplitude 8000 fits in a short. Its phase comes from the
                    // falling counter modulo 44100, and that counter drops by one for each sample
                    // written.
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samplesLeft[0]-- % 44100) / 44100.0));
                    // The low byte goes first and then the high byte, which is 16-bit
                    // little-endian PCM.
                    buffer[offset + i] = (byte) sample;
                    buffer[offset + i + 1] = (byte) (sample >> 8);
                }
                return bytes;
            }
        });
        Activity list = launch(new Intent(app(), PickSongCutter.class));
        shadowOf(list).clickMenuItem(R.id.action_record);
        final Activity editor = launch(shadowOf(list).getNextStartedActivityForResult().intent);
        editor.findViewById(R.id.record).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stop is pressed only after every one of the 88200 samples has been handed out.
                return samplesLeft[0] == 0;
            }
        });
        editor.findViewById(R.id.stop).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The edit panel shows once the take can be cut, which is the signal to go on.
                return editor.findViewById(R.id.edit_panel).isShown();
            }
        });
        // The take is saved as temp.mp3 in a folder on external storage, and that file name is
        // shown as the song name.
        File take = new File(Environment.getExternalStorageDirectory(), "ExampleSoundLab/temp.mp3");
        assertEquals("temp.mp3", ((TextView) editor.findViewById(R.id.song_name)).getText().toString());
        assertEquals(2.0, lengthOf(take), 0.1);

        cut(editor, "0", "2", "take");
        assertEquals(2.0, lengthOf(new File(appFolder(), "take.mp3")), 0.1);
    }

    @Test
    public void aCutForAnotherAppsGetContentGoesBackToThatApp() throws Exception {
        addSong("Song", 4);
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        Activity list = Robolectric.buildActivity(PickSongCutter.class, getContent).setup().get();
        ShadowActivity.IntentForResult edit = tapFirstSong(list);
        Activity editor = launch(edit.intent);
        cut(editor, "1", "3", "clip");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The result data is a content URI; querying its DATA column must give the path of the
        // clip saved in the app folder.
        try (Cursor cursor = app().getContentResolver().query(result.getData(), new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(new File(appFolder(), "clip.mp3").getAbsolutePath(), cursor.getString(0));
        }

        // The editor's result is handed back to the list by hand. Idling the looper then lets the
        // list pass the same URI on to the app that asked, and finish.
        shadowOf(list).receiveResult(edit.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(result.getData(), shadowOf(list).getResultIntent().getData());
    }
}
