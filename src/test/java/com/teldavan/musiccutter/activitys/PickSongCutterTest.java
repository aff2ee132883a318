/*
 * Robolectric tests for the song picker list. Songs are added with TestSupport.addSong before
 * launch, and the RecyclerView rows are read back with shownRows. The row popup actions are
 * checked by querying the MediaStore row behind the current default ringtone or notification. A
 * tap on a row and the record menu item are checked through the intents they start for result.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.addSong;
import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.clickPopupItem;
import static com.teldavan.musiccutter.TestSupport.launch;
import static com.teldavan.musiccutter.TestSupport.recycledRow;
import static com.teldavan.musiccutter.TestSupport.shownRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldavan.musiccutter.LegacyMediaStore;
import com.teldavan.musiccutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PickSongCutterTest {

    /**
     * Runs before each test, ahead of any addSong call and the launch.
     */
    @Before
    public void legacyMediaStore() {
        LegacyMediaStore.install();
    }

    /** The path kept in the MediaStore row of a default sound, and whether the row is flagged. */
    private static String defaultSound(int type, String flag) {
        // Resolves the current default for the given type, then reads the path and the flag column
        // from the row that default points to.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app(), type);
        // Try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor cursor = app().getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The flag must be exactly 1. A row that is found but not flagged fails here rather
            // than returning its path.
            assertEquals(1, cursor.getInt(1));
            return cursor.getString(0);
        }
    }

    @Test
    public void listsTheSongsAndSetsOneAsRingtoneOrNotification() throws Exception {
        // The second argument is the length in seconds: 10 shows as 00:10, and 125 = 2*60+5 shows
        // as 02:05.
        File bells = addSong("Bells", 10);
        addSong("Silence", 0);
        addSong("Drums", 125);
        Activity cutter = launch(new Intent(app(), PickSongCutter.class));
        RecyclerView list = cutter.findViewById(R.id.listView);
        // The zero-length Silence song is not listed, so only two rows show.
        assertEquals(Arrays.asList("Bells", "Drums"), shownRows(list, R.id.row_title));
        assertEquals(Arrays.asList("00:10", "02:05"), shownRows(list, R.id.row_duration));
        // A row reused by the RecyclerView must still bind Bells and keep a wrap_content height.
        View reused = recycledRow(list);
        assertEquals("Bells", ((TextView) reused.findViewById(R.id.row_title)).getText().toString());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, reused.getLayoutParams().height);

        // Child 0 is the Bells row. Its options popup sets the song as default ringtone, and
        // defaultSound checks the path and the IS_RINGTONE flag.
        list.getChildAt(0).findViewById(R.id.row_options_button).performClick();
        clickPopupItem(R.id.action_set_as_default_ringtone);
        assertEquals(bells.getAbsolutePath(), defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE));
        // The popup is opened again before the notification action is chosen.
        list.getChildAt(0).findViewById(R.id.row_options_button).performClick();
        clickPopupItem(R.id.action_set_as_default_noti);
        assertEquals(bells.getAbsolutePath(), defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void aTapOpensTheCutterOnThatSongAndRecordOpensItInRecordMode() throws Exception {
        File drums = addSong("Drums", 5);
        Activity cutter = launch(new Intent(app(), PickSongCutter.class));
        RecyclerView list = cutter.findViewById(R.id.listView);
        // The result is ignored; the call is made so that the list has laid-out rows before
        // getChildAt(0).
        shownRows(list, R.id.row_title);
        // A tap on the row starts EditCutter for result with ACTION_EDIT, the file's absolute path
        // as data and request code 1.
        list.getChildAt(0).findViewById(R.id.itemcutter).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(cutter).getNextStartedActivityForResult();
        assertEquals(EditCutter.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals(drums.getAbsolutePath(), edit.intent.getDataString());
        assertEquals(1, edit.requestCode);

        // The record menu item starts an activity whose recordactivity extra is true.
        shadowOf(cutter).clickMenuItem(R.id.action_record);
        Intent record = shadowOf(cutter).getNextStartedActivityForResult().intent;
        assertTrue(record.getBooleanExtra("recordactivity", false));
    }
}
