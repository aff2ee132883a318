/*
 * Lists audio files for cutting and opens the editor for a new recording. onCreate first checks
 * the external storage state: a read-only, shared or absent card shows a non-cancelable error
 * dialog whose OK finishes the activity. Only a mounted card builds the screen. LoadSongsTask then
 * loads songs through AppUtils.getSongs on the thread pool, broadcasts their count as "showad" and
 * hands them to CutterAdapter. The record action starts EditCutter under request 1.
 */
package com.teldavan.musiccutter.activitys;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.adapters.CutterAdapter;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AdExtrasFactory;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.util.ArrayList;

public class PickSongCutter extends AppCompatActivity {
    /**
     * onCreateContextMenu dereferences this for the header and the item choice, so it has to be
     * assigned before a context menu opens.
     */
    public SongInfo selectedSong;
    /**
     * Static, so it outlives a single instance. It is only assigned when the launching intent has
     * an action; otherwise the previous value stays. It is passed to the editor as
     * was_get_content_intent.
     */
    public static boolean fromGetContent;
    private static final String[] externalColumns = {"_id", "_data", "title", "artist", "album", "is_ringtone", "is_alarm", "is_notification", "is_music", "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""};
    private static final String[] internalColumns = {"_id", "_data", "title", "artist", "album", "is_ringtone", "is_alarm", "is_notification", "is_music", "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""};
    private ArrayList<SongInfo> songs;
    private boolean ready;
    private ProgressBar progressBar;
    /**
     * Set only on the mounted path, so onDestroy unregisters only a receiver that was actually
     * registered.
     */
    private boolean receiverRegistered;
    RecyclerView songList;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setStatusBarColor(this, R.color.darkpurple);
        boolean isGetContent = false;
        ready = false;
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted_ro" and "shared" show their own dialog; any other state but "mounted" shows
        // no_sdcard. Each dialog finishes the activity on OK.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorDialog(getResources().getText(R.string.sdcard_readonly));
        } else if (externalStorageState.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(getResources().getText(R.string.sdcard_shared));
        } else if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            showErrorDialog(getResources().getText(R.string.no_sdcard));
        } else if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = getIntent();
            // The null check keeps equals from being called on a missing action.
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
                    isGetContent = true;
                }
                fromGetContent = isGetContent;
            }
            setContentView(R.layout.activity_cutters);
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            setTitle(R.string.Mp3Cutter);
            try {
                // Ad failures are caught so the song list still loads.
                AdExtrasFactory.loadNativeAd(findViewById(R.id.lnNative), this, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressBar = findViewById(R.id.progressBar);
            songList = findViewById(R.id.listView);
            songList.setLayoutManager(new LinearLayoutManager(this));
            songList.setNestedScrollingEnabled(false);
            // The thread pool executor lets this load run next to other AsyncTasks instead of
            // queueing on the default serial executor.
            new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            IntentFilter intentFilter = new IntentFilter("showad");
            // Listens for the activity's own "showad" broadcast, which showSongs sends after each
            // load.
            registerReceiver(this.sizeReceiver, intentFilter);
            receiverRegistered = true;
        } else {
            showErrorDialog("no sd card");
        }
    }

    /**
     * Receiver for the "showad" action; reads the size extra, which defaults to 0 when absent.
     */
    private BroadcastReceiver sizeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("size", 0);
        }
    };

    public void onDestroy() {
        super.onDestroy();
        if (sizeReceiver != null && receiverRegistered) {
            unregisterReceiver(sizeReceiver);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_optionss, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_record).setVisible(true);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_record:
                openEditor();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * Edit (4) and delete (5) are always added. A nonzero duration adds default ringtone and
     * contact (6, 7); otherwise a nonzero file size adds default notification as 6. Example:
     * duration 0 and size 1200 give edit, delete and default notification.
     */
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(selectedSong.getTitle());
        contextMenu.add(0, 4, 0, R.string.context_menu_edit);
        contextMenu.add(0, 5, 0, R.string.context_menu_delete);
        if (selectedSong.getDuration() != 0) {
            contextMenu.add(0, 6, 0, R.string.context_menu_default_ringtone);
            contextMenu.add(0, 7, 0, R.string.context_menu_contact);
        } else if (selectedSong.getFileSize() != 0) {
            contextMenu.add(0, 6, 0, R.string.context_menu_default_notification);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Not cancelable, so OK is the only way out, and it finishes the activity.
     */
    public void showErrorDialog(CharSequence charSequence) {
        new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(charSequence).setPositiveButton(R.string.alert_ok_button, new FinishOnClickListener()).setCancelable(false).show();
    }

    private void openEditor() {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
            intent.putExtra("was_get_content_intent", fromGetContent);
            intent.putExtra("recordactivity", true);
            // The explicit class name makes EditCutter the target, whatever the action and data of
            // the intent.
            intent.setClassName(getPackageName(), EditCutter.class.getName());
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(intent, 1);
        } catch (Exception unused) {
            Log.e("xxxxx-Ed", "Couldn't start editor");
        }
    }

    /**
     * Request code 1 is the editor. When this screen answers another app's GET_CONTENT, the
     * editor's RESULT_OK with the new file's uri goes on to that app.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    class FinishOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface, int i) {
            PickSongCutter.this.finish();
        }
    }

    public class LoadSongsTask extends AsyncTask<Void, Void, ArrayList<SongInfo>> {

        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            songList.setVisibility(View.GONE);
        }

        public void onPostExecute(ArrayList<SongInfo> songs) {
            showSongs(songs);
        }

        public ArrayList<SongInfo> doInBackground(Void... voidArr) {
            return loadSongs(voidArr);
        }

        /**
         * Called from onPostExecute on the main thread. A fresh CutterAdapter is built on each
         * load, with this activity as well as the application context.
         */
        protected void showSongs(ArrayList<SongInfo> songs) {
            super.onPostExecute(songs);
            progressBar.setVisibility(View.GONE);
            songList.setVisibility(View.VISIBLE);

            Intent intent = new Intent("showad");
            intent.putExtra("size", songs.size());
            sendBroadcast(intent);

            CutterAdapter adapter = new CutterAdapter(PickSongCutter.this, getApplicationContext(), songs);
            songList.setAdapter(adapter);
        }

        public ArrayList<SongInfo> loadSongs(Void... voidArr) {

            // Runs on the worker thread and also keeps the list in the songs field.
            songs = AppUtils.getSongs(getApplicationContext());
            Log.i("xxxxxxaaaaa", songs.size() + "");
            return songs;
        }
    }
}
