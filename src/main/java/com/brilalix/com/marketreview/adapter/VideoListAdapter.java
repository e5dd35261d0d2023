/*
 * Shows video entries in item_market_dynamics rows. One row is labelled playing, and every other
 * row shows a next icon. The playing row is chosen while binding, from each entry's click flag and
 * the stored selectedPosition; binding a flagged entry moves selectedPosition to it and clears its
 * flag. Clicks on any row but the playing one go to an optional listener. selectedUrl is only
 * stored and returned.
 */
package com.brilalix.com.marketreview.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoConfig;
import com.bumptech.glide.Glide;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Holds only the most recently inflated row, because each createVideoViewHolder call
     * overwrites it.
     */
    private View itemView;
    private LayoutInflater inflater;
    private List<MarketReviewHasVideoConfig> items;
    private VideoClickListener itemClickListener;
    /**
     * This stays -1 until a row is bound with its click flag set, so until then no row shows
     * "playing".
     */
    private int selectedPosition = -1;
    /**
     * Binding never reads this field; it only carries a value between setSelectedUrl and
     * getSelectedUrl.
     */
    private String selectedUrl;

    public VideoListAdapter(Context context, List<MarketReviewHasVideoConfig> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public VideoViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
        itemView = inflater.inflate(R.layout.item_market_dynamics, parent, false);
        return new VideoViewHolder(itemView);
    }

    public String getSelectedUrl() {
        return selectedUrl;
    }

    /**
     * The new value takes effect only when rows are bound again, since the labels are set in
     * bindItem.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void bindItem(final VideoViewHolder vh, final int position) {

        final MarketReviewHasVideoConfig hasVideoConfig = items.get(position);

        // The thumbnail is loaded for every entry, with no check for an empty video URL.
        Glide.with(context).load(hasVideoConfig.getListViewThumbnail()).centerCrop().dontAnimate()
                .placeholder(R.mipmap.dynamic_load_fail).error(R.mipmap.dynamic_load_fail).into(vh.thumbnailView);

        if (TextUtils.isEmpty(hasVideoConfig.getSortingDate())) {
            vh.dateView.setText("");
        } else {
            // A non-empty sorting date must have at least ten characters, or substring throws
            // StringIndexOutOfBoundsException.
            vh.dateView.setText(hasVideoConfig.getSortingDate().substring(0, 10).replace("-", "/"));
        }

        // The click flag is consumed here. A later rebind of the same row, e.g. after scrolling,
        // keeps showing "playing" while selectedPosition still points at it and no other row is
        // flagged to take over.
        if(hasVideoConfig.isClick() || (position == selectedPosition && !hasClickedItem())){
            selectedPosition = position;
            vh.playingLabel.setVisibility(View.VISIBLE);
            vh.playingLabel.setText(R.string.playing);
            vh.nextIcon.setVisibility(View.GONE);
            // Clearing the flag here means hasClickedItem turns false again once the flagged row
            // has been bound.
            hasVideoConfig.setClick(false);
        } else {
            vh.playingLabel.setVisibility(View.GONE);
            vh.nextIcon.setVisibility(View.VISIBLE);
        }

        vh.titleView.setText(hasVideoConfig.getTitleText());

        if(items.size()>1&&position != (items.size() - 1)) {
            vh.dividerView.setVisibility(View.VISIBLE);
        } else {
            vh.dividerView.setVisibility(View.GONE);
        }

        vh.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the item that is already playing are ignored
                if (itemClickListener != null && selectedPosition != position) {
                    itemClickListener.onItemClick(v,position);
                }
            }
        });
    }

    /**
     * Scans all entries, so each call costs one pass over the list. Because of short-circuiting in
     * bindItem, it runs only when binding the row at selectedPosition whose own flag is off.
     */
    private boolean hasClickedItem() {
        for (MarketReviewHasVideoConfig item : items) {
            if (item.isClick()) {
                return true;
            }
        }
        return false;
    }

    public void setOnItemClickListener(VideoClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSelectedUrl(String selectedUrl) {
        this.selectedUrl = selectedUrl;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. This also keeps bindItem and hasClickedItem from iterating
        // a null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VideoViewHolder vh = (VideoViewHolder)holder;
        bindItem(vh,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoViewHolder(parent, viewType);
    }

    /**
     * Adds the playing label and the next icon to the same lookups the dynamics rows use.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, dateView, playingLabel;
        LinearLayout container;
        ImageView thumbnailView, nextIcon;
        View dividerView;

        private VideoViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            container = (LinearLayout) view.findViewById(R.id.lltStock);
            thumbnailView = (ImageView) view.findViewById(R.id.ivThumbnail);
            dividerView = view.findViewById(R.id.viewDivider);
            playingLabel = (TextView) view.findViewById(R.id.tvPlaying);
            nextIcon = (ImageView) view.findViewById(R.id.ivNext);
        }
    }

    public interface VideoClickListener {
        void onItemClick(View view, int position);
    }
}
