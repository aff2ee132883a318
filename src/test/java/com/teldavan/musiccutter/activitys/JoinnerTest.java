/*
 * Checks the join flow. Joinner opens a picker for a result; the picker caps how many songs can be
 * checked and returns a list. Joinner then shows the picked songs, each with a remove button, and
 * merge asks for a name before writing one mp3 of the remaining songs in order. The picker's Done
 * result is delivered to Joinner with receiveResult, since the screens are not connected by real
 * navigation here. Deleting a picked source file is used to make the join fail.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.addSong;
import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.appFolder;
import static com.teldavan.musiccutter.TestSupport.follow;
import static com.teldavan.musiccutter.TestSupport.launch;
import static com.teldavan.musiccutter.TestSupport.lengthOf;
import static com.teldavan.musiccutter.TestSupport.makeMp3;
import static com.teldavan.musiccutter.TestSupport.recycledRow;
import static com.teldavan.musiccutter.TestSupport.shownRows;
import static com.teldavan.musiccutter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teldavan.musiccutter.LegacyMediaStore;
import com.teldavan.musiccutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class JoinnerTest {

    @Before
    public void device() {
        LegacyMediaStore.install();
    }

    /** Checks the rows of the picker, in order, and returns the picker's Done result. */
    private static Intent pick(Activity picker, int... rows) throws Exception {
        // Each value in rows is a child index of the laid-out list, and the rows are clicked in
        // the given order.
        RecyclerView list = picker.findViewById(R.id.rv_audio_pick);
        // The titles are discarded; the call is made so that rows exist before children are read.
        shownRows(list, R.id.tv_audio_title);
        for (int row : rows) {
            list.getChildAt(row).findViewById(R.id.cbx).performClick();
        }
        shadowOf(picker).clickMenuItem(R.id.action_done);
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void pickerCountsPicksInItsTitleAndRefusesOnePastTheLimit() throws Exception {
        addSong("A", 2);
        addSong("B", 3);
        addSong("C", 4);
        // A zero-length song is added, yet the picker lists only A, B and C.
        addSong("Silence", 0);
        Activity joiner = launch(new Intent(app(), Joinner.class));
        joiner.findViewById(R.id.addVideos).performClick();
        ShadowActivity.IntentForResult add = shadowOf(joiner).getNextStartedActivityForResult();
        // Joinner passes a limit of 30 in MaxNumber, and the picker's title reads "picked/limit".
        assertEquals(30, add.intent.getIntExtra("MaxNumber", 0));
        Activity picker = launch(add.intent);
        assertEquals("0/30", picker.getTitle().toString());
        RecyclerView list = picker.findViewById(R.id.rv_audio_pick);
        assertEquals(Arrays.asList("A", "B", "C"), shownRows(list, R.id.tv_audio_title));
        list.getChildAt(0).findViewById(R.id.cbx).performClick();
        list.getChildAt(2).findViewById(R.id.cbx).performClick();
        assertEquals("2/30", picker.getTitle().toString());
        assertTrue(list.getChildAt(2).findViewById(R.id.cbx).isSelected());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, recycledRow(list).getLayoutParams().height);

        Activity limited = launch(new Intent(app(), PickSongJoinner.class).putExtra("MaxNumber", 2));
        // With MaxNumber 2, checking rows 0, 1 and 2 accepts the first two and refuses the third
        // with the "max" toast. The Done result's ResultPickAudio list then holds 2 entries.
        Intent picked = pick(limited, 0, 1, 2);
        assertEquals("max", ShadowToast.getTextOfLatestToast());
        assertEquals("2/2", limited.getTitle().toString());
        assertEquals(2, ((java.util.List<?>) picked.getSerializableExtra("ResultPickAudio")).size());
    }

    @Test
    public void joinsThePickedSongsLessTheRemovedOneUnderANewName() throws Exception {
        addSong("A", 2);
        addSong("B", 3);
        addSong("C", 4);
        addSong("D", 1);
        final Activity joiner = launch(new Intent(app(), Joinner.class));
        joiner.findViewById(R.id.mergeFiles).performClick();
        // Merging with nothing picked is refused, because at least two songs are needed.
        assertEquals("Atleast select 2 mp3!", ShadowToast.getTextOfLatestToast());

        joiner.findViewById(R.id.addVideos).performClick();
        ShadowActivity.IntentForResult add = shadowOf(joiner).getNextStartedActivityForResult();
        // All four rows are picked and the result is delivered straight to Joinner, which lists
        // them in pick order.
        shadowOf(joiner).receiveResult(add.intent, Activity.RESULT_OK, pick(launch(add.intent), 0, 1, 2, 3));
        RecyclerView selected = joiner.findViewById(R.id.recylerView);
        assertEquals(Arrays.asList("A", "B", "C", "D"), shownRows(selected, R.id.name));
        // Row 1 is B. The list is read only after idling the looper, and row 2 of the remaining A,
        // C, D is D.
        selected.getChildAt(1).findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("A", "C", "D"), shownRows(selected, R.id.name));
        selected.getChildAt(2).findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("A", "C"), shownRows(selected, R.id.name));

        // A 1-second taken.mp3 is written to the app folder first so that the name "taken" clashes
        // with an existing file.
        makeMp3(new File(appFolder(), "taken.mp3"), 1);
        joiner.findViewById(R.id.mergeFiles).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText1);
        // Each create checks the name: an empty name gives "filename empty", an existing file
        // gives "file exits", and only a new name starts the join.
        dialog.findViewById(R.id.create).performClick();
        assertEquals("filename empty", ShadowToast.getTextOfLatestToast());
        name.setText("taken");
        dialog.findViewById(R.id.create).performClick();
        assertEquals("file exits", ShadowToast.getTextOfLatestToast());
        name.setText("joined");
        dialog.findViewById(R.id.create).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return joiner.isFinishing();
            }
        });
        // A (2 s) plus C (4 s) make 6 s; the measured length may be off by up to 0.15 s.
        assertEquals(6.0, lengthOf(new File(appFolder(), "joined.mp3")), 0.15);
        // After finishing, Joinner goes on to the saved-files screen.
        assertTrue(follow(joiner) instanceof OutputActivity);
    }

    @Test
    public void aFailedConversionClosesTheProgressAndSaysSo() throws Exception {
        addSong("A", 2);
        File broken = addSong("B", 3);
        // The cast to Joinner lets the test read its progressDialog field.
        final Joinner joiner = (Joinner) launch(new Intent(app(), Joinner.class));
        joiner.findViewById(R.id.addVideos).performClick();
        ShadowActivity.IntentForResult add = shadowOf(joiner).getNextStartedActivityForResult();
        shadowOf(joiner).receiveResult(add.intent, Activity.RESULT_OK, pick(launch(add.intent), 0, 1));
        // B is deleted after it was picked but before merge, so the conversion meets a missing
        // file.
        broken.delete();
        joiner.findViewById(R.id.mergeFiles).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("joined");
        dialog.findViewById(R.id.create).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the progress dialog is dismissed, which also happens on
                // failure. The screen then stays open with a toast.
                return !joiner.progressDialog.isShowing();
            }
        });
        assertEquals("join failed", ShadowToast.getTextOfLatestToast());
        assertFalse(joiner.isFinishing());
    }
}
