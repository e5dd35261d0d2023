/*
 * Binds a mixed list of market-review entries into rows of the item_market_dynamics layout. The
 * category given at construction decides how each element is read: in the foreign-exchange daily
 * case elements are read as ForeignExchangeBean, and in every other case as
 * MarketReviewHasVideoConfig. onCreateViewHolder and onBindViewHolder hand off to
 * createItemViewHolder and bindItem. Row clicks go to an optional listener together with the bound
 * position. selectedPosition is only stored and returned, and binding never reads it.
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
import com.brilalix.com.marketreview.bean.CategoryBean;
import com.brilalix.com.marketreview.bean.ForeignExchangeBean;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoConfig;
import com.brilalix.com.marketreview.constant.MarketReviewConstants;
import com.bumptech.glide.Glide;

import java.util.List;

public class DynamicsAdapter extends RecyclerView.Adapter  {

    private Context context;
    /**
     * Holds only the most recently inflated row, because each createItemViewHolder call overwrites
     * it.
     */
    private View itemView;
    private LayoutInflater inflater;
    private List<Object> items;
    private DynamicsClickListener itemClickListener;
    private CategoryBean categoryBean;
    private int selectedPosition = 0;

    public DynamicsAdapter(Context context, List<Object> items,CategoryBean categoryBean) {
        this.context = context;
        this.items = items;
        this.categoryBean = categoryBean;
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * viewType is ignored, so every row uses the same layout and holder type.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        itemView = inflater.inflate(R.layout.item_market_dynamics, parent, false);
        return new ItemViewHolder(itemView);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * An element whose class does not match the branch chosen by categoryBean is skipped. Its
     * recycled holder then keeps whatever title, date and thumbnail it showed before; only the
     * divider and click listener below are refreshed.
     */
    public void bindItem(final ItemViewHolder vh, final int position) {
        MarketReviewHasVideoConfig hasVideoConfig;

        if (categoryBean.isForeignExchange()) {

            if (categoryBean.isDay()) {

                if (items.get(position) instanceof ForeignExchangeBean) {

                    ForeignExchangeBean item = (ForeignExchangeBean) items.get(position);
                    // A non-empty date must have at least ten characters, or substring throws
                    // StringIndexOutOfBoundsException; a value of the form yyyy-MM-dd followed by
                    // anything becomes yyyy/MM/dd.
                    if (TextUtils.isEmpty(item.getDate())) {
                        vh.dateView.setText("");
                    } else {
                        vh.dateView.setText(item.getDate().substring(0, 10).replace("-", "/"));
                    }
                    vh.titleView.setText(item.getTitle());

                    // getType must not be null here. A type matching none of the three constants
                    // leaves the recycled thumbnail unchanged.
                    if (item.getType().equals(MarketReviewConstants.VIDEO)) {
                        // Glide shows dynamic_load_fail while the image loads and again if loading
                        // fails. dontAnimate skips the fade-in.
                        Glide.with(context).load(item.getListViewThumbnail()).centerCrop().dontAnimate()
                                .placeholder(R.mipmap.dynamic_load_fail).error(R.mipmap.dynamic_load_fail).into(vh.thumbnailView);
                    } else if (item.getType().equals(MarketReviewConstants.TEXT) || item.getType().equals(MarketReviewConstants.ARTICLE)) {
                        vh.thumbnailView.setImageResource(R.mipmap.article_place_holder);
                    }
                }
            } else {
                if (items.get(position) instanceof MarketReviewHasVideoConfig) {
                    hasVideoConfig = (MarketReviewHasVideoConfig) items.get(position);
                    // Whether a video URL is present decides the thumbnail: with a URL the list
                    // thumbnail is loaded, and without one the article placeholder is shown.
                    if (TextUtils.isEmpty(hasVideoConfig.getVideoURL())) {
                        vh.thumbnailView.setImageResource(R.mipmap.article_place_holder);
                    } else {
                        Glide.with(context).load(hasVideoConfig.getListViewThumbnail()).centerCrop().dontAnimate()
                                .placeholder(R.mipmap.dynamic_load_fail).error(R.mipmap.dynamic_load_fail).into(vh.thumbnailView);
                    }

                    if (!TextUtils.isEmpty(hasVideoConfig.getSortingDate())) {
                        vh.dateView.setText(hasVideoConfig.getSortingDate().substring(0, 10).replace("-", "/"));
                    } else {
                        vh.dateView.setText("");
                    }
                    vh.titleView.setText(hasVideoConfig.getTitleText());
                }
            }

        } else {
            // Categories that are not foreign exchange bind exactly like the foreign-exchange
            // non-daily branch above.
            if (items.get(position) instanceof MarketReviewHasVideoConfig) {
                hasVideoConfig = (MarketReviewHasVideoConfig) items.get(position);
                if (TextUtils.isEmpty(hasVideoConfig.getVideoURL())) {
                    vh.thumbnailView.setImageResource(R.mipmap.article_place_holder);
                } else {
                    Glide.with(context).load(hasVideoConfig.getListViewThumbnail()).centerCrop().dontAnimate()
                            .placeholder(R.mipmap.dynamic_load_fail).error(R.mipmap.dynamic_load_fail).into(vh.thumbnailView);
                }

                if (!TextUtils.isEmpty(hasVideoConfig.getSortingDate())) {
                    vh.dateView.setText(hasVideoConfig.getSortingDate().substring(0, 10).replace("-", "/"));
                } else {
                    vh.dateView.setText("");
                }
                vh.titleView.setText(hasVideoConfig.getTitleText());
            }
        }

        // Every row except the last gets a divider. With three items, positions 0 and 1 show it
        // and position 2 hides it, and a one-item list shows none.
        if(items.size()>1&&position != (items.size() - 1)) {
            vh.dividerView.setVisibility(View.VISIBLE);
        } else {
            vh.dividerView.setVisibility(View.GONE);
        }

        // A new listener is attached on each bind and captures the position at bind time.
        // itemClickListener is read when the click happens, so a listener set after binding still
        // receives clicks.
        vh.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so bindItem is never reached with it.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever produces ItemViewHolder, so this cast holds.
        final ItemViewHolder vh = (ItemViewHolder)holder;
        bindItem(vh,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Looks up the row's subviews once so that rebinding a recycled row needs no further
     * findViewById calls.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, dateView;
        LinearLayout container;
        ImageView thumbnailView;
        View dividerView;

        private ItemViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            container = (LinearLayout) view.findViewById(R.id.lltStock);
            thumbnailView = (ImageView) view.findViewById(R.id.ivThumbnail);
            dividerView = view.findViewById(R.id.viewDivider);
        }
    }

    public void setOnItemClickListener(DynamicsClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface DynamicsClickListener {
        void onItemClick(View view, int position);
    }
}
