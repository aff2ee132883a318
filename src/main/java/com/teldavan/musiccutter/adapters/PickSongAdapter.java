/*
 * Multi-select song list for PickSongJoinner, capped at maxCount checked items. The selected state
 * of each row's checkbox ImageView serves as the check mark and is mirrored into
 * SongInfo.selected, so a recycled holder shows the right state. selectedCount tracks how many are
 * checked, and each change is reported to the listener from BaseListAdapter. Rows with a "00:00"
 * duration are collapsed to zero size.
 */
package com.teldavan.musiccutter.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldavan.musiccutter.R;
import com.teldavan.musiccutter.activitys.PickSongJoinner;
import com.teldavan.musiccutter.model.SongInfo;
import com.teldavan.musiccutter.utilss.AppUtils;

import java.util.ArrayList;

public class PickSongAdapter extends BaseListAdapter<SongInfo, PickSongAdapter.PickSongViewHolder> {

    private Context appContext;
    private PickSongJoinner activity;
    /**
     * With 0, isMaxReached is true from the start and no row can be checked.
     */
    private int maxCount;
    // property to keep track of selected items
    private int selectedCount = 0;

    /**
     * Starts with a new empty list, so rows appear only after setItems is called.
     */
    public PickSongAdapter(PickSongJoinner activity, Context context, int maxCount) {
        this(context, new ArrayList<SongInfo>(), maxCount);
        this.appContext = context;
        this.activity = activity;
    }

    /**
     * Helper method to check whether max number of items selected
     *
     * @return true when the selection limit is reached
     */
    private boolean isMaxReached() {
        // For example, with maxCount 2 and two rows checked, 2 >= 2, so a third unchecked row is
        // refused.
        return (selectedCount >= maxCount);
    }

    public PickSongAdapter(Context context, ArrayList<SongInfo> items, int maxCount) {
        super(context, items);
        this.maxCount = maxCount;
    }
    @Override
    public PickSongViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_audio_pick, parent, false);
        return new PickSongViewHolder(view);
    }
    /**
     * The else branches restore visibility, layout params and the check state because holders are
     * recycled.
     */
    @Override
    public void onBindViewHolder(final PickSongViewHolder holder, int position) {
        final SongInfo songInfo = items.get(position);
        songInfo.setStart(position);
        android.util.Log.i("nnnn", position+" position");
        String duration = AppUtils.formatDuration(songInfo.getDurationMs());
        if (duration.equals("00:00")){
            holder.row.setVisibility(View.GONE);
            holder.row.setLayoutParams(new RecyclerView.LayoutParams(0,0));
        }else {
            holder.row.setVisibility(View.VISIBLE);
            holder.row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        holder.titleView.setText(songInfo.getTitle());
        holder.durationView.setText(duration);

        // The check state is restored from the model, because the view state of a recycled holder
        // belongs to another row.
        if (songInfo.selected) {
            holder.checkBox.setSelected(true);
        } else {
            holder.checkBox.setSelected(false);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking is always allowed. Checking is allowed only below the cap.
                if (view.isSelected() || !isMaxReached()) {

                    if (view.isSelected()) {
                        holder.checkBox.setSelected(false);
                        selectedCount -= 1;
                    } else {
                        holder.checkBox.setSelected(true);
                        selectedCount += 1;
                    }
                    // getAdapterPosition gives the row's current position rather than the one
                    // captured at bind time, so the write-back and the callback reach the right
                    // item.
                    items.get(holder.getAdapterPosition()).setSelected(holder.checkBox.isSelected());

                    // The listener is optional and is set through setListener.
                    if (listener != null) {
                        listener.onItemChecked(holder.checkBox.isSelected(), items.get(holder.getAdapterPosition()));
                    }
                } else {
                    // max reached, and current checkbox is not checked, so return
                    Toast.makeText(context,"max",Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }


    class PickSongViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView durationView;
        private ImageView checkBox;
        LinearLayout row;


        public PickSongViewHolder(View itemView) {
            super(itemView);
            row= itemView.findViewById(R.id.row);
            titleView = itemView.findViewById(R.id.tv_audio_title);
            durationView = itemView.findViewById(R.id.tv_duration);
            checkBox = itemView.findViewById(R.id.cbx);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
