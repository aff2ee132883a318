/*
 * Lists songs for the cutter screen. Rows whose formatted duration is "00:00" are collapsed to
 * zero size. A row tap or the popup's edit action opens EditCutter for that song's path, started
 * for a result from the owning PickSongCutter activity. The popup can also set the song as the
 * default notification sound or ringtone through AppUtils.
 */
package com.teldavan.musiccutter.adapters;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
import com.teldavan.musiccutter.activitys.EditCutter;
import com.teldavan.musiccutter.activitys.PickSongCutter;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.util.ArrayList;

public class CutterAdapter extends RecyclerView.Adapter<CutterAdapter.CutterViewHolder> {
    Context context;
    ArrayList<SongInfo> items;
    /**
     * Used both for the package name and as the activity that receives the editor's result.
     */
    PickSongCutter activity;

    public CutterAdapter(PickSongCutter activity, Context context, ArrayList<SongInfo> items) {
        this.activity = activity;
        this.context = context;
        this.items = items;
    }

    @Override
    public CutterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.media_select_row_cutter_item,
                parent, false);
        return new CutterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CutterViewHolder holder, int position) {
        final SongInfo songInfo = items.get(position);
        // Records the bind position on the item through setStart.
        songInfo.setStart(position);
        String duration = AppUtils.formatDuration(songInfo.getDurationMs());
        // The zero-size layout params remove the row's space as well as hiding it. The else branch
        // restores both because holders are recycled and may come from a hidden row.
        if (duration.equals("00:00")){
            holder.row.setVisibility(View.GONE);
            holder.row.setLayoutParams(new RecyclerView.LayoutParams(0,0));
        }else {
            holder.row.setVisibility(View.VISIBLE);
            holder.row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        holder.durationView.setText(duration);
        // The listeners are replaced on every bind so that a recycled holder acts on the song it
        // now shows.
        holder.itemCutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditor(songInfo.getPath());
            }
        });
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPopupMenu(holder.optionsButton, songInfo);
            }
        });

        holder.titleView.setText(songInfo.getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds an ACTION_EDIT intent whose data is the raw path parsed as a Uri, sends the static
     * PickSongCutter.fromGetContent flag along, and targets EditCutter explicitly by class name.
     */
    private void openEditor(String filepath) {
        Log.i("aaaa",filepath+"fielpath");
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(filepath));
            intent.putExtra("was_get_content_intent", PickSongCutter.fromGetContent);
            intent.setClassName(activity.getPackageName(),
                    EditCutter.class.getName());
            // Request code 1 routes the editor's result back to PickSongCutter's onActivityResult.
            // A failure to start is only logged.
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.e("xxxxx", "Couldn't start editor");
        }
    }
    public class CutterViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView durationView;
        ImageView optionsButton;
        LinearLayout row;
        LinearLayout itemCutter;

        public CutterViewHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.row);
            titleView = itemView.findViewById(R.id.row_title);
            durationView = itemView.findViewById(R.id.row_duration);
            optionsButton = itemView.findViewById(R.id.row_options_button);
            itemCutter = itemView.findViewById(R.id.itemcutter);
        }
    }
    private void showPopupMenu(ImageView optionsButton, final SongInfo songInfo) {
        PopupMenu popupMenu;
        // The three-argument PopupMenu constructor that takes a gravity exists from API 19. Older
        // versions use the default anchor placement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(context, optionsButton, Gravity.BOTTOM);
        } else {
            popupMenu = new PopupMenu(context, optionsButton);
        }
        popupMenu.getMenuInflater().inflate(R.menu.menu_cutters, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_edit) {
                    openEditor(songInfo.getPath());
                } else if (id == R.id.action_set_as_default_noti) {
                    setAsDefault(songInfo, RingtoneManager.TYPE_NOTIFICATION);
                } else if (id == R.id.action_set_as_default_ringtone) {
                    setAsDefault(songInfo, RingtoneManager.TYPE_RINGTONE);
                }
                // Returning true consumes every click, including ids not handled above.
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Only the path and the RingtoneManager type are passed to AppUtils. The log line just prints
     * the song's fields.
     */
    private void setAsDefault(SongInfo songInfo, int type) {
        Log.i("aaaaa", songInfo.getDuration()+"\n"+songInfo.getPath()+"\n"+songInfo.getUriString());
        AppUtils.setAsDefaultSound(context, type, songInfo.getPath());
    }
}
