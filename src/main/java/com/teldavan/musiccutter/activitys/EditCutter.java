/*
 * Either loads a song path into the edit panel or, in record mode, hides that panel until a take
 * exists. The cut and the take conversion both go through the one shared FfmpegRunner: each resets
 * it, sets an FfmpegDone listener that carries the next step, adds arguments and executes, and the
 * listener posts that step to the UI thread through handler. Recording runs on its own thread,
 * which writes raw PCM to the cache until the volatile recording flag is cleared. stopRecording
 * relies on startRecording having run first, since it joins that thread and releases audioRecord.
 */
package com.teldavan.musiccutter.activitys;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.ffmpeg.FfmpegRunner;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The cutter: saves the part of a song between a start and an end, in seconds, as a new mp3 in
 * the app folder. The song's path is the intent's data. With the extra recordactivity it first
 * records from the microphone and then cuts that take. With was_get_content_intent the new file
 * goes back to the caller instead of opening the saved files.
 */
public class EditCutter extends AppCompatActivity {
    /**
     * Used both to record and as ffmpeg's -ar when the headerless raw take is read back, so the
     * two rates always agree.
     */
    private static final int SAMPLE_RATE = 44100;

    /**
     * Built during construction on the UI thread, so runnables posted from ffmpeg's worker thread
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One runner for both jobs; its argument list is shared, so each job resets it before adding
     * its own.
     */
    private FfmpegRunner ffmpeg;
    private boolean wasGetContent;
    private String songPath;
    private TextView nameText, lengthText;
    private EditText startEdit, endEdit;
    private View editPanel, recordPanel, recordButton, stopButton;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Volatile so the recording thread sees the false written by the UI thread and leaves its
     * loop.
     */
    private volatile boolean recording;
    /**
     * Raw take in the cache folder; each new recording writes over it.
     */
    private File rawFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cutter);
        AppUtils.setStatusBarColor(this, R.color.darkpurple);
        nameText = findViewById(R.id.song_name);
        lengthText = findViewById(R.id.song_length);
        startEdit = findViewById(R.id.start_time);
        endEdit = findViewById(R.id.end_time);
        editPanel = findViewById(R.id.edit_panel);
        recordPanel = findViewById(R.id.record_panel);
        recordButton = findViewById(R.id.record);
        stopButton = findViewById(R.id.stop);
        // Read again in saved to choose between returning the file to the caller and opening the
        // saved files.
        wasGetContent = getIntent().getBooleanExtra("was_get_content_intent", false);
        try {
            // Copies the bundled ffmpeg asset into the files folder and makes it executable each
            // time this screen is created.
            ffmpeg = new FfmpegRunner(getApplicationContext(), getAssets().open("ffmpeg"));
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unparsable fields count as 0 (see seconds), so an empty end field fails the
                // check below.
                double start = seconds(startEdit);
                double end = seconds(endEdit);
                // Equal times are refused as well; start 10 and end 10 shows the end_before_start
                // message.
                if (end <= start) {
                    Toast.makeText(getApplicationContext(), R.string.end_before_start, Toast.LENGTH_SHORT).show();
                    return;
                }
                showFileNameDialog(start, end);
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        // In record mode there is no song yet: songPath stays unset until stopRecording's
        // conversion calls loadSong.
        if (getIntent().getBooleanExtra("recordactivity", false)) {
            editPanel.setVisibility(View.GONE);
        } else {
            // The data URI's string form is used as the path that loadSong, File.getName and
            // ffmpeg all take.
            loadSong(getIntent().getData().toString());
        }
    }

    /**
     * Sets songPath, then shows the name and length and swaps in the edit panel. The end defaults
     * to the full length: 185000 ms gives an end of 185.0 and a start of 0. An unreadable file
     * gives 0 ms, so the end is 0.0 and the save check refuses it until the user types an end.
     */
    private void loadSong(String path) {
        songPath = path;
        long durationMs = AppUtils.getDurationFromFile(path);
        nameText.setText(new File(path).getName());
        lengthText.setText(AppUtils.formatDuration("" + durationMs));
        startEdit.setText("0");
        endEdit.setText(String.valueOf(durationMs / 1000.0));
        recordPanel.setVisibility(View.GONE);
        editPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Parses a field as decimal seconds, so " 12.5 " gives 12.5; blank or non-numeric text gives 0
     * rather than an error.
     */
    private static double seconds(EditText editText) {
        try {
            return Double.parseDouble(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Asks for the new file's name once the range has been checked; the range is only used after
     * the name passes.
     */
    private void showFileNameDialog(final double start, final double end) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.file_name_dlg);
        // Not cancelable, so only the close and create buttons end the dialog.
        dialog.setCancelable(false);
        final EditText nameEdit = dialog.findViewById(R.id.editText1);
        dialog.findViewById(R.id.close_diaglog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "filename empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The target folder is external storage plus ContenShowtActivity's two folder
                // constants; mkdirs does nothing when the folder already exists.
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ContenShowtActivity.ADS_FOLDER + ContenShowtActivity.MUSIC_FOLDER);
                folder.mkdirs();
                // The typed name gets .mp3 appended, and ffmpeg picks its output format from that
                // extension; "intro" becomes intro.mp3.
                File outputFile = new File(folder, name + ".mp3");
                // An existing name is refused rather than overwritten, even though cut passes -y,
                // and the dialog stays open for another name.
                if (outputFile.exists()) {
                    Toast.makeText(getApplicationContext(), "file exits", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                // The dialog is already dismissed at this point, and cut returns at once while
                // ffmpeg works.
                cut(start, end, outputFile);
            }
        });
        dialog.show();
    }

    /**
     * Runs ffmpeg on a worker thread; saved runs later on the UI thread, and only when ffmpeg
     * exits with 0.
     */
    private void cut(double start, double end, final File outputFile) {
        ffmpeg.reset();
        ffmpeg.setListener(new FfmpegDone(new Runnable() {
            @Override
            public void run() {
                saved(outputFile);
            }
        }));
        // -ss and -to follow -i, so both are output options measured in seconds from the song's
        // start; start 5.0 and end 20.5 keeps 15.5 s. -y stops ffmpeg from pausing to ask about
        // overwriting.
        ffmpeg.addArgument("-y").addArgument("-i").addArgument(songPath)
                .addArgument("-ss").addArgument(String.valueOf(start))
                .addArgument("-to").addArgument(String.valueOf(end))
                .addArgument(outputFile.getAbsolutePath())
                .execute();
    }

    /** Adds the new file to the MediaStore, then hands it back or shows the saved files. */
    private void saved(File outputFile) {
        ContentValues values = new ContentValues();
        // DATA holds the file path, and the row goes into the MediaStore table that
        // getContentUriForPath picks for that path.
        values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, outputFile.getName());
        values.put(MediaStore.Audio.Media.ARTIST, getResources().getText(R.string.artist_name).toString());
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outputFile.getAbsolutePath()), values);
        // A get-content caller receives the new row's uri; otherwise the saved-files screen opens
        // with the Activity cutter extra.
        if (wasGetContent) {
            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            startActivity(new Intent(this, OutputActivity.class).putExtra("Activity cutter", true));
        }
        // The cutter closes either way.
        finish();
    }

    private void startRecording() {
        // Smallest buffer for 44.1 kHz mono 16-bit input; that size is used both for AudioRecord
        // and for each read.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A fixed cache file, so each take replaces the previous one.
        rawFile = new File(getCacheDir(), "record.pcm");
        final byte[] buffer = new byte[bufferSize];
        // Set before the thread starts, so its loop does not exit at once.
        recording = true;
        audioRecord.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (OutputStream out = new FileOutputStream(rawFile)) {
                    // Loops until stopRecording clears the flag; reads that return 0 or a negative
                    // error code are skipped rather than written.
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        recordThread.start();
        // Record is disabled so a second take cannot start over the running one.
        recordButton.setEnabled(false);
        stopButton.setEnabled(true);
    }

    /** Ends the take and turns it into TEMP_FILE_NAME in the app folder, which is then cut. */
    private void stopRecording() {
        // Clearing the flag ends the loop after its current read.
        recording = false;
        try {
            // Joining waits for the last write and for the raw file to close, so ffmpeg reads the
            // whole take and audioRecord is not stopped during a read.
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.stop();
        audioRecord.release();
        stopButton.setEnabled(false);
        // A fixed name in the app folder, so each take's conversion overwrites the previous one
        // with -y.
        final File take = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ContenShowtActivity.ADS_FOLDER, ContenShowtActivity.TEMP_FILE_NAME);
        take.getParentFile().mkdirs();
        ffmpeg.reset();
        ffmpeg.setListener(new FfmpegDone(new Runnable() {
            @Override
            public void run() {
                loadSong(take.getAbsolutePath());
            }
        }));
        // The raw take has no header, so its layout is given as input options before -i: s16le
        // samples, SAMPLE_RATE and one channel. The output format follows TEMP_FILE_NAME's
        // extension.
        ffmpeg.addArgument("-y").addArgument("-f").addArgument("s16le")
                .addArgument("-ar").addArgument(String.valueOf(SAMPLE_RATE)).addArgument("-ac").addArgument("1")
                .addArgument("-i").addArgument(rawFile.getAbsolutePath())
                .addArgument(take.getAbsolutePath())
                .execute();
    }

    /** Goes on with next on the UI thread when ffmpeg succeeds; a failure is shown. */
    class FfmpegDone implements FfmpegRunner.FfmpegListener {
        /**
         * Runs on the UI thread after a zero exit; it does not run on failure.
         */
        private final Runnable next;

        FfmpegDone(Runnable next) {
            this.next = next;
        }

        /**
         * ffmpeg's output lines are ignored here.
         */
        @Override
        public void onProgress(String message) {
        }

        @Override
        public void onFinished() {
            // The listener is called on ffmpeg's worker thread, and the next step touches views,
            // so it is posted to handler rather than run here.
            handler.post(next);
        }

        @Override
        public void onFailure(final Exception e) {
            // Posted for the same reason. On a nonzero exit the message carries the exit code and
            // ffmpeg's output.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
