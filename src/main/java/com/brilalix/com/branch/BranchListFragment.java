/*
 * Keeps a searchable, filterable list of branches. A keyword search queries BranchDao, may narrow
 * the hits by service type using reservation flags from the application object, then by the
 * features picked in the FilterView, and sorts the result. The result is copied into `branches`,
 * the list the adapter was built on, and the adapter is notified. Search text comes from the
 * full-screen search dialog, from fragment arguments, or from event-bus messages handled in
 * update(). Taps on a branch's detail, or on a region and district, open the "BRANCH" fragment
 * with arguments that carry serviceType and feature along.
 */
package com.brilalix.com.branch;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.adapter.BranchListAdapter;
import com.brilalix.com.adapter.SpacingDecoration;
import com.brilalix.com.adapter.layoutmanager.CustomLinearLayoutManager;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.BanknotesReservation;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.branch.BranchDao;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FeatureData;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.LocationUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.PhoneUtil;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.widget.LoadingDialog;
import com.brilalix.com.widget.filterview.FilterView;
import com.brilalix.com.widget.filterview.model.FilterData;
import com.brilalix.com.widget.filterview.model.FilterEntity;
import com.brilalix.com.widget.filterview.model.FilterTwoEntity;
import com.brilalix.com.widget.search.SearchHistoryAdapter;
import com.brilalix.com.widget.search.SearchHistoryStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分行列表
 */
public class BranchListFragment extends BaseFragment implements View.OnClickListener {
    private FilterView filterView;
    private ImageView backIcon;
    private FrameLayout backContainer;
    private LinearLayout searchContainer;
    private ImageView searchIcon;
    private TextView inputText;
    private ImageView micIcon;
    private RecyclerView branchList;
    private RelativeLayout errorLayout;
    private TextView errorText1;
    private TextView errorText2;
    private TextView errorText3;
    private BranchListAdapter branchAdapter;
    private CustomLinearLayoutManager layoutManager;
    private LoadingDialog loadingDialog;
    /**
     * Backing list handed to BranchListAdapter in initListeners; every update clears and refills
     * this same instance, because assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<BranchData> branches = new ArrayList<>();
    /**
     * Latest keyword result, already narrowed by service type; filterByFeatures and
     * filterByBranchIds read from it, so feature confirmations filter within the last search.
     */
    private List<BranchData> allBranches = new ArrayList<>();
    /**
     * Filled from the application's branch list in initListeners; only getBranchesByDistrict reads
     * it.
     */
    private List<BranchData> districtBranches = new ArrayList<>();
    private FilterData filterData;
    private View background;
    /**
     * Speech or argument text to search for; while it is empty, onResume opens the search dialog.
     */
    private String voiceResult = "";
    private Dialog searchDialog;
    /**
     * Compared with the dialog's text when the area around the dialog's input is tapped, to choose
     * what the header field shows.
     */
    private String lastInput = "";
    /**
     * Taken from arguments; picks which service filter search applies and is forwarded when
     * navigating to a branch or district.
     */
    private String serviceType = "";
    /**
     * Taken from arguments; used by the BANKNOTESRESERVATION filter, preselected in the filter
     * view, and forwarded on navigation.
     */
    private FeatureData feature = null;

    /**
     * Holds the latest dialog so the dismiss callbacks passed into DialogUtils can reach it; each
     * new dialog replaces the previous reference.
     */
    private androidx.appcompat.app.AlertDialog alertDialog;

    /**
     * Keeps each branch of allBranches that shares at least one feature id with fs; the contains
     * check adds a branch only once even when several of its features match. Example: fs ids {3},
     * branch A features {1,3}, branch B {2} gives [A]. A null fs returns allBranches itself,
     * unsorted, while an empty fs returns an empty list.
     */
    private List<BranchData> filterByFeatures(List<FeatureData> fs) {
        if (fs != null) {
            List<BranchData> matched = new ArrayList<>();
            for (BranchData branch : allBranches) {
                for (FeatureData feature : fs) {
                    for (FeatureData fd : branch.getFeatureList()) {
                        if (feature.getId() == fd.getId() && !matched.contains(branch)) {
                            matched.add(branch);
                        }
                    }
                }
            }
            // Sorts by BranchData's own compareTo order.
            Collections.sort(matched);
            return matched;
        }
        return allBranches;
    }

    /**
     * Matches on the string form of getBocbranchid against each id, keeping allBranches order
     * without sorting. There is no duplicate guard, so ids ["12","12"] add branch 12 twice. A null
     * list returns allBranches itself; an empty list returns an empty one.
     */
    private List<BranchData> filterByBranchIds(List<String> ids) {
        if (ids != null) {
            List<BranchData> matched = new ArrayList<>();
            for (BranchData branch : allBranches) {
                for (String id : ids) {
                    if(String.valueOf(branch.getBocbranchid()).equals(id)){
                        matched.add(branch);
                    }
                }
            }
            return matched;
        }
        return allBranches;
    }

    /**
     * Always returns a new list: a copy of every district branch when districtId is null or empty,
     * otherwise those whose district id, compared as a string, equals it.
     */
    private List<BranchData> getBranchesByDistrict(String districtId) {
        List<BranchData> branchData = new ArrayList<>();
        if (TextUtils.isEmpty(districtId)) {
            branchData.addAll(districtBranches);
        } else {
            for (BranchData branch : districtBranches) {
                if (String.valueOf(branch.getDistrictId()).equals(districtId)) {
                    branchData.add(branch);
                }
            }
        }
        return branchData;
    }

    /**
     * Does nothing for null or empty input, leaving the list, the error layout and the header text
     * as they were.
     */
    private void search(String input) {
        if (!TextUtils.isEmpty(input)) {
            // Replaces allBranches, so the service-type and feature filters below, and later
            // feature confirmations, all work from this keyword result.
            allBranches = BranchDao.getInstance().searchBranchesByKeyword(input);
            if (!TextUtils.isEmpty(serviceType)) {
                List<String> ids = new ArrayList<>();
                // A serviceType other than the three cases leaves the keyword result unchanged.
                switch (serviceType) {
                    // Collects the branch codes of reservation records whose ticketing flag is "Y"
                    // and keeps only keyword hits whose branch id string equals one of them.
                    // Example: records {A:"Y", B:"N"} keep only branch A.
                    case "ONLINEQUEUING":
                        for (BanknotesReservation reservation : getMainActivity().getBaseApplication().getBanknotes().get__Br()) {
                            if ("Y".equals(reservation.get__ENABLETICKETING())) {
                                ids.add(reservation.get__BrCd());
                            }
                        }
                        allBranches = filterByBranchIds(ids);
                        break;
                    // Same pattern as the case above, but keyed on the reserving-count flag.
                    case "QUEUING":
                        for (BanknotesReservation reservation : getMainActivity().getBaseApplication().getBanknotes().get__Br()) {
                            if ("Y".equals(reservation.get__ENABLERESERVINGCnt())) {
                                ids.add(reservation.get__BrCd());
                            }
                        }
                        allBranches = filterByBranchIds(ids);
                        break;
                    case "BANKNOTESRESERVATION":
                        // Without a feature from the arguments, this case keeps the keyword result
                        // as it is.
                        if (feature != null) {
                            List<FeatureData> fs = new ArrayList<>();
                            fs.add(feature);
                            allBranches = filterByFeatures(fs);
                        }
                        break;
                }
            }
            //根据关键字查询出结果后在根据能力码条件进行二次筛选
            List<BranchData> branches = filterByFeatures(selectedFeatures());
            // Distance ordering is applied only with fine-location permission, using the stored
            // location; the list is then sorted again by BranchData's natural order before it is
            // shown.
            if (PermissionUtils.isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())) {
                Location location = LocationUtil.loadStoredLocation(getContext());
                AppUtils.getInstance().sortBranchesByDistance(getContext(), branches, location);
            }
            // Cleared in place because the adapter holds this list instance.
            this.branches.clear();
            if (branches != null && branches.size() > 0) {
                Collections.sort(branches);
                errorLayout.setVisibility(View.GONE);
                this.branches.addAll(branches);
            } else {
                // With no hits, a localized failure message is built and shown in the error
                // layout; the hotline text in the middle becomes a tappable link.
                String error1 = LanguageUtil.getLocalizedString(getContext(), R.string.branch_search_fail);
                String error2 = LanguageUtil.getLocalizedString(getContext(), R.string.branch_search_fail_number);
                String error3 = LanguageUtil.getLocalizedString(getContext(), R.string.branch_search_fail_2);
                errorLayout.setVisibility(View.VISIBLE);
                String newError = "";
                String selectedLanguage = LanguageUtil.getSavedLanguage(getContext());
                // Example: "en" gives error1 + " " + error2 + " " + error3, while every other
                // language gives error1 + " " + error2 + "。", leaving out error3.
                switch (selectedLanguage) {
                    case "en":
                        newError = error1 + " " + error2 + " " + error3;
                        break;
                    case "zh_TW":
                        newError = error1 + " " + error2 + "。";
                        break;
                    case "zh_CN":
                        newError = error1 + " " + error2 + "。";
                        break;
                    default:
                        newError = error1 + " " + error2 + "。";
                        break;
                }

                // A transparent highlight keeps the text background from flashing while the link
                // is pressed.
                errorText1.setHighlightColor(getResources().getColor(android.R.color.transparent));
                SpannableString ss = new SpannableString(newError);
                // The span covers the first occurrence of error2 in the composed text. For error1
                // "A" and error2 "B", newError is "A B。" and the span runs from 2 to 3. If error1
                // happened to contain error2's text, the span would land inside error1.
                ss.setSpan(new LinkSpan(v -> {
                    String number = LanguageUtil.getLocalizedString(getContext(), R.string.branch_search_fail_number);
                    // A device with no telephony only shows the number with a confirm button; any
                    // other device offers to dial it through a "tel:" URI or to cancel.
                    if (((TelephonyManager) getMainActivity().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        alertDialog = DialogUtils.showMessageDialog(getContext(), number,
                                LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                                () -> alertDialog.dismiss()
                        );
                    } else {
                        // 提示是否拨打
                        alertDialog = DialogUtils.showTwoButtonDialog(getContext(), number,
                                LanguageUtil.getLocalizedString(getContext(), R.string.branch_call),
                                LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel),
                                () -> PhoneUtil.makePhoneCallOrView(getContext(), "tel:" + number),
                                () -> alertDialog.dismiss());
                    }
                    alertDialog.show();
                }), newError.indexOf(error2), newError.indexOf(error2) + error2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                errorText1.setText(ss);
                // LinkMovementMethod is what lets a ClickableSpan receive taps; without it the
                // link text would not respond.
                errorText1.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // The shown query text is set to the searched input after every non-empty search.
            inputText.setText(input);
            // The whole data set is refreshed, because the list may have been cleared and refilled
            // completely.
            branchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's selection when the number selected differs from the total feature
     * count, including an empty selection, which yields no results. Otherwise, when the
     * application's flag list has one entry per feature, it returns the features whose flag is
     * true, matched by index. Otherwise it returns null, meaning no feature filter. Example: 5
     * features with 2 selected gives those 2. With all 5 selected, it falls through to the flags,
     * and flags [true,false,false,false,false] give the first feature. filterView must already
     * hold filter data.
     */
    private List<FeatureData> selectedFeatures() {
        if (filterView.getFeatureAdapter() != null && filterView.getFeatureAdapter().getSelectedFeatures().size() != filterView.getFilterData().getFeatureList().size()) {
            return filterView.getFeatureAdapter().getSelectedFeatures();
        } else if (getMainActivity().getBaseApplication().getBooleanFlags() != null && getMainActivity().getBaseApplication().getBooleanFlags().size() == filterView.getFilterData().getFeatureList().size()) {
            List<FeatureData> fs = new ArrayList<>();
            //手动勾选时
            for (int i = 0; i < getMainActivity().getBaseApplication().getBooleanFlags().size(); i++) {
                if (getMainActivity().getBaseApplication().getBooleanFlags().get(i)) {
                    fs.add(filterView.getFilterData().getFeatureList().get(i));
                }
            }
            return fs;
        }
        return null;
    }

    private void loadFilterData() {
        new AsyncTask<Void, Void, FilterData>() {
            @Override
            protected FilterData doInBackground(Void... voids) {
                return filterData;
            }

            @Override
            protected void onPostExecute(FilterData result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        filterView = view.findViewById(R.id.fvHeader);
        backIcon = view.findViewById(R.id.ivBack);
        backContainer = view.findViewById(R.id.flBack);
        searchContainer = view.findViewById(R.id.llSearch);
        searchIcon = view.findViewById(R.id.ivSearch);
        inputText = view.findViewById(R.id.tvInput);
        micIcon = view.findViewById(R.id.ivMic);
        branchList = view.findViewById(R.id.rvBranch);
        errorLayout = view.findViewById(R.id.rlError);
        errorText1 = view.findViewById(R.id.tvText1);
        errorText2 = view.findViewById(R.id.tvText2);
        errorText3 = view.findViewById(R.id.tvText3);
        background = view.findViewById(R.id.vBG);
        // The mic icon is hidden only when domainCache equals "039".
        if ("039".equals(AppConstants.domainCache)) {
            micIcon.setVisibility(View.GONE);
        } else {
            micIcon.setVisibility(View.VISIBLE);
        }

        filterView.bindData(this, filterData);
        filterView.setResetFeartureList(false);
    }

    @Override
    public void update(Subject subject, Object data) {
        super.update(subject, data);
        if (data == null) {
            return;
        }
        EventMessage eventMessage = (EventMessage) data;
        String result = eventMessage.getValue();
        switch (eventMessage.getKey()) {
            // Closes an open search dialog, shows the value and searches it; an empty value clears
            // the header text, and search then returns without changing the list.
            case "key_call_handle_asr_in_branchlist":
                if (searchDialog != null && searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
                inputText.setText(eventMessage.getValue());
                search(eventMessage.getValue());
                break;
            case "key_call_handle_result_in_branchlist":
                // An empty result is dropped. A non-empty one is kept in voiceResult, so a later
                // onResume does not reopen the search dialog.
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                voiceResult = result;
                Logger.error("BranchListActivity------", voiceResult + " ");
                inputText.setText(voiceResult);
                search(voiceResult);
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_branch_list;
    }

    @Override
    public void initListeners() {
        if (getArguments() != null) {
            if (getArguments().getString("ifly_result.key") != null) {
                voiceResult = getArguments().getString("ifly_result.key");
            }
            if (getArguments().getString("branch_service_type.key") != null) {
                serviceType = getArguments().getString("branch_service_type.key");
            }
            if (getArguments().getSerializable("branch_feature.key") != null) {
                feature = (FeatureData) getArguments().getSerializable("branch_feature.key");
            }
        }
        loadingDialog = new LoadingDialog(getContext());
        branchAdapter = new BranchListAdapter(getMainActivity(), this, R.layout.item_branch_list, branches);
        layoutManager = new CustomLinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        branchList.setLayoutManager(layoutManager);
        // Passes serviceType and feature on so the branch screen keeps the same service context.
        branchAdapter.setDetailClickListener(new BranchListAdapter.OnDetailClickListener() {
            @Override
            public void onDetailClick(BranchData branch) {
                Bundle arguments = new Bundle();
                arguments.putSerializable("branch_branch.key", branch);
                arguments.putBoolean("branch_is_main_page.key", false);
                if (!TextUtils.isEmpty(serviceType)) {
                    arguments.putString("branch_service_type.key", serviceType);
                }
                if (feature != null) {
                    arguments.putSerializable("branch_feature.key", feature);
                }
                getMainActivity().showFragment("BRANCH", arguments);
            }
        });

        branchList.setAdapter(branchAdapter);
        branchList.addItemDecoration(new SpacingDecoration(getContext(), DisplayUtils.dp2px(getContext(), 16)));

        // Both values come from the application object, and filterData is set before the voice
        // search below, because selectedFeatures reads the filter view's data.
        districtBranches = getMainActivity().getBaseApplication().getBranchDataList();
        filterData = getMainActivity().getBaseApplication().getFilterData();
        // For banknote reservation, the feature from the arguments is preselected in the filter
        // view.
        if (!TextUtils.isEmpty(serviceType) && serviceType.equals("BANKNOTESRESERVATION")) {
            if (feature != null) {
                filterView.setSelectedFeature(feature);
            }
        }
        // A word from the map's mic is searched once the filter data and the adapter exist.
        if (!TextUtils.isEmpty(voiceResult)) {
            filterView.bindData(this, filterData);
            search(voiceResult);
        }


        // Registers the adapter as the application's state listener; onDestroy removes it only if
        // it is still this adapter.
        getMainActivity().getBaseApplication().setAppStateListener(branchAdapter);
        AppUtils.getInstance().reportPage("MBA", "NEARBYBRANCH", "BranchSearchPage");
    }

    /**
     * The dialog is built once and reused. Later calls just show the existing dialog and ignore
     * input, so the field keeps its previous state.
     */
    public void showSearchDialog(String input) {
        if (searchDialog != null) {
            searchDialog.show();
            return;
        }
        ArrayList<String> history = SearchHistoryStore.load(getContext(), "TAKEOFFANDROID", "Countries");
        View view = getLayoutInflater().inflate(R.layout.view_toolbar_search, null);
        LinearLayout layout = view.findViewById(R.id.parent_toolbar_search);
        ImageView backIcon = view.findViewById(R.id.ivBack);
        FrameLayout backContainer = view.findViewById(R.id.flBack);
        ImageView searchIcon = view.findViewById(R.id.ivSearch);
        ImageView deleteIcon = view.findViewById(R.id.ivDelete);
        final EditText searchInput = view.findViewById(R.id.etInput);
        ImageView ivMic = view.findViewById(R.id.ivMic);
        TextView txtEmpty = view.findViewById(R.id.txt_empty);
        // The mic starts visible only when domainCache equals "012"; after the first edit, its
        // visibility follows the text watcher's rule instead.
        if ("012".equals(AppConstants.domainCache)) {
            ivMic.setVisibility(View.VISIBLE);
        } else {
            ivMic.setVisibility(View.GONE);
        }
        searchInput.setHint(inputText.getHint());
        searchDialog = new Dialog(getContext(), R.style.MaterialSearch);
        searchDialog.setContentView(view);
        searchDialog.setCancelable(true);
        // The dialog fills the whole window and is anchored to the bottom.
        searchDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        searchDialog.getWindow().setGravity(Gravity.BOTTOM);

        searchDialog.show();
        // Focus is requested, and the window is set to always show the soft keyboard, so typing
        // can start at once.
        searchInput.requestFocus();
        searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if (!TextUtils.isEmpty(input)) {
            searchInput.setText(input);
        }

        if (history == null || history.size() <= 0) {
            history = new ArrayList<>();
        }
        new SearchHistoryAdapter(getContext(), history, false);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-empty field shows the delete icon and hides the mic. An empty field hides
                // delete and shows the mic unless domainCache equals "039".
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    deleteIcon.setVisibility(View.VISIBLE);
                    ivMic.setVisibility(View.GONE);
                } else {
                    deleteIcon.setVisibility(View.GONE);
                    if (!"039".equals(AppConstants.domainCache)) {
                        ivMic.setVisibility(View.VISIBLE);
                    } else {
                        ivMic.setVisibility(View.GONE);
                    }

                }
            }

        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled and consumed by returning true; every other
                // action returns false, so the default handling runs.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Hides the keyboard through the focused view's window token before
                        // closing the dialog.
                        InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                        View view = searchDialog.getCurrentFocus();
                        IBinder binder = view.getWindowToken();
                        imm.hideSoftInputFromWindow(binder, 0);
                        searchDialog.dismiss();
                        // A non-empty query is searched, then the field is cleared so the reused
                        // dialog opens empty next time.
                        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                            search(searchInput.getText().toString());
                            searchInput.setText("");
                        }
                        return true;
                }
                return false;
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back inside the dialog closes the dialog and also leaves this fragment.
                if (searchDialog != null && searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
                goBack();
            }
        });
        backContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchDialog != null && searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
                goBack();
            }
        });
        ivMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the field, then asks the activity for speech input under the branch-list
                // flag.
                searchInput.setText("");
                getMainActivity().requestSpeechInput("flag_audo_in_branchlist");
            }
        });
        // Every branch below ends with the field showing searchInput's text. The dialog closes without
        // running a search.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: lastInput "" and field "abc" takes the first branch; an empty field
                // takes the second; a field equal to lastInput takes the third.
                if (!TextUtils.isEmpty(searchInput.getText().toString()) && !lastInput.equals(searchInput.getText().toString())) {
                    inputText.setText(searchInput.getText().toString());
                } else if (TextUtils.isEmpty(searchInput.getText().toString())) {
                    inputText.setText("");
                } else if (lastInput.equals(searchInput.getText().toString())) {
                    inputText.setText(lastInput);
                }
                // The keyboard is hidden, with HIDE_NOT_ALWAYS, only when some view in the dialog
                // has focus.
                if (searchDialog.getCurrentFocus() != null) {
                    InputMethodManager imm = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                    View focusView = searchDialog.getCurrentFocus();
                    if (focusView != null) {
                        IBinder binder = focusView.getWindowToken();
                        imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                searchDialog.dismiss();
            }
        });
    }

    @Override
    public void initData() {
        backIcon.setOnClickListener(this);
        backContainer.setOnClickListener(this);
        searchContainer.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        inputText.setOnClickListener(this);
        micIcon.setOnClickListener(this);
        filterView.setOnFilterClickListener(new FilterView.OnFilterClickListener() {
            @Override
            public void onFilterClick(int position) {
                // Taps are ignored until the filter view holds data.
                if (filterView.getFilterData() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterView.getWindowToken(), 0); //强制隐藏键盘
                // The background view is hidden before any tab is handled.
                background.setVisibility(View.GONE);
                // Tab 1 has no action; tabs 0 and 2 toggle their panels.
                switch (position) {
                    case 0:
                        filterView.toggleTab(0);
                        break;
                    case 1:
                        break;
                    case 2:
                        filterView.toggleTab(2);
                        break;
                    default:
                        break;
                }
            }
        });
        filterView.setOnItemCategoryClickListener(new FilterView.OnItemCategoryClickListener() {
            @Override
            public void onCategoryItemClick(FilterTwoEntity region, FilterEntity district) {
                // Navigation happens only when both the region key and the district key are
                // non-empty; otherwise the pick has no effect.
                if (region != null && !TextUtils.isEmpty(region.getKey())) {
                    if (district != null && !TextUtils.isEmpty(district.getKey())) {
                        Bundle arguments = new Bundle();
                        arguments.putBoolean("branch_is_main_page.key", false);
                        arguments.putString("branch_region_id.key", region.getKey());
                        arguments.putString("branch_district_id.key", district.getKey());
                        if (!TextUtils.isEmpty(serviceType)) {
                            arguments.putString("branch_service_type.key", serviceType);
                        }
                        if (feature != null){
                            arguments.putSerializable("branch_feature.key", feature);
                        }
                        getMainActivity().showFragment("BRANCH", arguments);
                    }
                }
            }

            @Override
            public boolean onFeatureConfirm(List<FeatureData> selectedFs) {
                if (selectedFs != null && selectedFs.size() > 0) {
                    List<BranchData> result = filterByFeatures(selectedFs);
                    if (result == null || result.size() == 0) {
                        EventBus.getInstance().post(new EventMessage("key_call_handle_result_in_branch", ""));
                        goBack();
                        return false;
                    }
                    branches.clear();
                    branches.addAll(result);
                    branchAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        branchAdapter.setContactClickListener(new BranchListAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(BranchData branch, int viewId) {
                // Phone shows the number with a call option when the device has telephony, and fax
                // only shows the number. Any other id returns before show(), so no stale dialog is
                // reopened.
                switch (viewId) {
                    case R.id.ivPhone:
                        String phoneTitle = LanguageUtil.getLocalizedString(getContext(), R.string.branch_phone);
                        if (((TelephonyManager) getMainActivity().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            alertDialog = DialogUtils.showTitleDialog(getContext(), phoneTitle, branch.getPhone(),
                                    LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                                    () -> alertDialog.dismiss()
                            );
                        } else {
                            alertDialog = DialogUtils.showTitleTwoButtonDialog(getContext(), phoneTitle, branch.getPhone(),
                                    LanguageUtil.getLocalizedString(getContext(), R.string.branch_call),
                                    LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel),
                                    () -> PhoneUtil.makePhoneCallOrView(getContext(), "tel:" + branch.getPhone()),
                                    () -> alertDialog.dismiss());
                        }
                        break;
                    case R.id.ivFAX:
                        String faxTitle = LanguageUtil.getLocalizedString(getContext(), R.string.branch_fax);
                        alertDialog = DialogUtils.showTitleDialog(getContext(), faxTitle, branch.getFax(),
                                LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                                () -> alertDialog.dismiss()
                        );
                        break;
                    default:
                        return;
                }
                alertDialog.show();
            }
        });
    }

    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    public void showLoading() {
        // Guarded because loadingDialog exists only after initListeners has run.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        // Cancels only a dialog that is showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
            case R.id.flBack:
                goBack();
                break;
            case R.id.llSearch:
            case R.id.tvInput:
            case R.id.ivSearch:
                // An expanded filter panel is closed first so it does not sit over the search
                // dialog, which opens with empty input.
                if (filterView.isExpanded()) {
                    filterView.close();
                }
                showSearchDialog("");
                break;
            case R.id.ivMic:
                background.setVisibility(View.GONE);
                getMainActivity().requestSpeechInput("flag_audo_in_branchlist");
                break;
            // Offers the same hotline number dialog that the link in the failure message opens.
            case R.id.tvText1:
            case R.id.tvText2:
                String number = LanguageUtil.getLocalizedString(getContext(), R.string.branch_search_fail_number);
                if (((TelephonyManager) getMainActivity().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                    alertDialog = DialogUtils.showMessageDialog(getContext(), number,
                            LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm),
                            () -> alertDialog.dismiss()
                    );
                } else {
                    // 提示是否拨打
                    alertDialog = DialogUtils.showTwoButtonDialog(getContext(), number,
                            LanguageUtil.getLocalizedString(getContext(), R.string.branch_call),
                            LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel),
                            () -> PhoneUtil.makePhoneCallOrView(getContext(), "tel:" + number),
                            () -> alertDialog.dismiss());
                }
                alertDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the application listener only while it is still this adapter, so a listener
        // registered later by another screen survives.
        if (getMainActivity() != null && getMainActivity().getBaseApplication().getAppStateListener() == branchAdapter) {
            getMainActivity().getBaseApplication().setAppStateListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Bundle arguments = getArguments();
            if (arguments != null && arguments.getString("ifly_result.key") != null) {
                voiceResult = arguments.getString("ifly_result.key");
                Logger.error("BranchListFragment------", voiceResult + " ");
                inputText.setText(voiceResult);
                search(voiceResult);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only while this fragment is the activity's current one. It rebinds the filter view
        // when data exists and opens the search dialog when there is no voice text to search.
        if (getMainActivity().getCurrentFragment() instanceof BranchListFragment) {
            if (filterData != null) {
                filterView.bindData(this, filterData);
            }
            if (TextUtils.isEmpty(voiceResult)) {
                showSearchDialog(voiceResult);
            }
        }
    }

    public void goBack() {
        // Delegates to the activity's fragment back navigation.
        getMainActivity().goBackFragment(true);
    }

    /**
     * Clickable span that forwards taps to a listener and colors its text with the accent color.
     * Because updateDrawState does not call the superclass, the span is not underlined.
     */
    private class LinkSpan extends ClickableSpan {

        private final View.OnClickListener listener;

        public LinkSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull View widget) {
            listener.onClick(widget);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.text_accent));
        }
    }

}
