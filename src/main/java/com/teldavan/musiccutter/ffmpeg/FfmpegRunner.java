package com.teldavan.musiccutter.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's ffmpeg program. The constructor copies it from the given stream (the asset
 * "ffmpeg") into the app's files folder and makes it executable. execute runs it with the added
 * arguments on a worker thread; the listener is called on that thread.
 */
public class FfmpegRunner {

    public interface FfmpegListener {
        /** One line that ffmpeg printed. */
        void onProgress(String message);

        void onFinished();

        void onFailure(Exception e);
    }

    private final File program;
    private final List<String> arguments = new ArrayList<String>();
    private final StringBuffer output = new StringBuffer();
    private FfmpegListener listener;

    public FfmpegRunner(Context context, InputStream programStream) throws IOException, InterruptedException {
        program = new File(context.getFilesDir(), "ffmpeg");
        try (OutputStream out = new FileOutputStream(program)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = programStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            programStream.close();
        }
        int exitCode = Runtime.getRuntime().exec(new String[]{"chmod", "700", program.getAbsolutePath()}).waitFor();
        if (exitCode != 0) {
            throw new IOException("chmod of " + program + " failed: " + exitCode);
        }
    }

    public void setListener(FfmpegListener listener) {
        this.listener = listener;
    }

    public FfmpegRunner addArgument(String argument) {
        arguments.add(argument);
        return this;
    }

    public void execute() {
        final List<String> command = new ArrayList<String>();
        command.add(program.getAbsolutePath());
        command.addAll(arguments);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        listener.onProgress(line);
                    }
                    int exitCode = process.waitFor();
                    if (exitCode == 0) {
                        listener.onFinished();
                    } else {
                        listener.onFailure(new IOException("ffmpeg exited with " + exitCode + "\n" + output));
                    }
                } catch (IOException | InterruptedException e) {
                    listener.onFailure(e);
                }
            }
        }).start();
    }

    /** What ffmpeg printed since the last reset. */
    public String getOutput() {
        return output.toString();
    }

    /** Clears the arguments and the output for the next run. */
    public void reset() {
        arguments.clear();
        output.setLength(0);
    }
}
