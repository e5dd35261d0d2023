/*
 * Shows search results as single text rows and highlights the current keyword in whichever title
 * matches the saved app language. setKeyword does not notify the adapter, so a new keyword appears
 * only on rows bound after it is set. Clicks on a row's text go to an optional
 * OnSearchItemClickListener along with the bound position. The result list is held by reference,
 * so the caller changes it and must notify the adapter.
 */
package com.brilalix.com.widget.leftmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.widget.leftmenu.bean.SearchResultBean;
import com.brilalix.com.widget.leftmenu.keyboard.MenuDataManager;

import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Held as given; a null list shows zero rows through getItemCount, but binding reads it
     * directly.
     */
    private List<SearchResultBean> mResults;
    private OnSearchItemClickListener mListener;
    /**
     * Read at bind time through getKeyword.
     */
    private String mKeyword;

    public interface OnSearchItemClickListener {
        void onItemClick(View view, int position);
    }


    public SearchResultAdapter(Context context, List<SearchResultBean> results) {
        this.mContext = context;
        this.mResults = results;
        mInflater = LayoutInflater.from(context);
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setOnItemClickListener(OnSearchItemClickListener listener) {
        this.mListener = listener;
    }

    public void setKeyword(String mKeyword) {
        this.mKeyword = mKeyword;
    }

    @Override
    public int getItemCount() {
        return mResults == null ? 0 : mResults.size();
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;

        public SearchViewHolder(View itemView) {
            super(itemView);
            mTvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        SearchResultBean bean = mResults.get(position);
        SearchViewHolder holder = ((SearchViewHolder) viewHolder);
        // Picks the title by the saved language code: en uses titleEn, zh_CN uses titleZhs and
        // zh_TW uses titleZht. Any other value sets no text, so the TextView keeps whatever it
        // showed before.
        switch (LanguageUtil.getSavedLanguage(mContext)) {
            case "en":
                MenuDataManager.getInstance().highlightText(mContext, getKeyword(),
                        bean.getTitleEn(), holder.mTvName);
                break;
            case "zh_CN":
                MenuDataManager.getInstance().highlightText(mContext, getKeyword(),
                        bean.getTitleZhs(), holder.mTvName);
                break;
            case "zh_TW":
                MenuDataManager.getInstance().highlightText(mContext, getKeyword(),
                        bean.getTitleZht(), holder.mTvName);
                break;
        }
        // A new listener is set on each bind and captures that bind's position, so the reported
        // position is the one at bind time, not the current adapter position.
        holder.mTvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, position);
                }
            }
        });
    }

    /**
     * Reports the clicked view's tag as the position; the tag must be a non-null Integer, or the
     * cast and unboxing fail.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, (int) v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself; the
        // layout must contain a TextView with the id tvName, which SearchViewHolder looks up.
        View view = mInflater.inflate(R.layout.item_search_result,
                parent, false);
        return new SearchViewHolder(view);
    }
}
