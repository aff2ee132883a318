/*
 * Lists the output audio files. The play area sends a local "Playsong" broadcast carrying the
 * song. The overflow popup can share the file, delete it after a confirmation dialog, or set it as
 * the default notification sound or ringtone. Deleting removes the file from disk and from
 * MediaStore, and sends a global "Updatelist" broadcast. When the disk delete fails,
 * OutputActivity.showMessage also shows an error.
 */
package com.teldavan.musiccutter.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.activitys.OutputActivity;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class OutputAdapter extends RecyclerView.Adapter<OutputAdapter.OutputViewHolder> {
    Context context;
    ArrayList<SongInfo> items;
    OutputActivity activity;
    String currentTitle="";
    TextView durationView = null;
    int selectedPosition = -1;
    ImageView moreButtonView= null;
    /**
     * Static, so the values are shared by every OutputAdapter instance.
     */
    public static String lastTitle="";
    public static int lastIndex = 0;
    int scrollOffset=0;
    /**
     * new Handler() binds to the Looper of the thread that creates the adapter.
     */
    private Handler handler = new Handler();
    int refreshDelay = 100;
    public OutputAdapter(OutputActivity activity, Context context, ArrayList<SongInfo> items) {
        this.activity = activity;
        this.context = context;
        this.items = items;
    }

    @Override
    public OutputViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.output_adapter_item, parent, false);
        return new OutputViewHolder(view);
    }
    @Override
    public void onBindViewHolder(OutputViewHolder holder,  int position) {
        final SongInfo songInfo = items.get(position);

        // Records the bind position on the item through setStart.
        songInfo.setStart(position);
        String duration = AppUtils.formatDuration(songInfo.getDurationMs());
        holder.durationView.setText(duration);
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("aaa", "clicked");
                android.util.Log.i("aaa", songInfo.getTitle());
                // The "Playsong" action name must match the receiver registered with
                // LocalBroadcastManager, or nothing plays.
                Intent i = new Intent("Playsong");
                // putExtra accepts SongInfo only if it is Parcelable or Serializable. The broadcast
                // stays inside the app, so no other app can send or read it.
                i.putExtra("song",songInfo);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
            }
        });
        // Listeners are set again on each bind so a recycled holder targets its current song.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.moreButton, songInfo);
            }
        });
        holder.nameView.setText(songInfo.getTitle());
    }
    public class OutputViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView durationView;
        ImageView moreButton;
        LinearLayout playButton;

        public OutputViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            durationView = itemView.findViewById(R.id.duration);
            moreButton = itemView.findViewById(R.id.more);
            playButton = itemView.findViewById(R.id.imageView2Play);
        }
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Exceptions are printed. For example, FileProvider.getUriForFile throws
     * IllegalArgumentException for a path outside its configured roots.
     */
    private void shareFile(SongInfo songInfo) {
        try {
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For Android N and above, we are using Provider to handle file sharing resources
                contentUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider), new File(songInfo.getPath()));
            } else {
                contentUri = Uri.fromFile(new File(songInfo.getPath()));
            }
            // Put the Uri and MIME type in the share Intent
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Without this grant, the receiving app could not open the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser needs NEW_TASK: startActivity is called on a Context that is not an Activity.
            this.context.startActivity(Intent.createChooser(
                    intent, "Share music file").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the gravity constructor on API 19 and above, as in CutterAdapter. Every click is
     * consumed by returning true.
     */
    private void showPopupMenu(ImageView optionsButton, final SongInfo songInfo) {
        PopupMenu popupMenu;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(this.context, optionsButton, Gravity.BOTTOM);
        } else {
            popupMenu = new PopupMenu(this.context, optionsButton);
        }
        popupMenu.getMenuInflater().inflate(R.menu.menu_ouputs, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int id = item.getItemId();

                if (id == R.id.action_share) {
                    shareFile(songInfo);
                } else if (id == R.id.action_delete) {
                    confirmDelete(songInfo);
                } else if (id == R.id.action_set_as_default_noti) {
                    setAsDefault(songInfo, RingtoneManager.TYPE_NOTIFICATION);
                } else if (id == R.id.action_set_as_default_ringtone) {
                    setAsDefault(songInfo, RingtoneManager.TYPE_RINGTONE);
                }
                return true;
            }
        });
        popupMenu.show();

    }

    /**
     * Picks the message and title from string resources. The dialog runs deleteFile only on the
     * positive button. Cancel and dismiss leave the file alone.
     */
    private void confirmDelete(SongInfo songInfo) {
        CharSequence title;
        String songName = songInfo.getName();
        CharSequence artist = this.context.getResources().getText(R.string.artist_name);
        CharSequence msg;
        // A null name or one equal to the artist_name text selects the confirm_delete_ringdroid
        // message. Any other name selects confirm_delete_non_ringdroid.
        if (songName == null || songName.equals(artist)) {
            msg = this.context.getResources().getText(R.string.confirm_delete_ringdroid);
        } else {
            msg = this.context.getResources().getText(R.string.confirm_delete_non_ringdroid);
        }

        // The first nonzero field decides the title, in the order duration, bitrate, file size,
        // sample rate. For example, duration 0 with bitrate 128 gives delete_alarm, and all four
        // zero give delete_audio.
        if (songInfo.getDuration() != 0) {
            title = this.context.getResources().getText(R.string.delete_ringtone);
        }else if (songInfo.getBitrate() != 0){
            title = this.context.getResources().getText(R.string.delete_alarm);
        }else if (songInfo.getFileSize() != 0){
            title = this.context.getResources().getText(R.string.delete_notification);
        }else  if (songInfo.getSampleRate() != 0){
            title = this.context.getResources().getText(R.string.delete_music);
        }
        else {
            title = this.context.getResources().getText(R.string.delete_audio);
        }


        // Built on the activity rather than the stored context, because a dialog needs an Activity
        // window.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(this.context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile(songInfo);
                    }
                })
                .setNegativeButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(true)
                .show();
    }


    /**
     * The broadcast and the MediaStore removal run even when the disk delete fails. The only
     * difference is the error message.
     */
    private void deleteFile(SongInfo songInfo) {

        String path = songInfo.getPath();


        // Delete the file.
        if (!new File(path).delete()) {
            this.activity.showMessage(this.context.getResources().getText(R.string.delete_failed));
        }
        Intent i = new Intent("Updatelist");
        // Sent with the activity's global sendBroadcast, not LocalBroadcastManager, so only
        // receivers registered that way hear it.
        this.activity.sendBroadcast(i);

        // Remove the file from the media database.
        AppUtils.removeFromMediaStore(this.context, path);
    }

    /**
     * Delegates to AppUtils with the path and the RingtoneManager type. The log line only prints
     * fields.
     */
    private void setAsDefault(SongInfo songInfo, int type) {
        Log.i("aaaaa", songInfo.getDuration()+"\n"+songInfo.getPath()+"\n"+songInfo.getUriString());
        AppUtils.setAsDefaultSound(context, type, songInfo.getPath());
    }
}
