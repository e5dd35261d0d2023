/*
 * Binds a RecyclerView list of branches: each row shows name, distance (only with fine-location
 * permission), address, phone and fax icons, a feature-icon grid that can collapse or expand, and
 * an order/queue entry whose label comes from the queue type and from banknote, ticketing and
 * exchange data cached in BaseApplication. Tapping the order entry does one of three things: it
 * restores a pending fragment, opens a popup listing several services, or goes straight to one
 * service. Opening a service goes through showBanner, which fetches a menu URL and shows the "MBA"
 * fragment in MainActivity. Collecting a ticket may first look up a stored ticket reference
 * through fetchTicketStatus and handleTicketStatus, and onBranchesLoaded refreshes the popup's
 * ticket label and rebinds every row.
 */
package com.brilalix.com.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.Banknotes;
import com.brilalix.com.bean.BanknotesReservation;
import com.brilalix.com.bean.BranchTicketInfo;
import com.brilalix.com.bean.BranchTicketInfoBean;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.branch.BranchFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FeatureData;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.MenuUrlListener;
import com.brilalix.com.network.HttpUtils.BranchesCallback;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.PreferenceUtil;
import com.brilalix.com.widget.LoadingDialog;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class BranchListAdapter extends BaseRecyclerAdapter implements BranchesCallback {
    private final int viewType = 4;

    private Location location;
    private OnContactClickListener contactClickListener;
    private OnDetailClickListener detailClickListener;

    private Context context;
    private BaseFragment fragment;

    private boolean expandAll = false;

    public OnDetailClickListener getDetailClickListener() {
        return detailClickListener;
    }

    public OnContactClickListener getContactClickListener() {
        return contactClickListener;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setContactClickListener(OnContactClickListener contactClickListener) {
        this.contactClickListener = contactClickListener;
    }

    public void setDetailClickListener(OnDetailClickListener detailClickListener) {
        this.detailClickListener = detailClickListener;
    }

    /**
     * Called from the phone and fax icon taps with the tapped icon's view id, R.id.ivPhone or
     * R.id.ivFAX, so one listener can tell which contact was chosen.
     */
    public interface OnContactClickListener {
        void onContactClick(BranchData branch, int iconId);
    }

    /**
     * Called when the whole row is tapped, with that row's branch.
     */
    public interface OnDetailClickListener {
        void onDetailClick(BranchData branch);
    }

    /**
     * Empty means the plain branch list, where each row's order label comes from that branch's own
     * flags; a non-empty value from setQueueType (QUEUING, BANKNOTESRESERVATION, ONLINEQUEUING,
     * ATM_CENTRE) picks the label for every row instead.
     */
    private String queueType = "";
    /**
     * The same list object handed to the base adapter; bindItem and every click handler index it
     * by the row position.
     */
    private List<BranchData> branches;
    /**
     * These three hold the popup most recently opened by showExchangePopup; onBranchesLoaded
     * updates collectingTicketsView while the popup shows, and handleTicketStatus passes
     * exchangePopup on so showBanner can dismiss it.
     */
    private TextView collectingTicketsView;
    private PopupWindow exchangePopup;
    private BranchData exchangeBranch;

    /**
     * Created on the first ticket lookup and reused after that; fetchTicketStatus shows it and
     * handleTicketStatus dismisses it.
     */
    private LoadingDialog loadingDialog;

    /**
     * The fragment must be a BaseFragment, or the cast throws. Click handlers also cast context to
     * MainActivity and BaseActivity, so the adapter must be built with such an activity.
     */
    public BranchListAdapter(Context ctx, Fragment fragment, int resId, List<BranchData> data) {
        super(ctx, resId, data);
        this.context = ctx;
        // Keeps the caller's list reference, so rows reflect later changes to that list once
        // notifyDataSetChanged runs.
        this.branches = data;
        this.fragment = (BaseFragment) fragment;
    }

    /**
     * Null or empty text hides the element. For the ivPhone and ivFAX ids only visibility is set,
     * because the element passed with them is an icon, not a TextView.
     */
    private void setTextOrHide(String text, View element, int view) {
        if (TextUtils.isEmpty(text)) {
            element.setVisibility(View.GONE);
        } else {
            element.setVisibility(View.VISIBLE);
            if (view == R.id.ivPhone || view == R.id.ivFAX) {
                return;
            }
            ((TextView)element).setText(text);
        }
    }

    public String getQueueType() {
        return queueType;
    }

    /**
     * Returns true only when domainCache is "012", the application's Banknotes cache exists with a
     * non-empty __Br list, and some entry's __BrCd matches this branch and has __ENABLETICKETING
     * set to "Y". Any missing cache or empty list gives false.
     */
    private boolean isTicketingEnabled(Context ctx, BranchData branch) {
        if (!"012".equals(AppConstants.domainCache)) {
            return false;
        }
        BaseApplication application = (BaseApplication) ctx.getApplicationContext();
        Banknotes banknotesCache = application.getBanknotes();
        if (banknotesCache == null) {
            return false;
        }
        List<BanknotesReservation> _Br = banknotesCache.get__Br();
        if (_Br == null || _Br.size() == 0) {
            return false;
        }
        for (BanknotesReservation br : _Br) {
            // The branch id is turned into text by string concatenation and compared with equals,
            // so the codes must match character for character; for example, id 123 matches "123"
            // but not "0123".
            if (br.get__BrCd().equals(branch.getBocbranchid() + "") && "Y".equals(br.get__ENABLETICKETING())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as isTicketingEnabled, but the flag that must be "Y" is __ENABLERESERVINGCnt.
     */
    private boolean isBanknotesReservable(Context ctx, BranchData branch) {
        if (!"012".equals(AppConstants.domainCache)) {
            return false;
        }
        BaseApplication application = (BaseApplication) ctx.getApplicationContext();
        Banknotes banknotesCache = application.getBanknotes();
        if (banknotesCache == null) {
            return false;
        }
        List<BanknotesReservation> _Br = banknotesCache.get__Br();
        if (_Br == null || _Br.size() == 0) {
            return false;
        }
        for (BanknotesReservation br : _Br) {
            if (br.get__BrCd().equals(branch.getBocbranchid() + "") && "Y".equals(br.get__ENABLERESERVINGCnt())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when domainCache is "012" and any feature has id 4. Outside that domain the list is
     * never read; inside it the list must not be null, since the for-each loop would throw.
     */
    private boolean hasExchangeFeature(List<FeatureData> features) {
        if (!"012".equals(AppConstants.domainCache)) {
            return false;
        }
        for (FeatureData feature : features) {
            if (feature.getId() == 4) return true;
        }
        return false;
    }

    /**
     * Scans the ticket info cached in BaseApplication and returns the waiting number of the first
     * entry whose branch code equals code, skipping null entries. It returns "" when there is no
     * info, the result is empty, or nothing matches, and callers treat "" as "hide the waiting
     * count".
     */
    private String getWaitingNo(String code) {
        BranchTicketInfoBean branchTicketInfo = ((BaseApplication)(context.getApplicationContext())).getBranchTicketInfo();
        if (branchTicketInfo != null) {
            List<BranchTicketInfo> result = branchTicketInfo.getResult();
            if (result != null && result.size() > 0) {
                for (BranchTicketInfo bt : result) {
                    if (bt != null && bt.getBranchCode().equals(code)) {
                        return bt.getWaitingNo();
                    }
                }
            }
        }
        return "";
    }

    @Override
    public void bindItem(final BaseViewHolder holder, final int position) {
        // Views are fetched on every bind because the holder can be recycled for a different
        // branch.
        LinearLayout itemView = (LinearLayout) holder.findView(R.id.itemBranch);
        TextView nameView = (TextView) holder.findView(R.id.tvName);
        TextView distanceView = (TextView) holder.findView(R.id.tvDistance);
        TextView addressView = (TextView) holder.findView(R.id.tvAddress);

        TextView descWaitingView = (TextView) holder.findView(R.id.tvOrder);
        TextView waitingNoView = (TextView) holder.findView(R.id.tvWaitingNo);
        LinearLayout waitingRoot = (LinearLayout) holder.findView(R.id.rlWating);

        ImageView phoneView = (ImageView) holder.findView(R.id.ivPhone);
        ImageView faxView = (ImageView) holder.findView(R.id.ivFAX);

        RecyclerView gridView = (RecyclerView) holder.findView(R.id.rvOptions);
        ImageButton imageButton = (ImageButton) holder.findView(R.id.btnDetails);
        FrameLayout detailButtonRoot = (FrameLayout) holder.findView(R.id.flDetail);

        LinearLayout orderContainer = (LinearLayout) holder.findView(R.id.llRight);
        RelativeLayout orderRoot = (RelativeLayout) holder.findView(R.id.rlOrder);

        setTextOrHide(branches.get(position).getName(), nameView, R.id.tvName);
        // Distance is shown only with fine-location permission; without it the distance is hidden
        // even when the branch has one.
        if (PermissionUtils.isGranted(context, Permissions.ACCESS_FINE_LOCATION.getPermission())) {
            setTextOrHide(branches.get(position).getDistance(), distanceView, R.id.tvDistance);
        } else {
            distanceView.setVisibility(View.GONE);
        }
        setTextOrHide(branches.get(position).getAddress(), addressView, R.id.tvAddress);
        setTextOrHide(branches.get(position).getPhone(), phoneView, R.id.ivPhone);
        setTextOrHide(branches.get(position).getFax(), faxView, R.id.ivFAX);

        // These flags are computed once per bind and captured by the order click listener below,
        // so a tap acts on the values from the last bind.
        boolean hasExchange = hasExchangeFeature(branches.get(position).getFeatureList());
        boolean banknotesReservable = isBanknotesReservable(context, branches.get(position));
        boolean ticketingEnabled = isTicketingEnabled(context, branches.get(position));

        // Recycled rows may still carry a grey label or a visible waiting count from another
        // branch, and the branches below only set these in some cases, so both are reset first.
        descWaitingView.setTextColor(context.getResources().getColor(R.color.black_app));
        waitingRoot.setVisibility(View.GONE);

        // Label table for the plain list: ticketing only gives the collecting-tickets label;
        // ticketing plus reservation or exchange gives the order label; reservation without
        // ticketing gives order-only; exchange alone gives the exchange label; nothing hides the
        // entry.
        if (TextUtils.isEmpty(queueType)) {
            // Branches
            if (ticketingEnabled && !banknotesReservable && !hasExchange) {
                orderRoot.setVisibility(View.VISIBLE);
                // isFeatureEnabled is keyed by the branch id as a string. When it is false, the
                // label switches to the disabled text in the info colour and no waiting count is
                // shown.
                if (((BaseApplication)context.getApplicationContext()).isFeatureEnabled(branches.get(position).getBocbranchid()+"")) {
                    descWaitingView.setText(R.string.branch_collecting_tickets);
                    String waitingNo = getWaitingNo(branches.get(position).getBocbranchid() + "");
                    if (!TextUtils.isEmpty(waitingNo)) {
                        waitingRoot.setVisibility(View.VISIBLE);
                        waitingNoView.setText(waitingNo);
                    }
                } else {
                    descWaitingView.setText(R.string.branch_collecting_tickets_disable);
                    descWaitingView.setTextColor(context.getResources().getColor(R.color.text_color_info));
                    waitingRoot.setVisibility(View.GONE);
                }
            } else if (ticketingEnabled && (banknotesReservable || hasExchange)) {
                orderRoot.setVisibility(View.VISIBLE);
                descWaitingView.setText(R.string.branch_order);
                String waitingNo = getWaitingNo(branches.get(position).getBocbranchid() + "");
                if (!TextUtils.isEmpty(waitingNo)) {
                    waitingRoot.setVisibility(View.VISIBLE);
                    waitingNoView.setText(waitingNo);
                }
            } else if (!ticketingEnabled && banknotesReservable) {
                orderRoot.setVisibility(View.VISIBLE);
                descWaitingView.setText(R.string.branch_order_only);
            } else if (!ticketingEnabled && !banknotesReservable && hasExchange) {
                orderRoot.setVisibility(View.VISIBLE);
                descWaitingView.setText(R.string.branch_exchange);
            } else {
                orderRoot.setVisibility(View.GONE);
            }

        } else {
            // Other Originated Branches
            orderRoot.setVisibility(View.VISIBLE);
            switch (queueType) {
                case "QUEUING": {
                    descWaitingView.setText(R.string.branch_wealth_management);
                    break;
                }
                case "BANKNOTESRESERVATION": {
                    descWaitingView.setText(R.string.branch_exchange);
                    break;
                }
                case "ONLINEQUEUING":{
                    // Same enabled/disabled ticket label and waiting-count logic as the
                    // ticket-only case of the plain list.
                    if (((BaseApplication)context.getApplicationContext()).isFeatureEnabled(branches.get(position).getBocbranchid()+"")) {
                        descWaitingView.setText(R.string.branch_collecting_tickets);
                        String waitingNo = getWaitingNo(branches.get(position).getBocbranchid() + "");
                        if (!TextUtils.isEmpty(waitingNo)) {
                            waitingRoot.setVisibility(View.VISIBLE);
                            waitingNoView.setText(waitingNo);
                        }
                    } else {
                        descWaitingView.setText(R.string.branch_collecting_tickets_disable);
                        waitingRoot.setVisibility(View.GONE);
                        descWaitingView.setTextColor(context.getResources().getColor(R.color.text_color_info));
                    }
                    break;
                }
                case "ATM_CENTRE": {
                    orderRoot.setVisibility(View.GONE);
                    break;
                }
                default: {

                }
            }
        }


        // Two adapters over the same feature list: the collapsed one shows icons only, the
        // expanded one shows icon and name. Both read features through branches.get(position)
        // captured from this bind.
        BaseRecyclerAdapter simpleGridAdapter = new BaseRecyclerAdapter(context, R.layout.item_branch_feature_list_close, branches.get(position).getFeatureList()) {
            @Override
            public void bindItem(BaseViewHolder holder, int featurePosition) {
                FeatureData data = branches.get(position).getFeatureList().get(featurePosition);
                ImageView ivSubIcon = (ImageView) holder.findView(R.id.ivFeature);
                // FeatureData.getIconResourceId maps the feature id to its drawable.
                ivSubIcon.setImageResource(FeatureData.getIconResourceId(data.getId()));
            }
        };
        BaseRecyclerAdapter expandedGridAdapter = new BaseRecyclerAdapter(context, R.layout.item_branch_feature_list_open, branches.get(position).getFeatureList()) {
            @Override
            public void bindItem(BaseViewHolder holder, int featurePosition) {
                FeatureData data = branches.get(position).getFeatureList().get(featurePosition);
                ImageView icon = (ImageView) holder.findView(R.id.ivIcon);
                TextView tvName = (TextView) holder.findView((R.id.tvName));
                icon.setImageResource(FeatureData.getIconResourceId(data.getId()));
                tvName.setText(data.getName());
            }
        };


        // The collapsed grid has 8 columns. The expanded grid has 1 column for a single feature
        // and 2 otherwise; for example, 5 features expanded fill rows of 2, 2 and 1.
        final GridLayoutManager simpleAdapterManager = new GridLayoutManager(context, 8);
        final GridLayoutManager expandedAdapterManager;
        if (branches.get(position).getFeatureList().size() == 1) {
            expandedAdapterManager = new GridLayoutManager(context, 1);
        } else {
            expandedAdapterManager = new GridLayoutManager(context, 2);
        }
        // Only lists with more than two features can collapse. The open state is stored on the
        // BranchData through isOpen/setOpen, so it survives recycling and rebinding.
        if (branches.get(position).getFeatureList().size() > 2) {
            if (branches.get(position).isOpen()) {
                gridView.setAdapter(expandedGridAdapter);
                gridView.setLayoutManager(expandedAdapterManager);
                imageButton.setBackgroundResource(R.drawable.pre_menu_arrow_up);
            } else {
                gridView.setAdapter(simpleGridAdapter);
                gridView.setLayoutManager(simpleAdapterManager);
                imageButton.setBackgroundResource(R.drawable.pre_menu_arrow_down);
            }

            imageButton.setClickable(true);

            // Each tap swaps both the adapter and the layout manager, flips the stored open flag
            // and changes the arrow. All four must change together or the next bind and the next
            // tap would disagree.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (branches.get(position).isOpen() == false) {
                        gridView.setAdapter(expandedGridAdapter);
                        gridView.setLayoutManager(expandedAdapterManager);
                        branches.get(position).setOpen(true);
                        imageButton.setBackgroundResource(R.drawable.pre_menu_arrow_up);
                    } else {
                        gridView.setAdapter(simpleGridAdapter);
                        gridView.setLayoutManager(simpleAdapterManager);
                        branches.get(position).setOpen(false);
                        imageButton.setBackgroundResource(R.drawable.pre_menu_arrow_down);
                    }
                }
            });

            // The whole detail area performs the same toggle as the arrow, so a tap on either one
            // works.
            detailButtonRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!branches.get(position).isOpen()) {
                        gridView.setAdapter(expandedGridAdapter);
                        gridView.setLayoutManager(expandedAdapterManager);
                        branches.get(position).setOpen(true);
                        imageButton.setBackgroundResource(R.drawable.pre_menu_arrow_up);
                    } else {
                        gridView.setAdapter(simpleGridAdapter);
                        gridView.setLayoutManager(simpleAdapterManager);
                        branches.get(position).setOpen(false);
                        imageButton.setBackgroundResource(R.drawable.pre_menu_arrow_down);
                    }
                }
            });
            detailButtonRoot.setVisibility(View.VISIBLE);

        } else {
            // Two or fewer features are always shown expanded. The arrow's listener is cleared so
            // a recycled row does not keep the toggle from a longer list, and INVISIBLE keeps the
            // detail area's space in the layout.
            imageButton.setClickable(false);
            imageButton.setOnClickListener(null);
            gridView.setAdapter(expandedGridAdapter);
            gridView.setLayoutManager(expandedAdapterManager);
            imageButton.setBackgroundResource(R.drawable.pre_menu_arrow_up);
            detailButtonRoot.setVisibility(View.INVISIBLE);
        }

        // A row tap does nothing unless a detail listener has been set.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailClickListener != null) {
                    detailClickListener.onDetailClick(branches.get(position));
                }
            }
        });

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility check stops a hidden icon, for a branch with no phone, from
                // reporting a tap.
                if (phoneView.getVisibility() == View.VISIBLE && contactClickListener != null) {
                    contactClickListener.onContactClick(branches.get(position), R.id.ivPhone);
                }
            }
        });

        faxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faxView.getVisibility() == View.VISIBLE && contactClickListener != null) {
                    contactClickListener.onContactClick(branches.get(position), R.id.ivFAX);
                }
            }
        });

        orderRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when the entry shows the disabled ticket label, which is either
                // the ticket-only case or ONLINEQUEUING with the branch's feature off. queueType
                // is read at tap time, but the flags come from bind time.
                if (((ticketingEnabled && !banknotesReservable && !hasExchange) ||
                        "ONLINEQUEUING".equalsIgnoreCase(queueType))
                        && !((BaseApplication)context.getApplicationContext()).isFeatureEnabled(branches.get(position).getBocbranchid()+"")) {
                    return;
                }

                BaseApplication application = (BaseApplication) context.getApplicationContext();
                // A pending action means another screen is waiting for a branch choice. The
                // branch, plus any left-menu back id, goes into a bundle, the pending and
                // navigating flags are cleared, and the fragment named by the last message is
                // restored if one is set. The method returns either way.
                if (application.isPendingAction()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("branch_selected.key", branches.get(position));
                    if (((MainActivity)context).getLeftMenu().isNavigating()) {
                        ((MainActivity)context).getLeftMenu().setNavigating(false);
                        String backId = ((MainActivity)context).getLeftMenu().getFunctionInfo() == null ? "" : ((MainActivity)context).getLeftMenu().getFunctionInfo().getBackId();
                        if (!TextUtils.isEmpty(backId)) {
                            bundle.putString("branch_back_id.key", backId);
                        }
                    }
                    ((MainActivity)context).getBaseApplication().setPendingAction(false);
                    String tag = ((MainActivity)context).getBaseApplication().getLastMessage();
                    if (!TextUtils.isEmpty(tag)) {
                        ((MainActivity)context).getBaseApplication().setLastMessage(null);
                        ((MainActivity) context).restoreFragment(tag, bundle);
                    }
                    return;
                }

                // More than one available service opens the chooser popup, and exactly one opens
                // that service directly. For example, reservation plus exchange without ticketing
                // opens the popup, while ticketing alone opens INSTANTTICKET.
                if ((ticketingEnabled && (banknotesReservable || hasExchange)) ||
                        (banknotesReservable && hasExchange)) {
                    showExchangePopup(branches.get(position), ticketingEnabled, banknotesReservable, hasExchange);
                } else {
                    EBanner ebanner;
                    if (ticketingEnabled) {
                        ebanner = new EBanner();
                        ebanner.setType("3");
                        ebanner.setId("INSTANTTICKET");
                    } else if (banknotesReservable) {
                        ebanner = new EBanner();
                        ebanner.setType("3");
                        ebanner.setId("QUEUING");
                    } else if (hasExchange) {
                        ebanner = new EBanner();
                        ebanner.setType("3");
                        ebanner.setId("BANKNOTESRESERVATION");
                    } else {
                        return;
                    }
                    showBanner(ebanner, branches.get(position), null);
                }


            }
        });
    }

    /**
     * Changes which label logic every row uses and rebinds them all.
     */
    public void setQueueType(String exchangeType) {
        this.queueType = exchangeType;
        notifyDataSetChanged();
    }

    /**
     * The caller passes ticketingEnabled, banknotesReservable and hasExchange in that order. They
     * control the ticket row, the wealth-management row and the exchange row respectively.
     */
    private void showExchangePopup(final BranchData branch, boolean hasQueuing, boolean hasOnlineBnakOrder, boolean hasLocalBanknotesReservation) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.layout_branch_exchange_window, null);
        View viewMaskBG= view.findViewById(R.id.view_mask_bg);

        // Stored in fields so onBranchesLoaded can update this label while the popup is still
        // open.
        collectingTicketsView = view.findViewById(R.id.tvCollectingTickets);
        exchangeBranch = branch;
        LinearLayout collectingTicketsRoot = view.findViewById(R.id.llCollectingTickets);
        TextView wealthManagement = view.findViewById(R.id.tvWealthManagement);
        LinearLayout wealthManagementRoot = view.findViewById(R.id.llWealthManagement);
        TextView exchange = view.findViewById(R.id.tvExchange);
        TextView cancel = view.findViewById(R.id.tvCancel);

        // The popup fills the whole window, with the layout's mask view behind the choices.
        exchangePopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        if (hasLocalBanknotesReservation) {
            exchange.setVisibility(View.VISIBLE);
        } else {
            exchange.setVisibility(View.GONE);
        }
        if (hasOnlineBnakOrder) {
            wealthManagementRoot.setVisibility(View.VISIBLE);
        } else {
            wealthManagementRoot.setVisibility(View.GONE);
        }
        if (hasQueuing) {
            collectingTicketsRoot.setVisibility(View.VISIBLE);
            // Uses the same enabled/disabled text and colour as the row's label for this branch.
            if (((BaseApplication)context.getApplicationContext()).isFeatureEnabled(branch.getBocbranchid()+"")) {
                this.collectingTicketsView.setText(R.string.branch_collecting_tickets);
                this.collectingTicketsView.setTextColor(context.getResources().getColor(R.color.black_app));
            } else {
                this.collectingTicketsView.setText(R.string.branch_collecting_tickets_disable);
                this.collectingTicketsView.setTextColor(context.getResources().getColor(R.color.text_color_info));
            }
        } else {
            collectingTicketsRoot.setVisibility(View.GONE);
        }


        collectingTicketsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A disabled ticket service ignores taps, matching its greyed label.
                if (!((BaseApplication)context.getApplicationContext()).isFeatureEnabled(branch.getBocbranchid()+"")) {
                    return;
                }
                // A ticket reference stored under "tktRefNo" in the "ABK_Web" preferences triggers
                // a status check first. Without one, a new instant ticket page opens straight
                // away.
                SharedPreferences preference = PreferenceUtil.getPrefs("ABK_Web", BranchListAdapter.this.context);
                String refNo = preference.getString("tktRefNo", "");
                final EBanner ebanner = new EBanner();
                ebanner.setType("3");
                if (!TextUtils.isEmpty(refNo)) {
                    fetchTicketStatus(refNo, ebanner, branch, preference);
                } else {
                    ebanner.setId("INSTANTTICKET");
                    showBanner(ebanner, branch, exchangePopup);
                }
            }
        });

        wealthManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EBanner ebanner = new EBanner();
                ebanner.setType("3");
                ebanner.setId("QUEUING");
                showBanner(ebanner, branch, exchangePopup);
            }
        });

        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EBanner ebanner = new EBanner();
                ebanner.setType("3");
                ebanner.setId("BANKNOTESRESERVATION");
                showBanner(ebanner, branch, exchangePopup);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exchangePopup.dismiss();
            }
        });

        // Shown at offset 0,0 over the root view of getParentView(), so it covers the screen the
        // list sits in.
        exchangePopup.showAtLocation(getParentView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Fetches the menu URL through AppUtils, starting from the one cached in the application. On
     * success it caches the new MenuUrl, puts the ebanner and branch into a bundle, dismisses
     * window if one was passed, and shows the "MBA" fragment.
     */
    private void showBanner(EBanner ebanner, BranchData branch, PopupWindow window) {
        AppUtils.getInstance().fetchMenuUrl(
                context,
                ((BaseActivity)context).getBaseApplication().getMenuUrl(),
                ebanner,
                new MenuUrlListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(MenuUrl menuUrl) {
                        ((BaseActivity)context).getBaseApplication().setMenuUrl(menuUrl);
                        Bundle bundle = new Bundle();
                        // Unlike the pending-action path, the left-menu back id is stored on the
                        // ebanner here rather than in the bundle.
                        if (((MainActivity) context).getLeftMenu().isNavigating()) {
                            ((MainActivity) context).getLeftMenu().setNavigating(false);
                            String backId = ((MainActivity) context).getLeftMenu().getFunctionInfo() == null ? "" : ((MainActivity) context).getLeftMenu().getFunctionInfo().getBackId();
                            if (!TextUtils.isEmpty(backId)) {
                                ebanner.setBackId(backId);
                            }
                        }
                        bundle.putSerializable("ebanner.key", (Serializable) ebanner);
                        bundle.putSerializable("branch_selected.key", branch);
                        if (BranchListAdapter.this.fragment instanceof BranchFragment) {
                            String urlParams = ((BranchFragment)BranchListAdapter.this.fragment).getUrlParams();
                            if (!TextUtils.isEmpty(urlParams)) {
                                // Added only for a BranchFragment with non-empty params; for
                                // example, "a=1" becomes "a=1&isFromNative=Y".
                                urlParams += "&isFromNative=Y";
                                bundle.putString("urlparams.key", urlParams);
                            }
                        }

                        if (window != null) {
                            window.dismiss();
                        }

                        // In the "012" domain, existing "MBA" fragments are removed first so only
                        // the newly shown one remains.
                        if (AppConstants.domainCache.equals("012") && ((MainActivity)context).hasFragmentTag("MBA")) {
                            ((MainActivity) context).removeSameTagFragments("MBA");
                        }

                        ((MainActivity)context).showFragment("MBA", bundle);
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }

                    // Whenever fetchMenuUrl calls onFinish, this navigates to "NOTFOUNDID".
                    @Override
                    public void onFinish() {
                        ((MainActivity)context).navigateTo("NOTFOUNDID");
                    }
                });
    }


    /**
     * Shows the loading dialog and asks the server for the ticket with this reference. Each
     * failure callback shows a prompt and then calls handleTicketStatus with "", so the dialog is
     * always closed but no page opens.
     */
    private void fetchTicketStatus(final String refNo,  final EBanner ebanner, final BranchData data, final SharedPreferences preference) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }
        loadingDialog.show();
        ServerApi.getInstance().getMyTicket(context, refNo, new CertCheckCallback() {
            @Override
            public void onCertMatchFail(Exception exception) {
                AppUtils.getInstance().showCertsFailedPrompt(context, null);
                handleTicketStatus("", ebanner, data, preference);
            }

            @Override
            public void onCertNonExist() {
                AppUtils.getInstance().showNetworkPrompt(context, null);
                handleTicketStatus("", ebanner, data, preference);
            }

            @Override
            public void onError(Request request, Exception e) {
                AppUtils.getInstance().showNetworkPrompt(context, null);
                handleTicketStatus("", ebanner, data, preference);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                AppUtils.getInstance().showNetworkPrompt(context, null);
                handleTicketStatus("", ebanner, data, preference);
            }

            @Override
            public void onResponse(String resStr) {
                String statusTicket = "";
                // An empty response leaves the status as "". Otherwise the body is parsed as a
                // JSON object, and a missing tktStatus field gives null, which handleTicketStatus
                // treats like "".
                if (!TextUtils.isEmpty(resStr)) {
                    JSONObject resJson = JSONObject.parseObject(resStr);
                    statusTicket = resJson.getString("tktStatus");
                }
                handleTicketStatus(statusTicket, ebanner, data, preference);
            }
        });
    }


    /**
     * Status "1" sets the id to MYQUEUING and opens it only if the user confirms the two-button
     * dialog. Any other non-empty status drops the stored tktRefNo and opens INSTANTTICKET, while
     * an empty or null status only closes the loading dialog.
     */
    private void handleTicketStatus(String statusTicket, final EBanner ebanner, final BranchData branch, SharedPreferences SharePreference) {
        // The loading dialog is dismissed first, on every path, including failures.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if ("1".equals(statusTicket)) {
            ebanner.setId("MYQUEUING");
            DialogUtils.showTwoButtonDialog(
                    context,
                    LanguageUtil.getLocalizedString(context, R.string.branch_myqueuing),
                    LanguageUtil.getLocalizedString(context, R.string.branch_my_ticket),
                    LanguageUtil.getLocalizedString(context, R.string.common_cancel),
                    new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            showBanner(ebanner, branch, exchangePopup);
                        }
                    },
                    null).show();
        } else {
            if (!TextUtils.isEmpty(statusTicket)) {
                // Removing the reference means the next tap skips the status check and goes
                // straight to a new ticket.
                SharePreference.edit().remove("tktRefNo").apply();
                ebanner.setId("INSTANTTICKET");
                showBanner(ebanner, branch, exchangePopup);
            }
        }
    }


    public void expandAll(boolean expand){
        expandAll = expand;
    }


    /**
     * Walks the branches in list order, and the first branch whose id string is a key in queueMap
     * decides the result through its value. It returns true when the list is empty or no branch
     * has a key; for example, branches 10 and 20 with map {20=false} give false.
     */
    public boolean isAllAvailable(Map<String, Boolean> queueMap) {
        for (int i = 0; i < branches.size(); i++) {
            String key = branches.get(i).getBocbranchid() + "";
            for (Map.Entry<String, Boolean> queue : queueMap.entrySet()) {
                if (key.equals(queue.getKey())) {
                    return queue.getValue();
                }
            }
        }
        return true;
    }


    /**
     * When the popup is open, its ticket label is refreshed for exchangeBranch from queueMap, and
     * every row is then rebound whether or not the popup shows.
     */
    @Override
    public void onBranchesLoaded(Map<String, Boolean> queueMap) {
        if (exchangePopup != null && exchangePopup.isShowing()) {

            for (int i = 0; i < branches.size(); i++) {
                // Collecting Tickets
                if (!Boolean.FALSE.equals(queueMap.get(exchangeBranch.getBocbranchid() + ""))) {
                    this.collectingTicketsView.setText(R.string.branch_collecting_tickets);
                    this.collectingTicketsView.setTextColor(context.getResources().getColor(R.color.black_app));
                } else {
                    this.collectingTicketsView.setText(R.string.branch_collecting_tickets_disable);
                    this.collectingTicketsView.setTextColor(context.getResources().getColor(R.color.text_color_info));
                }
            }
        }
        notifyDataSetChanged();
    }
}
