/*
 * Loads the device's songs in the background and lets the user check several of them. The picks
 * are kept in selectedSongs, and the title shows count/max. The caller can set MaxNumber (default
 * 9) and IsNeedRecorder. SongSelectionHandler receives check events from PickSongAdapter and
 * updates the list and the title, and each reload marks earlier picks again so they stay checked.
 * Back and home finish without a result.
 */
package com.teldavan.musiccutter.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.adapters.PickSongAdapter;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AdExtrasFactory;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Multi-select picker. Done returns selectedSongs under "ResultPickAudio" with RESULT_OK.
 */
public class PickSongJoinner extends AppCompatActivity {
    /**
     * Kept apart from selectedSongs; the handler moves both by one on each check event.
     */
    private int selectedCount = 0;
    private ArrayList<SongInfo> selectedSongs = new ArrayList<SongInfo>();
    private PickSongAdapter adapter;
    private int maxNumber;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private boolean needRecorder;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setStatusBarColor(this, R.color.darkpurple);
        setContentView(R.layout.activity_audio_picks);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        try {
            AdExtrasFactory.loadNativeAd(findViewById(R.id.lnNative), this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Defaults to 9 when the caller sets no MaxNumber; also handed to the adapter as its limit
        // value.
        this.maxNumber = getIntent().getIntExtra("MaxNumber", 9);
        this.needRecorder = getIntent().getBooleanExtra("IsNeedRecorder", false);
        setTitle(selectedCount + "/" + this.maxNumber);

        this.recyclerView = findViewById(R.id.rv_audio_pick);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        this.progressBar = findViewById(R.id.progressBar);
        // Called before the adapter exists. This works because onPostExecute is posted to the main
        // thread and cannot run until onCreate has returned.
        loadData();
        adapter = new PickSongAdapter(this, getApplicationContext(), maxNumber);
        adapter.setListener(new SongSelectionHandler());
    }

    private void loadData() {
        Log.i("aaaa", "load Data ");
        new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("aaaa", "load Data " + requestCode);
        // Request 769 reloads the list whatever the result code.
        if (requestCode == 769) {
            if (resultCode == RESULT_OK) {
                loadData();
            } else {
                loadData();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_picks, menu);
        return true;
    }

    public void onDestroy() {
        super.onDestroy();

    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_done) {
            Intent intent = new Intent();
            // ArrayList is Serializable, so the Serializable putExtra overload is used, and each
            // SongInfo in it must serialize for delivery.
            intent.putExtra("ResultPickAudio", selectedSongs);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else if (id != android.R.id.home) {
            return false;
        } else {
            // Home finishes without setResult, so the caller receives RESULT_CANCELED;
            // onBackPressed behaves the same.
            finish();
            return true;
        }
    }

    class SongSelectionHandler implements ItemSelectionListener<SongInfo> {
        @Override
        public void onItemChecked(boolean checked, SongInfo song) {
            if (checked) {
                selectedSongs.add(song);
                selectedCount++;
            } else {
                // remove matches by SongInfo.equals, as indexOf does in showSongs.
                selectedSongs.remove(song);
                selectedCount--;
            }
            setTitle(selectedCount + "/" + maxNumber);
        }
    }

    public class LoadAudioTask extends AsyncTask<Void, Void, ArrayList<SongInfo>> {

        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        public void onPostExecute(ArrayList<SongInfo> songs) {
            showSongs(songs);
        }

        public ArrayList<SongInfo> doInBackground(Void... voidArr) {
            return loadSongs(voidArr);
        }

        protected void showSongs(ArrayList<SongInfo> songs) {
            super.onPostExecute(songs);

            // The count is broadcast twice with the same size extra.
            Intent intent = new Intent("showad");
            intent.putExtra("size", songs.size());
            sendBroadcast(intent);


            Log.i("aaaa", songs.size() + "");
            Intent repeatIntent = new Intent("showad");
            repeatIntent.putExtra("size", songs.size());
            sendBroadcast(repeatIntent);


            // Mark songs that were already picked before the reload
            Iterator<SongInfo> it = selectedSongs.iterator();
            while (it.hasNext()) {
                // The reload builds new objects, so indexOf depends on SongInfo.equals. A pick
                // that is missing from the new list stays in selectedSongs unmarked.
                int index = songs.indexOf(it.next());
                if (index != -1) {
                    songs.get(index).setSelected(true);
                }
            }
            // The same adapter is reused across reloads; setItems swaps its data before it is
            // attached.
            adapter.setItems(songs);
            recyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        public ArrayList<SongInfo> loadSongs(Void... voidArr) {
            return AppUtils.getSongs(getApplicationContext());
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
