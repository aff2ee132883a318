package com.teldavan.musiccutter.utilss;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.model.SongInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers shared by the screens: the status bar colour, the device's songs, durations, default
 * sounds, feedback and sharing.
 */
public class AppUtils {

    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }

    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.feedback_mail)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + activity.getString(R.string.feedback));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback)));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text)
                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * A duration in ms, as a String, to "mm:ss". None, zero or a value that is no number gives
     * "00:00", which the lists take as "hide this row".
     */
    public static String formatDuration(String durationMs) {
        long seconds;
        try {
            seconds = Long.parseLong(durationMs) / 1000;
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The device's music, one SongInfo a row: title, path, duration in ms and the content uri. An
     * empty list when there is none.
     */
    public static ArrayList<SongInfo> getSongs(Context context) {
        ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                SongInfo song = new SongInfo();
                song.setTitle(cursor.getString(1));
                song.setPath(cursor.getString(2));
                song.setDurationMs(cursor.getString(3));
                song.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                songs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    /** The file's duration in ms, 0 when it can't be read. */
    public static long getDurationFromFile(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the file the default sound of the given RingtoneManager type (1 ringtone, 2
     * notification): finds its MediaStore row or adds it, flags it as such, sets it as the default
     * and says so.
     */
    public static void setAsDefaultSound(Context context, int type, String path) {
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE : MediaStore.Audio.Media.IS_NOTIFICATION;
        ContentValues values = new ContentValues();
        values.put(flag, true);
        Uri uri;
        Cursor cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                context.getContentResolver().update(uri, values, null, null);
            } else {
                values.put(MediaStore.Audio.Media.DATA, path);
                values.put(MediaStore.Audio.Media.TITLE, new File(path).getName());
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
                uri = context.getContentResolver().insert(contentUri, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
        int message = type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone_set : R.string.notification_set;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Deletes the path's row from the MediaStore. */
    public static void removeFromMediaStore(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(path),
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
    }
}
