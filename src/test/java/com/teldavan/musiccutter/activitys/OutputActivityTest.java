/*
 * Checks the saved-files screen. It lists the mp3 files in the app folder, plays one in a bottom
 * bar with a play/pause toggle, and offers share, set-as-ringtone and delete from each row's menu.
 * Before each test, two files of 2 and 3 seconds are written and their durations are registered
 * with the Robolectric retriever and player shadows. This lets the screen read lengths and prepare
 * playback without real decoding. Rows are found by their shown name, so the tests do not depend
 * on listing order.
 */
package com.teldavan.musiccutter.activitys;

import static com.teldavan.musiccutter.TestSupport.app;
import static com.teldavan.musiccutter.TestSupport.appFolder;
import static com.teldavan.musiccutter.TestSupport.clickPopupItem;
import static com.teldavan.musiccutter.TestSupport.launch;
import static com.teldavan.musiccutter.TestSupport.lengthOf;
import static com.teldavan.musiccutter.TestSupport.makeMp3;
import static com.teldavan.musiccutter.TestSupport.shownRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldavan.musiccutter.LegacyMediaStore;
import com.teldavan.musiccutter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class OutputActivityTest {
    private File first;
    private File second;

    @Before
    public void savedFiles() throws Exception {
        LegacyMediaStore.install();
        first = makeMp3(new File(appFolder(), "first.mp3"), 2);
        second = makeMp3(new File(appFolder(), "second.mp3"), 3);
        for (File file : new File[]{first, second}) {
            // The measured length in seconds is turned into whole milliseconds by truncation: 3.0
            // s gives "3000", and 2.9995 s gives "2999".
            String ms = (int) (1000 * lengthOf(file)) + "";
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
            // MediaInfo takes the duration in ms and a preparation delay of 0, so prepare
            // completes without waiting.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(Integer.parseInt(ms), 0));
        }
    }

    private static View rowOf(RecyclerView list, String name) throws Exception {
        // The row's position among the shown names is used as its child index. A name that is not
        // shown gives -1, and getChildAt then returns null.
        int index = shownRows(list, R.id.name).indexOf(name);
        return list.getChildAt(index);
    }

    private static int imageOf(Activity activity, int id) {
        // Returns the resource id the image's drawable was created from, so the play button's icon
        // can be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheSavedFilesAndPlaysOneInTheBottomPlayer() throws Exception {
        Activity saved = launch(new Intent(app(), OutputActivity.class));
        RecyclerView list = saved.findViewById(R.id.recylerView);
        // The names are compared as sets because only which files are listed is checked here, not
        // their order.
        assertEquals(new TreeSet<>(Arrays.asList("first.mp3", "second.mp3")), new TreeSet<>(shownRows(list, R.id.name)));
        assertEquals("00:03", ((TextView) rowOf(list, "second.mp3").findViewById(R.id.duration)).getText().toString());

        rowOf(list, "second.mp3").findViewById(R.id.imageView2Play).performClick();
        // Idling lets playback prepare and the bottom bar update before it is read.
        ShadowLooper.idleMainLooper();
        assertTrue(saved.findViewById(R.id.ll_playMusic).isShown());
        assertEquals("second.mp3", ((TextView) saved.findViewById(R.id.title)).getText().toString());
        assertEquals("00:03", ((TextView) saved.findViewById(R.id.totalduration)).getText().toString());
        // The button shows the pause icon while playing, and each tap flips the icon between play
        // and pause.
        assertEquals(R.drawable.pause, imageOf(saved, R.id.play));
        saved.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.play, imageOf(saved, R.id.play));
        saved.findViewById(R.id.play).performClick();
        assertEquals(R.drawable.pause, imageOf(saved, R.id.play));
        saved.findViewById(R.id.close).performClick();
        assertFalse(saved.findViewById(R.id.ll_playMusic).isShown());
    }

    @Test
    public void rowMenuSharesSetsAsRingtoneAndDeletesAfterAsking() throws Exception {
        Activity saved = launch(new Intent(app(), OutputActivity.class));
        RecyclerView list = saved.findViewById(R.id.recylerView);
        rowOf(list, "first.mp3").findViewById(R.id.more).performClick();
        clickPopupItem(R.id.action_share);
        // The share is read from the application's shadow, and the real intent sits inside the
        // chooser's EXTRA_INTENT. Its stream URI must carry the app's file provider authority.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app().getString(R.string.file_provider), stream.getAuthority());

        rowOf(list, "first.mp3").findViewById(R.id.more).performClick();
        clickPopupItem(R.id.action_set_as_default_ringtone);
        // The default ringtone URI must resolve, through the content resolver, to a row whose DATA
        // column is the first file's path.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE);
        try (Cursor cursor = app().getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(first.getAbsolutePath(), cursor.getString(0));
        }

        rowOf(list, "first.mp3").findViewById(R.id.more).performClick();
        clickPopupItem(R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deletion happens only after the confirm dialog's positive button is tapped. The looper
        // is idled so the file is gone and the list refreshed before the checks.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.exists());
        assertEquals(Collections.singletonList("second.mp3"), shownRows(list, R.id.name));
    }

    @Test
    public void playIgnoresOtherAppsAndAFileThatWillNotPlay() throws Exception {
        Activity saved = launch(new Intent(app(), OutputActivity.class));
        RecyclerView list = saved.findViewById(R.id.recylerView);
        shownRows(list, R.id.name);
        // A "Playsong" broadcast sent with no extras, not from a row tap, must not open the bottom
        // player.
        app().sendBroadcast(new Intent("Playsong"));
        ShadowLooper.idleMainLooper();
        // Preparing the second file now throws. Its play tap therefore ends in the "can't play
        // this file" toast, with the bar still hidden.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), Uri.fromFile(second)), new IOException("unreadable"));
        rowOf(list, "second.mp3").findViewById(R.id.imageView2Play).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(saved.findViewById(R.id.ll_playMusic).isShown());
        assertEquals("can't play this file", ShadowToast.getTextOfLatestToast());
    }
}
