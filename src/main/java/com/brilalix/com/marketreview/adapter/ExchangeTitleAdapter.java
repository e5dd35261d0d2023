/*
 * Renders a list of title strings as selectable tabs. The title at selectedPosition is drawn in
 * red with its underline view visible, and the other titles use the main text color with no
 * underline. With one to three titles, each tab's width is set to an equal share of totalWidth;
 * with more, the layout's own width is kept. Binding reads selectedPosition, so a change made
 * through setSelectedPosition appears only after the affected rows are bound again.
 */
package com.brilalix.com.marketreview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;

import java.util.List;

public class ExchangeTitleAdapter extends RecyclerView.Adapter{

    private Context context;
    private List<String> titles;
    private int totalWidth;

    private ExchangeTitleClickListener itemClickListener;
    /**
     * Starts at 0, so the first title is highlighted until a caller changes it.
     */
    private int selectedPosition = 0;

    public ExchangeTitleAdapter(Context context, List<String> titles, int totalWidth) {
        this.context = context;
        this.titles = titles;
        this.totalWidth = totalWidth;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public TitleViewHolder createTitleViewHolder(ViewGroup parent, int viewType) {
        View lineView = LayoutInflater.from(context).inflate(R.layout.item_market_exchange_title, parent,false);
        return new TitleViewHolder(lineView);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void bindTitle(final TitleViewHolder vh, final int position) {

        // Both branches set color and underline, because a recycled holder may still carry the
        // other state.
        if (position == selectedPosition) {
            vh.titleView.setTextColor(context.getResources().getColor(R.color.colorRed));
            vh.lineView.setVisibility(View.VISIBLE);
        } else {
            vh.titleView.setTextColor(context.getResources().getColor(R.color.mainText));
            vh.lineView.setVisibility(View.GONE);
        }

        // With up to three titles, split the available width evenly between them
        if (titles.size()>0&& titles.size()<=3){
            RecyclerView.LayoutParams titleParams = (RecyclerView.LayoutParams) vh.titleLayout .getLayoutParams();
            // Integer division drops the remainder. A totalWidth of 1000 with three titles gives
            // 333 each, leaving one pixel unused.
            titleParams.width = totalWidth /titles.size();
            vh.titleLayout.setLayoutParams(titleParams);
        }

        vh.titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // No null check is made here, so setOnItemClickListener must be called before any
                // tab can be clicked.
                itemClickListener.onItemClick(v,position);
            }
        });

        vh.titleView .setText(titles.get(position));
    }

    @Override
    public int getItemCount() {
        // Unlike the other adapters, this one requires titles to be non-null.
        return titles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TitleViewHolder vh = (TitleViewHolder)holder;
        bindTitle(vh,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTitleViewHolder(parent, viewType);
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {
        /**
         * The underline is cast to TextView, so the tvLine view must be a TextView in the layout.
         */
        public TextView titleView, lineView;
        public RelativeLayout titleLayout;

        public TitleViewHolder(@NonNull View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tvTitle);
            lineView = (TextView) view.findViewById(R.id.tvLine);
            titleLayout = (RelativeLayout) view.findViewById(R.id.rlTitle);
        }
    }

    public void setOnItemClickListener(ExchangeTitleClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ExchangeTitleClickListener {
        public void onItemClick(View view , int position);
    }
}
