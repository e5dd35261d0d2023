/*
 * Shows a three-level menu as one flat RecyclerView list held in mData. A row is shown as a child
 * of the row above it only because of where it sits in that list. Expanding a parent inserts its
 * getResults() right after it through addAllAt. Collapsing removes those rows through the
 * overridden addAll, which removes rather than adds. Selection and expansion live in the check and
 * expand flags of the PreMainMenuConfig objects themselves, and the bind methods read those flags
 * to style each row. Leaf clicks go out through itemClickListener, every insertion is reported
 * through insertListener, and computeScrollTarget turns an insertion into a scroll position and
 * offset using the attached RecyclerView.
 */
package com.brilalix.com.widget.leftmenu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.bean.PreMainMenuConfig;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.leftmenu.support.MultiItemTypeSupport;
import com.brilalix.com.widget.leftmenu.keyboard.MenuDataManager;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeftMenuItemAdapter extends MultiItemTypeAdapter<PreMainMenuConfig> {

    /**
     * Snapshot of the list given to the constructor; later changes to mData do not touch it, and
     * only indexInOriginal reads it.
     */
    private List<PreMainMenuConfig> originalItems = new ArrayList<>();
    private Context context;
    /**
     * Set by addAll to one past the index of the expanded row with the longest path, and used as
     * the start of the removal notification and by the collapse clicks; it stays -1 until the
     * first removal.
     */
    private int expandedPosition = -1;

    /**
     * Id of the last parent toggled by a click or of the item passed to selectConfig.
     */
    private String selectedId;

    /**
     * View type codes returned by getItemViewType in the constructor and turned back into layouts
     * by getItemLayoutId.
     */
    private final static int VIEW_TYPE_FIRST_LEVEL = 0;
    private final static int VIEW_TYPE_SECOND_LEVEL = 1;
    private final static int VIEW_TYPE_THIRD_LEVEL = 2;

    private final static String TAG = "LeftMenuItemAdapter";
    /**
     * Row height in pixels for computeScrollTarget; zero or less makes it fall back to 120.
     */
    private int itemHeight;

    /**
     * Captured in onAttachedToRecyclerView; computeScrollTarget reads its layout manager, so it
     * must not be called before the adapter is attached.
     */
    private RecyclerView recyclerView;

    /**
     * Null is allowed: every call site checks for null before calling it.
     */
    public OnItemClickListener itemClickListener;
    /**
     * addAllAt and selectConfig call this without a null check, so it has to be set before any row
     * is expanded or selected.
     */
    public OnItemsInsertedListener insertListener;

    /**
     * Called for clicks on rows with no results at any level and for every third-level click, with
     * the position captured when the row was last bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int pos, PreMainMenuConfig dataStructure);
    }

    /**
     * Gets the insert index and the count of inserted rows; selectConfig also sends the top row's
     * own index with a count of 1.
     */
    public interface OnItemsInsertedListener {
        void onItemsInserted(int startIndex, int size);
    }

    public void setInsertListener(OnItemsInsertedListener insertListener) {
        this.insertListener = insertListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void onItemCollapsed(PreMainMenuConfig dataStructure) {

    }

    public void onItemExpanded(PreMainMenuConfig dataStructure)
    {

    }


    @Override
    public void convert(CommonViewHolder holder, PreMainMenuConfig item, int pos)
    {
        // The layout id was chosen from the view type by the support object in the constructor, so
        // each row is bound by the method that matches its inflated layout.
        switch (holder.getLayoutId()) {
            case R.layout.item_first_level:
                bindFirstLevel(holder, item, pos);
                break;
            case R.layout.item_second_level:
                bindSecondLevel(holder, item, pos);
                break;
            case R.layout.item_thrid_level:
                bindThirdLevel(holder, item, pos);
                break;
        }

    }

    /**
     * 绑定第一层数据
     */
    private void bindFirstLevel (final CommonViewHolder holder, final PreMainMenuConfig item, final int pos) {
        // The views are captured as final locals so the click listener below can restyle this row
        // directly.
        final TextView title = (TextView) holder.getView(R.id.tvTitle);
        final ConstraintLayout rootLayout = (ConstraintLayout) holder.getView(R.id.rlItemOne);
        final ImageView ivSelect = (ImageView) holder.getView(R.id.ivSelect);
        final ImageView ivNextLevel = (ImageView) holder.getView(R.id.ivNextLevel);
        final TextView tvNew = (TextView) holder.getView(R.id.tvNew);
        final View viewRedDot = holder.getView(R.id.viewRedDot);
        final View viewInner = holder.getView(R.id.viewInner);

        title.setText(item.getTitle());
        // Parent rows show an arrow and mark unseen content with a red dot; leaf rows in the else
        // branch use the New label instead.
        if (item.getResults()!= null && item.getResults().size() > 0)
        {
            ivNextLevel.setVisibility(View.VISIBLE);
            // The marker shows only when getIsNew() is exactly "1" and MenuDataManager.hasRedPoint
            // returns false for this item; a null flag counts as not new.
            if ("1".equals(item.getIsNew()) && !MenuDataManager.getInstance().hasRedPoint(item))
            {
                viewRedDot.setVisibility(View.VISIBLE);
            }
            else
            {
                viewRedDot.setVisibility(View.GONE);
            }

            tvNew.setVisibility(View.GONE);
            // A checked parent is drawn open: highlight colour, white background, putup arrow, and
            // no inner divider.
            if (item.isCheck())
            {
                title.setTextColor(context.getResources().getColor(R.color.colorButtonBg));
                ivSelect.setVisibility(View.VISIBLE);
                ivNextLevel.setImageResource(R.mipmap.leftmenu_function_putup);
                rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                viewInner.setVisibility(View.GONE);
            }
            else
            {
                ivSelect.setVisibility(View.GONE);
                ivNextLevel.setImageResource(R.mipmap.leftmenu_function_putdown);
                title.setTextColor(context.getResources().getColor(R.color.mainText));
                rootLayout.setBackgroundColor(context.getResources().getColor(R.color.bgColor));
                // Unchecked rows show the divider only when isShowBottomLine() is true.
                if (!item.isShowBottomLine())
                {
                    viewInner.setVisibility(View.GONE);
                }
                else
                {
                    viewInner.setVisibility(View.VISIBLE);
                }
            }

        }
        else
        {
            if ("1".equals(item.getIsNew()) && !MenuDataManager.getInstance().hasRedPoint(item))
            {
                viewRedDot.setVisibility(View.GONE);
                tvNew.setVisibility(View.VISIBLE);
            }
            else
            {
                viewRedDot.setVisibility(View.GONE);
                tvNew.setVisibility(View.GONE);
            }

            ivNextLevel.setVisibility(View.GONE);
            if (item.isCheck())
            {
                title.setTextColor(context.getResources().getColor(R.color.colorButtonBg));
                ivSelect.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                if (!item.isShowBottomLine())
                {
                    viewInner.setVisibility(View.GONE);
                }
                else
                {
                    viewInner.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                ivSelect.setVisibility(View.GONE);
                title.setTextColor(context.getResources().getColor(R.color.mainText));
                rootLayout.setBackgroundColor(context.getResources().getColor(R.color.bgColor));
                if (!item.isShowBottomLine())
                {
                    viewInner.setVisibility(View.GONE);
                }
                else
                {
                    viewInner.setVisibility(View.VISIBLE);
                }
            }
        }

        // The row is restyled as selected at once, before the list changes; the branches below
        // then expand, collapse, or select a leaf.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title.setTextColor(context.getResources().getColor(R.color.colorButtonBg));
                ivSelect.setVisibility(View.VISIBLE);
                ivNextLevel.setImageResource(R.mipmap.leftmenu_function_putup);
                rootLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                viewInner.setVisibility(View.GONE);
                // A visible marker is dismissed both in MenuDataManager and in this row's views.
                if (tvNew.getVisibility() == View.VISIBLE || viewRedDot.getVisibility() == View.VISIBLE)
                {
                    MenuDataManager.getInstance().hideRedPoint(item);
                    tvNew.setVisibility(View.GONE);
                    viewRedDot.setVisibility(View.GONE);
                }

                // Expand branch. positionOf first removes every non-top row and unchecks
                // everything, so the index it returns is in the collapsed list. For example, with
                // rows [A, B, b1, b2, C], a click on C removes b1 and b2 and returns 2, so C's
                // children are inserted at 3.
                if (item.getResults() != null && item.getResults().size() != 0
                        && !item.isExpand()) {

                    selectedId = item.getId();
                    //在当前一级菜单之后插入其子菜单
                    int positionOf = positionOf(item);

                    int position = positionOf + 1;
                    addAllAt(position, expandChildren(item));
                    // This refreshes the row at position, which is the first inserted child, not
                    // the clicked row.
                    notifyItemChanged(position);
                    item.setCheck(true);
                    item.setExpand(true);

                }
                else if (item.getResults() != null && item.getResults().size() != 0
                        && item.isExpand()) {

                    //先收起已展开的二级菜单下的三级菜单
                    for (PreMainMenuConfig secondLevel : item.getResults())
                    {
                        // Grandchildren of an expanded second-level child are removed first, while
                        // that child's expanded row still marks their place for addAll's position
                        // search.
                        if (secondLevel.isExpand())
                        {
                            addAll(secondLevel.getResults());
                        }
                    }

                    selectedId = item.getId();
                    // The overridden addAll removes the children from mData.
                    addAll(item.getResults());
                    notifyItemChanged(expandedPosition);
                    item.setExpand(false);
                    item.setCheck(false);

                }
                else if ((item.getResults() == null || item.getResults().size() == 0))

                {
                    // A top-level leaf clears every flag and removes all sub rows, then becomes
                    // the only checked item before the full refresh and the click report.
                    collapseAll();
                    item.setCheck(true);
                    notifyDataSetChanged();
                    if (itemClickListener != null)
                    {
                        itemClickListener.onItemClick(pos, item);
                    }
                }

            }
        });

    }

    //返回已展开项中路径最长的一项在列表中的位置，用于折叠操作
    private int findLongestExpandedIndex(List<PreMainMenuConfig> items)
    {
        // Returns the index in items of the expanded row with the longest getPath(), or 0 if items
        // is empty or nothing is expanded. For example, if expanded rows have paths "a/" at 1 and
        // "a/b/" at 3, it returns 3.
        List<PreMainMenuConfig> expandedList = new ArrayList<>();
        if (items.size() == 0)
        {
            return 0;
        }

        for (int i=0; i < items.size(); i++)
        {
            if (items.get(i).isExpand())
            {
                expandedList.add(items.get(i));
            }
        }

        if (expandedList.size() == 0)
        {
            return 0;
        }

        int result = 0;
        int index = 0;
        // The comparison is strict, so among equal path lengths the first expanded row wins.
        if (expandedList.size() > 1)
        {
            for (int i=0; i<expandedList.size(); i++)
            {
                if (expandedList.get(i).getPath().length()
                        > expandedList.get(index).getPath().length())
                {
                    index = i;
                }
            }
        }
        // This scan has no break, so if several rows are equal to the chosen row, the last one's
        // index is returned.
        for (int i=0; i<items.size(); i++)
        {
            if (expandedList.get(index).equals(items.get(i)))
            {
                result = i;
            }
        }


        return result;
    }

    /**
     * Resets every top row and its whole tree to unchecked and unexpanded (third-level rows only
     * lose their check), and gathers the non-top rows displayed in mData.
     */
    private void collapseAll() {

        List<PreMainMenuConfig> tmpList = new ArrayList<>();
        tmpList.clear();

        // Rows are only collected here; removal happens after the loop, so mData is not changed
        // while it is being iterated.
        for (PreMainMenuConfig preMainMenuConfig : mData) {
            if (preMainMenuConfig.getLevel() != 0)
            {
                tmpList.add(preMainMenuConfig);
                continue;
            }
            preMainMenuConfig.setCheck(false);
            preMainMenuConfig.setExpand(false);
            //二级菜单全折叠
            if (preMainMenuConfig.getResults() != null
                    && preMainMenuConfig.getResults().size() > 0)
            {
                for (PreMainMenuConfig secondLevelItem : preMainMenuConfig.getResults())
                {
                    secondLevelItem.setCheck(false);
                    secondLevelItem.setExpand(false);
                    //三级菜单去除选择
                    if (secondLevelItem.getResults() != null
                            && secondLevelItem.getResults().size() > 0)
                    {
                        for (PreMainMenuConfig thirdLevelItem : secondLevelItem.getResults())
                        {
                            thirdLevelItem.setCheck(false);
                        }
                    }

                }

            }
        }
        // One addAll call removes all collected rows, and its removal notice starts at the
        // position computed before the removal.
        if (tmpList.size() > 0)
        {
            addAll(tmpList);
        }
    }

    /**
     * Same layout logic as the first level but with colorRed and secondaryText colours; the inner
     * divider is always hidden and leaves may show an icon.
     */
    private void bindSecondLevel(CommonViewHolder holder, final PreMainMenuConfig item, final int pos)
    {

        final TextView title = (TextView) holder.getView(R.id.tvTitle);
        final ImageView ivFunction = (ImageView) holder.getView(R.id.ivFunction);
        final TextView tvNew = (TextView) holder.getView(R.id.tvNew);
        final RelativeLayout rlFunction = (RelativeLayout) holder.getView(R.id.rlFunction);
        final View viewInner = holder.getView(R.id.viewInner);
        final ImageView ivNextLevel = (ImageView) holder.getView(R.id.ivNextLevel);
        final View viewRedDot = holder.getView(R.id.viewRedDot);

        title.setText(item.getTitle());

        viewInner.setVisibility(View.GONE);
        // Parent rows show the arrow and the red dot, hide the icon area, and pick putup or
        // putdown from the check flag.
        if (item.getResults()!= null && item.getResults().size() > 0)
        {
            ivNextLevel.setVisibility(View.VISIBLE);
            if ("1".equals(item.getIsNew()) && !MenuDataManager.getInstance().hasRedPoint(item))
            {
                viewRedDot.setVisibility(View.VISIBLE);
            }
            else
            {
                viewRedDot.setVisibility(View.GONE);
            }
            tvNew.setVisibility(View.GONE);
            // This starting value is always overwritten by one of the two branches below.
            int resId = R.mipmap.leftmenu_function_putup;
            if (item.isCheck())
            {
                title.setTextColor(context.getResources().getColor(R.color.colorRed));
                resId = R.mipmap.leftmenu_function_putup;
            }else
            {
                title.setTextColor(context.getResources().getColor(R.color.secondaryText));
                resId = R.mipmap.leftmenu_function_putdown;
            }
            ivNextLevel.setImageResource(resId);
            rlFunction.setVisibility(View.GONE);
        }
        else
        {
            if ("1".equals(item.getIsNew()) && !MenuDataManager.getInstance().hasRedPoint(item))
            {
                viewRedDot.setVisibility(View.GONE);
                tvNew.setVisibility(View.VISIBLE);
            }
            else
            {
                viewRedDot.setVisibility(View.GONE);
                tvNew.setVisibility(View.GONE);
            }

            ivNextLevel.setVisibility(View.GONE);
            if (item.isCheck())
            {
                title.setTextColor(context.getResources().getColor(R.color.colorRed));
            }
            else
            {
                title.setTextColor(context.getResources().getColor(R.color.secondaryText));
            }

            // The icon area shows only for a non-empty icon URL; with Glide, a failed or pending
            // load shows leftmenu_loading_fail.
            if (!TextUtils.isEmpty(item.getIcon()))
            {
                rlFunction.setVisibility(View.VISIBLE);
                // Loading through the application context ties the request to the application's
                // lifecycle rather than to the screen.
                Glide.with(context.getApplicationContext()).load(item.getIcon())
                        .placeholder(R.mipmap.leftmenu_loading_fail)
                        .error(R.mipmap.leftmenu_loading_fail)
                        .into(ivFunction);
            }
            else
            {
                rlFunction.setVisibility(View.GONE);
            }
        }

        // Second-level clicks follow the first-level pattern, but positionOf for level 1 removes
        // only level-2 rows and checks the rows whose path is a prefix of this item's path.
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewInner.setVisibility(View.GONE);
                if (tvNew.getVisibility() == View.VISIBLE || viewRedDot.getVisibility() == View.VISIBLE)
                {
                    MenuDataManager.getInstance().hideRedPoint(item);
                    tvNew.setVisibility(View.GONE);
                    viewRedDot.setVisibility(View.GONE);
                }

                if (item.getResults() != null && item.getResults().size() != 0
                        && !item.isExpand()) {
                    selectedId = item.getId();
                    // The children go right after this row in the list as it stands once the
                    // third-level rows have been removed.
                    addAllAt(positionOf(item) + 1, expandChildren(item));

                    item.setExpand(true);
                    item.setCheck(true);
                }
                else if ((item.getResults() != null && item.getResults().size() != 0
                        && item.isExpand()))
                {
                    // Expanded grandchildren are removed before this row's own children, in the
                    // same order as the first-level collapse.
                    for (PreMainMenuConfig thirdLevelItem : item.getResults())
                    {
                        if (thirdLevelItem.isExpand())
                        {
                            addAll(thirdLevelItem.getResults());
                        }
                    }

                    selectedId = item.getId();
                    addAll(item.getResults());
                    notifyItemChanged(expandedPosition);
                    item.setExpand(false);
                    item.setCheck(false);

                }
                else if (item.getResults() != null && item.getResults().size() != 0)
                {
                    return;
                }
                else
                {
                    // A second-level leaf marks itself checked and reports the click without
                    // refreshing any other row here.
                    item.setCheck(true);
                    if (itemClickListener != null)
                    {
                        itemClickListener.onItemClick(pos, item);
                    }
                }

            }
        });
    }

    /**
     * Third-level rows have no children; they show the New label, a coloured selection swatch, and
     * an optional icon.
     */
    private void bindThirdLevel(CommonViewHolder holder, final PreMainMenuConfig item, final int pos)
    {

        final TextView title = (TextView) holder.getView(R.id.tvTitle);
        final TextView tvNew = (TextView) holder.getView(R.id.tvNew);
        final ImageView ivFunction = (ImageView) holder.getView(R.id.ivFunction);
        final RelativeLayout rlFunction = (RelativeLayout) holder.getView(R.id.rlFunction);
        final ImageView ivSelect = (ImageView) holder.getView(R.id.ivSelect);

        title.setText(item.getTitle());
        // Shows the New label under the same getIsNew and hasRedPoint rule as the other levels.
        if ("1".equals(item.getIsNew()) && !MenuDataManager.getInstance().hasRedPoint(item))
        {
            tvNew.setVisibility(View.VISIBLE);
        }else {
            tvNew.setVisibility(View.GONE);
        }
        if (item.isCheck())
        {
            title.setTextColor(context.getResources().getColor(R.color.colorRed));
            // A colour resource serves as the image, so ivSelect shows a solid red or
            // background-coloured swatch.
            ivSelect.setImageResource(R.color.colorRed);
        }else
        {
            title.setTextColor(context.getResources().getColor(R.color.mainText));
            ivSelect.setImageResource(R.color.bgColor);
        }

        if (TextUtils.isEmpty(item.getIcon()))
        {
            rlFunction.setVisibility(View.GONE);
        }else
        {
            rlFunction.setVisibility(View.VISIBLE);
            Glide.with(context.getApplicationContext()).load(item.getIcon())
                    .placeholder(R.mipmap.leftmenu_loading_fail)
                    .error(R.mipmap.leftmenu_loading_fail)
                    .into(ivFunction);
        }

        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is checked and the whole list redrawn before the click is reported; the
                // New label is dismissed afterwards, and only if it was visible when clicked.
                item.setCheck(true);
                notifyDataSetChanged();
                if (itemClickListener != null)
                {
                    itemClickListener.onItemClick(pos, item);
                }
                //点击后隐藏new
                if (tvNew.getVisibility() == View.VISIBLE)
                {
                    MenuDataManager.getInstance().hideRedPoint(item);
                    tvNew.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns item.getResults() itself, not a copy, after clearing the check and expand flags on
     * each child. The results list must be non-null, as every caller checks first.
     */
    private List<PreMainMenuConfig> expandChildren(PreMainMenuConfig item) {

        List<PreMainMenuConfig> items ;
        items = item.getResults();
        for (PreMainMenuConfig preMainMenuConfig : items) {
            preMainMenuConfig.setCheck(false);
            preMainMenuConfig.setExpand(false);
        }

        // Every displayed row then has its expand flag set to match its check flag, so only
        // checked rows count as expanded for findLongestExpandedIndex.
        for (PreMainMenuConfig preMainMenuConfig : mData) {
            if (!preMainMenuConfig.isCheck())
            {
                preMainMenuConfig.setExpand(false);
            }
            else
            {
                preMainMenuConfig.setExpand(true);
            }
        }
        return items;
    }

    /**
     * Compares ids with equals, so an item with a null id throws; it returns -1 when no snapshot
     * entry matches.
     */
    private int indexInOriginal(PreMainMenuConfig item) {
        for (int i = 0; i < originalItems.size(); i++) {
            if (item.getId().equals(originalItems.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The support object maps getType() strings to view types and view types to layouts.
     */
    public LeftMenuItemAdapter(Context context, List<PreMainMenuConfig> items) {
        super(context, items, new MultiItemTypeSupport<PreMainMenuConfig>() {
            @Override
            public int getItemLayoutId(int viewType) {
                switch (viewType) {
                    case VIEW_TYPE_FIRST_LEVEL:
                        return R.layout.item_first_level;
                    case VIEW_TYPE_SECOND_LEVEL:
                        return R.layout.item_second_level;
                    case VIEW_TYPE_THIRD_LEVEL:
                        return R.layout.item_thrid_level;
                }
                return 0;
            }

            @Override
            public int getItemViewType(int position, PreMainMenuConfig preMainMenuConfig) {

                // Type strings must match exactly, including "type_thrid_level"; a null type
                // throws in the switch.
                switch (preMainMenuConfig.getType()) {
                    case "type_first_level":
                        return VIEW_TYPE_FIRST_LEVEL;
                    case "type_second_level":
                        return VIEW_TYPE_SECOND_LEVEL;
                    case "type_thrid_level":
                        return VIEW_TYPE_THIRD_LEVEL;
                }
                // Unknown types fall back to the first-level view type.
                return 0;
            }
        });
        // context is stored after super returns because the bind methods use it for colours and
        // Glide.
        this.context = context;
        originalItems.clear();
        originalItems.addAll(items);
    }

    /**
     * 2级和3级菜单的addAllAt
     */
    @Override
    public void addAllAt(final int position, List<PreMainMenuConfig> items) {
        // Inserts the rows, reports the inserted range, and then marks the whole list changed.
        // That rebinding refreshes the pos values captured by click listeners, which shift after
        // an insert.
        mData.addAll(position, items);
        notifyItemRangeInserted(position, items.size());
        notifyItemRangeChanged(0, mData.size());
        // Called without a null check, after the adapter has been notified.
        insertListener.onItemsInserted(position,items.size());

    }

    @Override
    public void add(PreMainMenuConfig item) {
        // Appends one row and notifies only that row.
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
    }

    @Override
    public void remove(PreMainMenuConfig item) {
        // indexOf uses equals, so only the first equal row is removed; an absent item is ignored.
        int index = mData.indexOf(item);
        if (index >= 0) {
            mData.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public void removeAt(int position) {

    }

    @Override
    public void addAll(List<PreMainMenuConfig> items)
    {
        // Despite its name this removes rows. Null or empty lists do nothing, and the position is
        // computed before removal while the expanded rows are still present.
        if (items != null && items.size() > 0)
        {

            //二级和三级菜单的折叠
            expandedPosition = findLongestExpandedIndex(mData) + 1;
            // removeAll drops every row in mData equal to any given item, duplicates included.
            mData.removeAll(items);
            // The notification assumes the removed rows were contiguous from expandedPosition. For
            // example, with rows [A expanded, a1, a2, B], removing [a1, a2] reports removal at 1
            // for 2 rows.
            notifyItemRangeRemoved(expandedPosition, items.size());
            // A full change notice follows, so rows rebind with their new positions.
            notifyItemRangeChanged(0, mData.size());

        }
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    /**
     * 计算出目标位置以及滚动偏移量
     */
    public Map<String,Integer> computeScrollTarget(int position, int size) {
        Map<String,Integer> map = new HashMap<>();
        int offset;
        //全部可见的条目数
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Both calls return RecyclerView.NO_POSITION when no row is fully visible; both are then
        // -1, the visible height is 0, and the offset ends up 0.
        int firstCompletePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastCompletePosition = layoutManager.findLastCompletelyVisibleItemPosition();

        float itemHeight = 0;
        //未设置条目高度时使用默认值
        if (getItemHeight() > 0)
        {
            itemHeight = getItemHeight();
        }
        else
        {
            // Fallback height in pixels used when setItemHeight was never called with a positive
            // value.
            itemHeight = 120;
        }
        //可见展示项的总高度
        int screenHeight = (int) (itemHeight * (lastCompletePosition - firstCompletePosition));

        // Height the newly inserted rows will take.
        float expandHeight = itemHeight * size;

        // Counts both ends, so it is one more than the gap used for screenHeight.
        int visiblieItemSize = lastCompletePosition - firstCompletePosition + 1;
        Logger.debug(TAG, "visiblieItemSize:" + visiblieItemSize);

        //定位到上一项
        if (position > 0)
        {
            // The scroll target is the row before the insert index, which is the parent; position
            // 0 is kept.
            position -= 1;
        }
        Logger.debug(TAG, "position:" + position + "  size:" + size);
        Logger.debug(TAG, "firstVisiblePos:" + firstCompletePosition + "  lastVisiblePos:" + lastCompletePosition);

        // Example with height 120, fully visible rows 2 to 9 and size 3: screenHeight 840,
        // expandHeight 360, so delta is (8 - 3) / 2 = 2 and offset is 240. With size 7, 840 >= 840
        // gives offset 0.
        if(expandHeight >= screenHeight)
        {
            Logger.debug(TAG, "expandHeight >= screenHeight");
            map.put("position", position);
            offset = 0;
        }
        else
        {
            // Integer division halves the leftover row count toward zero, and a negative leftover
            // gives a negative offset.
            int delta = visiblieItemSize - size;
            delta /= 2;

            map.put("position", position);
            offset = (int) (itemHeight * delta);
        }
        // The map always holds both keys, "position" and "offset".
        map.put("offset", offset);
        return map;
    }

    /**
     * 设置指定项目
     */
    public void selectConfig(PreMainMenuConfig preMainMenuConfig)
    {
        // Null items and items with an empty path are ignored, leaving the list untouched.
        if (preMainMenuConfig == null)
        {
            return;
        }
        String name = preMainMenuConfig.getPath();
        if (TextUtils.isEmpty(name))
        {
            return;
        }

        // Every sub row is removed and all flags cleared first, so the matching rows below are
        // found in a list that holds only top rows.
        collapseAll();

        // A top-level target is only checked and expanded; its children are not inserted, and the
        // listener gets its own index with count 1.
        if (preMainMenuConfig.getLevel() == 0)
        {
            for(int i=0; i < mData.size(); i++)
            {
                PreMainMenuConfig item = mData.get(i);
                if (preMainMenuConfig.getId().equals(item.getId()))
                {
                    item.setCheck(true);
                    item.setExpand(true);
                    insertListener.onItemsInserted(i, 1);
                    notifyDataSetChanged();
                }
            }
        }
        else if (preMainMenuConfig.getLevel() == 1)
        {
            List<PreMainMenuConfig> subList;
            int insertPos;
            for(int i=0; i < mData.size(); i++)
            {
                PreMainMenuConfig item = mData.get(i);
                // A top row matches when the target path starts with its path plus "/" and is
                // longer than that. For example, top path "A" matches target "A/B" but not "A/".
                if (!TextUtils.isEmpty(item.getPath()) && (name.startsWith(
                        item.getPath() + "/")) && !name.equals(item.getPath() + "/"))
                {
                    item.setCheck(true);
                    item.setExpand(true);
                    if (item.getResults() != null && item.getResults().size() > 0)
                    {
                        // The children list itself is inserted after the matching row, with the
                        // target child checked by id; the break stops at the first matching row
                        // that has children.
                        subList = item.getResults();
                        insertPos = i + 1;
                        //选中目标子项
                        for(int j=0; j<item.getResults().size(); j++)
                        {
                            PreMainMenuConfig thirdConfig = item.getResults().get(j);
                            if (thirdConfig.getId().equals(preMainMenuConfig.getId()))
                            {
                                thirdConfig.setCheck(true);
                                break;
                            }
                        }
                        //插入二级菜单列表
                        addAllAt(insertPos, subList);
                        break;
                    }

                }
            }
        }
        else if (preMainMenuConfig.getLevel() == 2)
        {
            List<PreMainMenuConfig> subList = new ArrayList<>();
            int insertPos;
            subList.clear();
            for(int i=0; i < mData.size(); i++)
            {
                PreMainMenuConfig item = mData.get(i);
                if (!TextUtils.isEmpty(item.getPath()) && (name.startsWith(
                        item.getPath() + "/")) && !name.equals(item.getPath() + "/"))
                {
                    item.setCheck(true);
                    item.setExpand(true);
                    if (item.getResults() != null && item .getResults().size() > 0)
                    {
                        // Level-2 targets build one list: the top row's children with the matching
                        // second-level row's children spliced in right after it.
                        subList.addAll(item.getResults());

                        for(int j = 0; j < item.getResults().size(); j ++)
                        {
                            PreMainMenuConfig secondLevelConfig = item.getResults().get(j);
                            if (!TextUtils.isEmpty(secondLevelConfig.getPath()) && (name.startsWith(
                                    secondLevelConfig.getPath() + "/")) && !name.equals(secondLevelConfig.getPath() + "/"))
                            {
                                secondLevelConfig.setCheck(true);
                                secondLevelConfig.setExpand(true);
                                if (secondLevelConfig.getResults() != null && secondLevelConfig.getResults().size() > 0)
                                {
                                    // For example, with children [s1, s2, s3] and the target under
                                    // s2 with [t1, t2], j is 1 and the list becomes [s1, s2, t1,
                                    // t2, s3], inserted after the top row.
                                    insertPos = j + 1;
                                    //三级菜单插入到对应二级菜单之后
                                    subList.addAll(insertPos, secondLevelConfig.getResults());

                                    for (PreMainMenuConfig thirdConfig : secondLevelConfig.getResults())
                                    {
                                        if (thirdConfig.getId().equals(preMainMenuConfig.getId()))
                                        {
                                            thirdConfig.setCheck(true);
                                            break;
                                        }
                                    }
                                    //选中二级后，刷新三级列表
                                    addAllAt(i + 1, subList);
                                    // This break ends only the loop over the top row's children.
                                    break;
                                }
                            }
                        }

                    }

                }
            }

        }

        // Runs for every level, even if no row matched.
        setSelectedId(preMainMenuConfig.getId());

    }

    public void setItems(List<PreMainMenuConfig> items)
    {
        if (items != null)
        {
            // Keeps the old count so the removal notice covers every old row; a null list leaves
            // everything unchanged.
            int size = mData.size();
            mData.clear();
            notifyItemRangeRemoved(0, size);
            mData.addAll(items);
            notifyItemRangeInserted(0, mData.size());
        }
    }

    /**
     * Collapses the rows below item's level, then returns item's index found by id in the shrunken
     * mData, or -1 for other levels or no match. The flags it changes are reset again by
     * expandChildren.
     */
    private int positionOf(PreMainMenuConfig item) {

        int position = -1;
        List<PreMainMenuConfig> items = new ArrayList<>();
        items.clear();

        // Top-level rows: every non-top row is removed and every row unchecked.
        if (item.getLevel() == 0)
        {
            //收起一级菜单，需要收起所有二级三级菜单
            for (PreMainMenuConfig preMainMenuConfig : mData)
            {
                if (preMainMenuConfig.getLevel() != 0)
                {
                    items.add(preMainMenuConfig);
                }
                preMainMenuConfig.setCheck(false);
            }
            addAll(items);
            for (int i = 0; i < mData.size(); i++) {
                if (item.getId().equals(mData.get(i).getId())) {
                    position = i;
                    break;
                }
            }
        }
        else if (item.getLevel() == 1)
        {
            for (PreMainMenuConfig preMainMenuConfig : mData)
            {
                if (preMainMenuConfig.getLevel() == 2)
                {
                    items.add(preMainMenuConfig);
                }

                // Level 1 checks every row whose path is a prefix of item's path, which includes
                // item and its top-level parent, and unchecks all others.
                if (!TextUtils.isEmpty(preMainMenuConfig.getPath()) &&
                        (item.getPath().startsWith(preMainMenuConfig.getPath())))
                {
                    preMainMenuConfig.setCheck(true);
                }
                else
                {
                    preMainMenuConfig.setCheck(false);
                }
            }
            // Removes the collected level-2 rows; an empty list is ignored by addAll.
            addAll(items);
            for (int i = 0; i < mData.size(); i++) {
                if (item.getId().equals(mData.get(i).getId())) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for computeScrollTarget, which reads this RecyclerView's layout manager.
        this.recyclerView = recyclerView;
    }
}
