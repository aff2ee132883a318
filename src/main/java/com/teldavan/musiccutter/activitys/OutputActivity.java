/*
 * Lists the audio files saved in the app's music folder and plays one at a time in a bottom panel.
 * LoadSongsTask scans the folder on a background thread through loadSavedSongs and binds the
 * result to OutputAdapter; an "Updatelist" broadcast repeats the scan. A local "Playsong"
 * broadcast carrying a SongInfo stops any current player, creates a new MediaPlayer, wires the
 * play/pause, seek and close controls, and starts a one-second progress loop. stopPlayer is the
 * shared teardown, used on song change, close, back and destroy.
 */
package com.teldavan.musiccutter.activitys;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.adapters.OutputAdapter;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AdExtrasFactory;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OutputActivity extends AppCompatActivity {

    private boolean active = false;
    private RecyclerView songList;
    private ArrayList<SongInfo> songs;
    private ProgressBar loadingBar;
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int size = intent.getIntExtra("size", 0);
        }
    };
    /**
     * Handles a request to play a song: stops the old player, opens the panel, starts playback and
     * rebinds every control to the new player.
     */
    private BroadcastReceiver playSongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SongInfo song = (SongInfo) intent.getSerializableExtra("song");

            // The previous player is stopped and released before a new one is created, so only one
            // plays at a time.
            stopPlayer();
            player = null;

            if (!panelShown) {
                slideUp(playerPanel);
            }

            // A fresh handler per song; the old one's pending progress callback was already
            // removed by stopPlayer.
            handler = new Handler();
            // MediaPlayer.create returns null when the URI cannot be prepared, which is handled
            // just below.
            player = MediaPlayer.create(getApplicationContext(), Uri.parse(song.getUriString()));
            if (player == null) {
                slideDown(playerPanel);
                Toast.makeText(getApplicationContext(), "can't play this file", Toast.LENGTH_SHORT).show();
                return;
            }
            player.start();

            updateCurrentTime();
            startProgressUpdates();

            Log.i("nnnn", song.getTitle());
            titleText.setText(song.getTitle());

            // The duration in milliseconds is passed to formatDuration as a string.
            String time = AppUtils.formatDuration("" + player.getDuration());
            totalDurationText.setText(time);

            playButton.setImageResource(R.drawable.pause);

            // A one-element array lets the anonymous listeners below share and change the flag; it
            // starts true because playback has just started.
            final Boolean[] isPlaying = {true};
            if (player != null) {
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isPlaying[0]) {
                            playButton.setImageResource(R.drawable.play);
                            player.pause();
                            isPlaying[0] = false;
                        } else {
                            playButton.setImageResource(R.drawable.pause);
                            player.start();
                            isPlaying[0] = true;
                        }
                    }
                });
            }

            // On completion the icon and flag return to paused, so the next tap calls start again.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playButton.setImageResource(R.drawable.play);
                    isPlaying[0] = false;
                }
            });

            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (player != null && fromUser) {
                        // The seek bar counts whole seconds, so progress 75 seeks to 75000 ms; the
                        // fromUser check skips the updates made by the progress loop.
                        player.seekTo(progress * 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlayer();
                    slideDown(playerPanel);
                    panelShown = false;
                    player = null;
                }
            });
        }
    };

    /**
     * Rescans the folder whenever an "Updatelist" broadcast arrives.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    private LinearLayout emptyBanner;
    private TextView titleText;
    private ImageView closeButton, playButton;
    private MediaPlayer player;
    private Handler handler;
    private Runnable progressUpdater;
    private LinearLayout playerPanel;
    int currentSecond;
    private TextView durationText, totalDurationText;
    private SeekBar seekBar;
    private Boolean panelShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outputs);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Saved files");
        AppUtils.setStatusBarColor(OutputActivity.this, R.color.darkpurple);

        emptyBanner = findViewById(R.id.banner_nosong);
        emptyBanner.setVisibility(View.GONE);

        titleText = findViewById(R.id.title);
        durationText = findViewById(R.id.duration);
        closeButton = findViewById(R.id.close);
        playButton = findViewById(R.id.play);
        seekBar = findViewById(R.id.seekbar);
        totalDurationText = findViewById(R.id.totalduration);
        playerPanel = findViewById(R.id.ll_playMusic);

        loadingBar = findViewById(R.id.progressBar);

        songList = findViewById(R.id.recylerView);
        songList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        songList.setNestedScrollingEnabled(false);

        panelShown = false;
        // The player panel stays hidden until a song is played.
        playerPanel.setVisibility(View.GONE);

        try {
            AdExtrasFactory.loadNativeAd(findViewById(R.id.lnNative), OutputActivity.this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The initial scan runs on the thread pool so file and metadata reads stay off the main
        // thread.
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Intent intent = getIntent();
        boolean fromCutter = intent.getBooleanExtra("Activity cutter",false);
        Log.i("xxxxx",fromCutter+" iscutter");

        IntentFilter filter = new IntentFilter("Updatelist");
        // "Updatelist" and "showad" are registered as global broadcasts, while "Playsong" uses
        // LocalBroadcastManager; onDestroy has to unregister each one with the same mechanism.
        registerReceiver(updateListReceiver, filter);

        IntentFilter playSongFilter = new IntentFilter("Playsong");
        LocalBroadcastManager.getInstance(this).registerReceiver(playSongReceiver, playSongFilter);

        IntentFilter showAdFilter = new IntentFilter("showad");
        registerReceiver(adReceiver, showAdFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the loading bar while scanning, then binds the scanned songs to the list or shows the
     * empty banner.
     */
    public class LoadSongsTask extends AsyncTask<Void, Void, ArrayList<SongInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            songList.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(ArrayList<SongInfo> result) {
            super.onPostExecute(result);

            loadingBar.setVisibility(View.GONE);


            // Sends the number of songs found as a global "showad" broadcast.
            Intent showAdIntent = new Intent("showad");
            showAdIntent.putExtra("size", result.size());
            sendBroadcast(showAdIntent);

            if (result.size() == 0) {
                emptyBanner.setVisibility(View.VISIBLE);
                songList.setVisibility(View.GONE);
            } else {
                emptyBanner.setVisibility(View.GONE);
                songList.setVisibility(View.VISIBLE);
            }
            songList.setVisibility(View.VISIBLE);
            songList.setAdapter(new OutputAdapter(OutputActivity.this, getApplicationContext(), result));
        }

        @Override
        protected ArrayList<SongInfo> doInBackground(Void... params) {
            // Also keeps the result in the songs field of the activity.
            songs = loadSavedSongs();
            return songs;
        }
    }

    /**
     * Builds a SongInfo for each regular file in the music folder, reading its duration from file
     * metadata; subdirectories are skipped.
     */
    private ArrayList<SongInfo> loadSavedSongs() {
        ArrayList<SongInfo> savedSongs = new ArrayList<SongInfo>();

        File file = new File(Environment.getExternalStorageDirectory().getPath(), ContenShowtActivity.ADS_FOLDER + ContenShowtActivity.MUSIC_FOLDER);
        if (file.exists()) {
            File[] songs = file.listFiles();

            for (File songFile : songs) {
                // The try wraps each file on its own, so a file whose metadata cannot be read is
                // logged and left out while the rest are still listed.
                try {
                    SongInfo song = new SongInfo();

                    if (!songFile.isDirectory()) {

                        song.setTitle(songFile.getName());
                        song.setUri(Uri.fromFile(songFile));
                        song.setPath(songFile.getAbsolutePath());

                        MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                        try {
                            metaRetriver.setDataSource(songFile.getAbsolutePath());
                            song.setDurationMs(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } finally {
                            // The retriever is released in finally, so it is freed even when
                            // setDataSource throws.
                            metaRetriver.release();
                        }
                        savedSongs.add(song);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Reverses the order returned by listFiles, which does not guarantee any particular order.
        Collections.reverse(savedSongs);
        return savedSongs;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopPlayer();
        player = null;
        ContenShowtActivity.showInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        // Stops playback and unregisters each receiver through the mechanism it was registered
        // with.
        super.onDestroy();
        stopPlayer();
        player = null;
        if (updateListReceiver != null) {
            unregisterReceiver(updateListReceiver);
        }
        if (playSongReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playSongReceiver);
        }
        if (adReceiver != null) {
            unregisterReceiver(adReceiver);
        }
    }

    /**
     * Shows a non-cancelable failure alert whose OK button closes the activity.
     */
    public void showMessage(CharSequence message) {
        new AlertDialog.Builder(this).setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message).setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                OutputActivity.this.finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Stops and releases the player and cancels the pending progress tick; callers set player to
     * null afterwards because a released MediaPlayer cannot be used again.
     */
    protected void stopPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            if (handler != null) {
                handler.removeCallbacks(progressUpdater);
            }
        }
    }

    /**
     * Needs a non-null player; shows the current position through formatDuration.
     */
    protected void updateCurrentTime() {
        String time = AppUtils.formatDuration("" + player.getCurrentPosition());
        durationText.setText(time);
    }

    // Updates the seek bar and elapsed time once per second.
    protected void startProgressUpdates() {
        // The maximum is in whole seconds, e.g. 185400 ms gives 185, to match the seconds used by
        // the progress loop and the seek listener.
        seekBar.setMax(player.getDuration() / 1000);

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    currentSecond = player.getCurrentPosition() / 1000;
                    seekBar.setProgress(currentSecond);
                    updateCurrentTime();
                }
                // The runnable reschedules itself even when player is null; the loop ends only
                // when stopPlayer removes the callback.
                handler.postDelayed(progressUpdater, 1000);
            }
        };

        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Only changes visibility; no animation runs.
     */
    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void slideDown(View view) {
        view.setVisibility(View.GONE);
    }

}
