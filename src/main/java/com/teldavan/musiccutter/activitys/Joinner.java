/*
 * Lets the user pick audio files, remuxes each one into an MPEG-TS segment with an ffmpeg binary
 * bundled in the assets, and then concatenates the segments into one named .mp3 file in the app's
 * music folder. The merge click prepares the temp folder and opens the name dialog. The create
 * button sets outputPath, registers the file in MediaStore and converts segment 0. Each onFinished
 * callback then converts the next segment until finishedCount equals the selection size, runs
 * joinSegments, and when that run finishes opens OutputActivity. The selection list and the main
 * views are static, so removeSongAt can update them without an instance.
 */
package com.teldavan.musiccutter.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.ffmpeg.FfmpegRunner;
import com.teldavan.musiccutter.adapters.SelectVideoAdapter;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AdExtrasFactory;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Joinner extends AppCompatActivity {

    ProgressBar progressBar;
    TextView progressText;

    /**
     * Built during instance creation on the activity's thread; ffmpeg progress and failure
     * callbacks post through it so their UI work runs there.
     */
    Handler handler = new Handler();

    private FfmpegRunner ffmpeg;

    /**
     * Static, so it outlives any single activity instance; onCreate clears it so a new visit
     * starts with an empty selection.
     */
    static ArrayList<SongInfo> selectedSongs = new ArrayList<SongInfo>();

    /**
     * Static so the static removeSongAt can reach them; they point at the views of whichever
     * instance ran onCreate last.
     */
    static Button mergeButton, addSongsButton;
    static RecyclerView selectedList;
    static LinearLayout emptyBanner;
    String outputPath;
    Uri outputUri;
    /**
     * Overwritten by every convertSegment call, so it only ever holds the most recent segment's
     * path.
     */
    String intermediatePath;
    /**
     * Counts completed ffmpeg runs; while segments are converting it also equals the index of the
     * next segment to convert.
     */
    int finishedCount = 0;
    /**
     * False while segments convert; joinSegments sets it so the next onFinished ends the activity
     * instead of starting another conversion.
     */
    boolean joining = false;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joinners);
        // Without this, songs chosen on an earlier visit would still be in the static list.
        selectedSongs.clear();
        try {
            AdExtrasFactory.loadNativeAd(findViewById(R.id.lnNative), Joinner.this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUtils.setStatusBarColor(Joinner.this,R.color.darkpurple);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Join Studio");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyBanner = findViewById(R.id.banner_nosong);
        emptyBanner.setVisibility(View.VISIBLE);

        progressText = findViewById(R.id.progress);
        progressBar = findViewById(R.id.progressBar2);

        mergeButton = findViewById(R.id.mergeFiles);
        addSongsButton = findViewById(R.id.addVideos);
        selectedList = findViewById(R.id.recylerView);
        selectedList.setLayoutManager(new LinearLayoutManager(this));
        selectedList.setVisibility(View.GONE);

        mergeButton.setOnClickListener(new MergeClickListener());

        addSongsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Joinner.this, PickSongJoinner.class);
                // Request code 768 must match the check in onActivityResult, or the picked songs
                // are ignored.
                intent.putExtra("IsNeedRecorder", true);
                intent.putExtra("MaxNumber", 30);
                startActivityForResult(intent, 768);
            }
        });

        try {
            // The runner is built from the ffmpeg asset stream; every later conversion and join
            // goes through this one instance.
            InputStream ffmpegInputStream = getApplicationContext().getAssets().open("ffmpeg");
            ffmpeg = new FfmpegRunner(getApplicationContext(), ffmpegInputStream);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // The listener has to be in place before any execute, because the whole conversion chain
        // advances only from its onFinished.
        ffmpeg.setListener(new FfmpegCallback());
    }

    /**
     * Starts a merge: builds the progress dialog, which the create button shows later, prepares
     * the temp folder, and asks for an output name.
     */
    class MergeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            try {
                progressDialog = new ProgressDialog(Joinner.this);
                progressDialog.setMessage("In Progress. Pleas wait...");
                progressDialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("quanpna", "step1: join but cliked ");

            // Any non-empty selection passes this check; the merge button itself is only made
            // visible once two or more songs are selected.
            if (selectedSongs != null && !selectedSongs.isEmpty()) {

                // TemFilesEasy on external storage holds the intermediate .ts segments between the
                // conversion and join steps.
                File tempFolder = new File(Environment.getExternalStorageDirectory().getPath(), "/TemFilesEasy/");
                if (tempFolder.exists()) {
                    // File.delete removes only an empty directory; if segments are still inside,
                    // the folder stays and the existing one is reused.
                    tempFolder.delete();
                    tempFolder.mkdirs();
                    Log.i("quanpna", tempFolder.getAbsolutePath() + " file exits case 1 : " + tempFolder.exists());
                } else {
                    tempFolder.mkdirs();
                    Log.i("quanpna", tempFolder.getAbsolutePath() + " file case 2 exits : " + tempFolder.exists());
                }

                showFileNameDialog();
            } else {
                Toast.makeText(getApplicationContext(), "Atleast select 2 mp3!", Toast.LENGTH_SHORT).show();
                Log.i("quanpna", "Atleast select 2 mp3! ");

            }
        }
    }

    // Remuxes one input file into an MPEG-TS segment in the temp folder.
    private void convertSegment(String file, int i) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath(), "/TemFilesEasy/");
        // Segment i is named by its index, e.g. i = 2 gives .../TemFilesEasy/intermediate2.ts;
        // joinSegments rebuilds these names by the same index, so both must stay in step.
        intermediatePath = mediaStorageDir.getAbsolutePath() + "/intermediate" + i + ".ts";

        // -y overwrites an existing segment, -c copy copies the streams without re-encoding, the
        // h264_mp4toannexb filter is applied to video, and -f mpegts forces the TS container that
        // the concat protocol can join.
        ffmpeg
                .addArgument("-y")
                .addArgument("-i")
                .addArgument(file)
                .addArgument("-c")
                .addArgument("copy")
                .addArgument("-bsf:v")
                .addArgument("h264_mp4toannexb")
                .addArgument("-f")
                .addArgument("mpegts")
                .addArgument(intermediatePath)
                .execute();

        Log.i("aaaaaaa", ffmpeg.getOutput());
    }

    // Concatenates all converted segments into the chosen output file.
    private void joinSegments() {
        // Set before execute so that this run's onFinished takes the finishing branch.
        joining = true;
        File tempFolder = new File(Environment.getExternalStorageDirectory().getPath(), "/TemFilesEasy/");
        Log.i("quanpna", tempFolder.exists() + " cam path exits");

        if (tempFolder.exists()) {
            tempFolder.delete();
            Log.i("quanpna", tempFolder.exists() + " cam path exits in if");
        }
        String con = "";
        // Builds the concat list in selection order; with three songs it becomes
        // .../intermediate0.ts|.../intermediate1.ts|.../intermediate2.ts.
        for (int i = 0; i < selectedSongs.size(); i++) {
            if (i != 0) {
                con = con + "|" + tempFolder.getAbsolutePath() + "/intermediate" + i + ".ts";
            } else {
                con = tempFolder.getAbsolutePath() + "/intermediate" + i + ".ts";
            }
        }
        Log.i("quanpna", "con data :: ######################" + con);

        // Same folder the name dialog used, so outputPath lies inside it.
        File outputFolder = new File(Environment.getExternalStorageDirectory().getPath(), ContenShowtActivity.ADS_FOLDER + ContenShowtActivity.MUSIC_FOLDER);
        if (!outputFolder.exists()) {
            outputFolder.mkdirs();
            Log.i("quanpna", outputFolder.getAbsolutePath() + " file case 2 exits : to join video  " + outputFolder.exists());
        }

        try {

            // The concat: input reads the segments back to back, and -acodec copy writes their
            // audio to outputPath without re-encoding.
            ffmpeg
                    .addArgument("-y")
                    .addArgument("-i")
                    .addArgument("concat:" + con)
                    .addArgument("-acodec")
                    .addArgument("copy")
                    .addArgument(outputPath)
                    .execute();
            Log.i("aaaaaaa", ffmpeg.getOutput());
        } catch (Exception e) {
            Log.i("quanpna", "Error linne 212");

        }
    }

    /**
     * Asks for the output name, rejects blank or already used names, and on success records the
     * path, registers it in MediaStore and starts converting the first segment.
     */
    private void showFileNameDialog() {
        final Dialog dialog = new Dialog(Joinner.this);
        Log.i("quanpna", "step2: show file name diaglog ");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.file_name_dlg);
        // Cancel is disabled, so the dialog closes only through its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Button cancelButton = dialog.findViewById(R.id.close_diaglog);
        final EditText editText = dialog.findViewById(R.id.editText1);
        Button createButton = dialog.findViewById(R.id.create);
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The name is trimmed only for this check; a name made only of spaces counts as
                // empty.
                if (editText.getText().toString().trim().equalsIgnoreCase("")) {
                    Toast.makeText(getApplicationContext(), "filename empty", Toast.LENGTH_SHORT).show();
                } else {

                    File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ContenShowtActivity.ADS_FOLDER + ContenShowtActivity.MUSIC_FOLDER);
                    if (!folder.exists()) {
                        // mkdir creates only the last path component, unlike the mkdirs used in
                        // joinSegments.
                        folder.mkdir();
                    }


                    // The untrimmed text is used, e.g. "mix" gives <music folder>/mix.mp3; if that
                    // file exists, a toast is shown and the dialog stays open.
                    File outputFile = new File(folder.getAbsoluteFile() + "/" + editText.getText() + ".mp3");
                    if (outputFile.exists()) {
                        Toast.makeText(getApplicationContext(), "file exits", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    outputPath = outputFile.getAbsolutePath();
                    dialog.dismiss();
                    // Clears earlier arguments so the first conversion starts from an empty
                    // argument list.
                    ffmpeg.reset();
                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only segment 0 starts here; onFinished starts the rest one at a time.
                    convertSegment(selectedSongs.get(0).getPath(), 0);
                    Log.i("quanpna", selectedSongs.get(0).getPath() + "selectedideos.get(0) file exits : " + new File(selectedSongs.get(0).getPath()).exists());

                    String artist = (String) getResources().getText(R.string.artist_name);

                    // The MediaStore row points at outputPath before ffmpeg writes the file; its
                    // URI is kept so onFailure can delete it.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, outputPath);
                    values.put(MediaStore.Audio.Media.TITLE, editText.getText() + ".mp3");

                    values.put(MediaStore.Audio.Media.ARTIST, artist);
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(outputPath);
                    outputUri = getContentResolver().insert(uri, values);
                    // The caller receives the new MediaStore URI as this activity's result.
                    setResult(RESULT_OK, new Intent().setData(outputUri));
                }
            }
        });
    }

    /**
     * Removes one song and resets visibility by count: 0 shows the empty banner, 1 shows the list
     * without the merge button, 2 or more leaves both buttons visible.
     */
    public static void removeSongAt(int position) {
        selectedSongs.remove(position);
        selectedList.getAdapter().notifyDataSetChanged();
        mergeButton.setVisibility(View.VISIBLE);
        addSongsButton.setVisibility(View.VISIBLE);
        if (selectedSongs.size() == 0) {
            mergeButton.setVisibility(View.GONE);
            selectedList.setVisibility(View.GONE);
            emptyBanner.setVisibility(View.VISIBLE);

        }
        if (selectedSongs.size() == 1) {
            mergeButton.setVisibility(View.GONE);
            selectedList.setVisibility(View.VISIBLE);
            emptyBanner.setVisibility(View.GONE);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Picked songs are appended, so repeated trips to the picker add to the selection.
        if (requestCode == 768 && resultCode == RESULT_OK) {
            ArrayList<SongInfo> pickedSongs = (ArrayList<SongInfo>) data.getSerializableExtra("ResultPickAudio");
            for (SongInfo songInfo : pickedSongs) {
                selectedSongs.add(songInfo);
            }

            if (selectedSongs != null && !selectedSongs.isEmpty()) {
                // A new adapter over the same static list is set on each return from the picker.
                selectedList.setAdapter(new SelectVideoAdapter(Joinner.this, selectedSongs));
                emptyBanner.setVisibility(View.GONE);
                selectedList.setVisibility(View.VISIBLE);
            }
            // The merge button only appears once at least two songs are selected.
            if (selectedSongs != null && !selectedSongs.isEmpty() && selectedSongs.size() > 1) {
                mergeButton.setVisibility(View.VISIBLE);
                addSongsButton.setVisibility(View.VISIBLE);
                selectedList.setVisibility(View.VISIBLE);

                selectedList.setVisibility(View.VISIBLE);
                emptyBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drives the conversion state machine from ffmpeg events: progress text, the next step on
     * finish, and rollback on failure.
     */
    class FfmpegCallback implements FfmpegRunner.FfmpegListener {

        @Override
        public void onProgress(final String message) {
            // Posted through the handler so the TextView is updated on the activity's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressText.setText("" + message);
                }
            });
        }

        @Override
        public void onFinished() {
            // Clears the finished run's arguments before the next run adds its own.
            ffmpeg.reset();
            finishedCount++;
            if (joining) {
                progressDialog.dismiss();
                startActivity(new Intent(Joinner.this, OutputActivity.class));
                finish();
            } else {
                Log.i("quanpna", "intCount :: ###### " + finishedCount + " " + selectedSongs.size());
                Log.i("aaaaaa", "intcount: " + finishedCount + " size: " + selectedSongs.size());
                // With 3 songs: count 1 converts segment 1, count 2 converts segment 2, count 3
                // calls joinSegments, and the join's own finish then takes the joining branch.
                if (finishedCount == selectedSongs.size()) {
                    joinSegments();
                } else if (finishedCount < selectedSongs.size()) {
                    convertSegment(selectedSongs.get(finishedCount).getPath(), finishedCount);
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    // Resetting the count and flag lets a later merge start again from segment 0.
                    finishedCount = 0;
                    joining = false;
                    if (outputUri != null) {
                        // Removes the MediaStore row created for the output file that was never
                        // completed.
                        getContentResolver().delete(outputUri, null, null);
                    }
                    Toast.makeText(getApplicationContext(), "join failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity first, then asks the host activity to show its interstitial.
        finish();
        ContenShowtActivity.showInterstitialAd();
    }
}
