/*
 * Shows the songs chosen for joining, each with a title, a duration and a close button that asks
 * Joinner to remove the song at that row's position.
 */
package com.teldavan.musiccutter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.activitys.Joinner;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.util.ArrayList;

public class SelectVideoAdapter extends RecyclerView.Adapter<SelectVideoAdapter.SelectVideoViewHolder> {
    Context context;
    ArrayList<SongInfo> items;


    public SelectVideoAdapter(Context context, ArrayList<SongInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public SelectVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.selectvideo_adapter_view, parent, false);
        return new SelectVideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectVideoViewHolder holder, final int position) {
        final SongInfo songInfo = items.get(position);
        android.util.Log.i("quanaaa", songInfo.getDurationMs()+"ddurrr");
        android.util.Log.i("quan", songInfo.getPath());
        String duration;
        // Only paths ending in ".mp3" or ".MP3" are measured by reading the file through AppUtils.
        // Every other path shows "00:00".
        if (songInfo.getPath().endsWith(".mp3") || songInfo.getPath().endsWith(".MP3")){
             // Reads the file on each bind, so the value can change if the file changes.
             duration = AppUtils.formatDuration(AppUtils.getDurationFromFile(songInfo.getPath()) + "");
        }else {
            duration = "00:00";
        }

        holder.durationView.setText(duration);
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured when this row was bound and passes it to the static
                // Joinner.removeSongAt.
                Joinner.removeSongAt(position);
            }
        });
        holder.nameView.setText(songInfo.getTitle() + "");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class SelectVideoViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView durationView;
        ImageView closeButton;

        public SelectVideoViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            durationView = itemView.findViewById(R.id.tv_duration);
            closeButton = itemView.findViewById(R.id.close);
        }
    }


}
