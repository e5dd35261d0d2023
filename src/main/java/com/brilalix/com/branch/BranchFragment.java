/*
 * Shows bank branches on a child map fragment with district and feature filters, and can open on
 * one chosen branch. On the main page a handler message (273) creates the map and starts a
 * background load. The load reads features, branches and districts from BranchDao, narrows them by
 * the requested service type and finds any requested branch. The results are bound to the
 * FilterView and stored on the application so a detail instance can reuse them without querying
 * again. `allBranches` is the base list and `branches` is the working list that district and
 * feature filters narrow. Handler codes 274, 275 and 288 then drive page setup, showing filtered
 * lists and redrawing after periodic refreshes.
 */
package com.brilalix.com.branch;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.Banknotes;
import com.brilalix.com.bean.BanknotesReservation;
import com.brilalix.com.bean.BranchTicketInfoBean;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.callback.BranchDataCallback;
import com.brilalix.com.callback.RefreshCallback;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.branch.BranchDao;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FeatureData;
import com.brilalix.com.db.model.RegionData;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.BranchTicketCallback;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.LocationUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.widget.LoadingDialog;
import com.brilalix.com.widget.filterview.FilterView;
import com.brilalix.com.widget.filterview.model.FilterData;
import com.brilalix.com.widget.filterview.model.FilterEntity;
import com.brilalix.com.widget.filterview.model.FilterTwoEntity;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class BranchFragment extends BaseFragment implements View.OnClickListener, BranchDataCallback, RefreshCallback {
    /**
     * Delay in ms of the one-shot timeout scheduled in initListeners (30 * 1000 = 30000 ms, i.e.
     * 30 s). After it, showNotFound closes the loading dialog even if data never arrived.
     */
    private static final int INITIAL_DELAY_MS = 30 * 1000;
    private String logTag = BranchFragment.class.getSimpleName();
    private MainActivity activity;
    private FilterView filterView;
    private ImageView backImage;
    private ImageView menuImage;
    private FrameLayout backLayout;
    private LinearLayout searchLayout;
    private ImageView searchImage;
    private TextView inputText;
    private ImageView micImage;
    private FilterData filterData;
    /**
     * Working list that district and feature filters narrow. filterByFeatures always starts from
     * this list, not from allBranches, so a feature filter applies on top of the chosen district.
     */
    private List<BranchData> branches = new ArrayList<BranchData>();
    /**
     * Base list: every branch from the DAO, possibly narrowed in loadData to those serving the
     * requested service type. Filters that are cleared fall back to it.
     */
    private List<BranchData> allBranches = new ArrayList<BranchData>();
    /**
     * -1 means no branch was requested by id. loadData tries branchCode against getBocbranchid
     * first and uses branchId against getId only when branchCode is -1.
     */
    private int branchId = -1;
    private int branchCode = -1;
    private String serviceType = "";
    private FeatureData feature = null;
    private BranchData branch = null;
    private boolean isMainPage = true;
    private String urlParams;
    private String abkPage;
    private String goBackParams;
    public BranchMapFragment mapFragment;
    /**
     * Set once by refresh(); together with dataLoaded it tells onPostExecute whether refresh ran
     * too early and page setup must be repeated (message 274).
     */
    private boolean started = false;
    /**
     * Set only when initPageData actually had data to show.
     */
    private boolean dataLoaded = false;
    /**
     * True between onStop/onDestroy and the next resume or unhide. While it is set, handler
     * messages 273 and 275 re-send themselves instead of touching the UI.
     */
    private boolean stopped = false;
    /**
     * Tells showNotFound whether the requested branch was found; it only matters when branchCode
     * or branchId is not -1.
     */
    private boolean searchFound = false;
    private LoadingDialog loadingDialog;
    private androidx.appcompat.app.AlertDialog alertDialog;
    private String regionId;
    private String districtId;
    /**
     * When location permission arrives, true centres the map on the user instead of refreshing
     * location and selection.
     */
    private boolean forceLocation = false;
    /**
     * District currently applied. Picking the same district twice clears it: the first pick of
     * "12" filters, the second sets this back to "" and restores allBranches.
     */
    private String selectedDistrict = "";
    /**
     * Two threads serve the 30 s not-found timeout and the 3-minute auto refresh. stopAutoRefresh
     * shuts it down and sets it to null, which the timeout checks before acting.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    /**
     * Number of 288 messages received in the current refresh round; reset to 0 once the expected
     * count is reached.
     */
    private int responseCount = 0;
    /**
     * Raises the expected number of 288 replies from 2 to 3 for the first round. It is set just
     * before fetchBanknotes is given the handler, and is cleared when that round completes.
     */
    private boolean awaitingLocation = false;

    private Handler branchHandler;

    /**
     * Start and end times of the background load, only used for the timing log in onPostExecute.
     */
    long loadStartTime = 0l;
    long loadEndTime = 0l;

    private void resetBranches() {
        // Sorting happens in place on allBranches and also publishes it to the application, so the
        // copy below gets the sorted order.
        sortByLocation(allBranches);
        branches.clear();
        branches.addAll(allBranches);
    }

    /**
     * Hands the working list to the map, highlighting `branch` when one was requested or passed
     * in.
     */
    private void showBranches() {

        if (mapFragment != null) {
            if (branch == null) {
                mapFragment.showBranches(branches);
            } else {
                mapFragment.showBranchesWithSelection(branches, branch);
            }
        }
    }

    private void fetchTicketInfo() {
        // Clears the stored ticket info first, so the application holds no earlier value while
        // this request is in flight.
        getMainActivity().getBaseApplication().setBranchTicketInfo(null);

        // Every outcome, success or any failure callback, sends exactly one 288. This source
        // therefore always counts once toward the refresh round in BranchHandler.
        ServerApi.getInstance().loadBranchTicketInfo(getContext(), new BranchTicketCallback(getContext()) {
            @Override
            public void onResponse(Object obj) {
                handleTicketInfo((BranchTicketInfoBean) obj);
            }

            // Calls the base success handling, stores the parsed ticket info on the application,
            // then reports completion with 288.
            public void handleTicketInfo(BranchTicketInfoBean branchTicketInfoBean) {
                super.onResponse(branchTicketInfoBean);
                getMainActivity().getBaseApplication().setBranchTicketInfo(branchTicketInfoBean);
                branchHandler.sendEmptyMessage(288);
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                branchHandler.sendEmptyMessage(288);
            }

            @Override
            public void onCertMatchFail(Exception exception) {
                super.onCertMatchFail(exception);
                branchHandler.sendEmptyMessage(288);
            }

            @Override
            public void onNonConnectNet(Exception exception) {
                super.onNonConnectNet(exception);
                branchHandler.sendEmptyMessage(288);
            }

            @Override
            public void onError(Request request, Exception exception) {
                super.onError(request, exception);
                branchHandler.sendEmptyMessage(288);
            }
        });
    }

    /**
     * Keeps branches from the working list that have any of the given features, matched by id.
     * Example: features {1, 4}, branch A has [4], branch B has [2] gives [A]. The contains check
     * stops a branch with both 1 and 4 from being added twice. A null or empty feature list
     * returns the working list itself, unsorted and uncopied.
     */
    private List<BranchData> filterByFeatures(List<FeatureData> features) {
        if (features != null && features.size() > 0) {
            List<BranchData> matched = new ArrayList<BranchData>();
            List<FeatureData> fts;
            for (BranchData branch : branches) {
                for (FeatureData ft : features) {
                    fts = branch.getFeatureList();
                    for (FeatureData f : fts) {
                        if (ft.getId() == f.getId()) {
                            if (!matched.contains(branch)) {
                                matched.add(branch);
                            }
                        }

                    }
                }

            }
            // Sorts by BranchData's own ordering, so matches keep the same order rule as the full
            // lists.
            Collections.sort(matched);
            return matched;

        }
        return branches;
    }

    /**
     * Writes a metre distance and a display string into each branch, then re-sorts the list. With
     * isCN the branch's CN coordinates are used instead of the plain ones. Returns untouched on a
     * null location or an empty list.
     */
    private void updateDistances(boolean isCN, Location location, List<BranchData> branches) {
        if (location == null || branches == null || branches.size() < 1)
            return;
        String overOneKmText = LanguageUtil.getLocalizedString(getContext(), R.string.branch_mile);
        String meterUnit = LanguageUtil.getLocalizedString(getContext(), R.string.branch_meter);
        for (BranchData branch : branches) {
            float meters = 0;
            if (isCN) {
                meters = LocationUtil.distanceMeters(location.getLatitude(), location.getLongitude(), branch.getCnLatitude(), branch.getCnLongtitude());
            } else {
                meters = LocationUtil.distanceMeters(location.getLatitude(), location.getLongitude(), branch.getLatitude(), branch.getLongtitude());
            }
            branch.setDistanceFloat(meters);
            // Above 1000 m a fixed localized string replaces the number; otherwise metres are
            // rounded to a whole number, so 356.6 becomes "357" followed by the metre unit.
            branch.setDistance(meters > 1000 ? overOneKmText : String.format("%.0f", meters) + meterUnit);
        }
        Collections.sort(branches);
    }

    /**
     * Sorts by distance only with fine-location permission and a known location, trying the map's
     * fix before the last known one. The list is published to the application in every case,
     * sorted or not, so detail pages read the same list.
     */
    private void sortByLocation(List<BranchData> branches) {
        if (PermissionUtils.isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())) {

            Location loc = null;
            if (mapFragment != null && mapFragment.getLocation() != null) {
                loc = mapFragment.getLocation();
            }
            if (loc == null) {
                loc = LocationUtil.getLastKnownLocation(getContext());
            }
            if (loc != null) {
                AppUtils.getInstance().sortBranchesByDistance(getContext(), branches, loc);
            }
        }
        getMainActivity().getBaseApplication().setBranchDataList(branches);
    }

    /**
     * Toggles a district, applies the current feature selection on top of it and shows the result
     * on the map without moving the camera. An empty result shows the map's error state and closes
     * loading through showNotFound.
     */
    private void filterByDistrict(String districtId) {
        List<BranchData> tmp = null;
        if (selectedDistrict.equals(districtId)) {
            selectedDistrict = "";
            tmp = allBranches;
        } else {
            selectedDistrict = districtId;
            tmp = getBranchesByDistrict(districtId);
        }
        branches = tmp;
        // A null selection from getSelectedFeatures makes this return the district list unchanged.
        tmp = filterByFeatures(getSelectedFeatures());
        if (tmp != null && tmp.size() > 0) {

            if (mapFragment != null) {
                mapFragment.setErrorVisible(false);
            }
            if (mapFragment != null) {
                mapFragment.setSkipCameraMove(true);
                mapFragment.showBranchesOnMap(tmp);
            }

        } else {
            if (mapFragment != null) {
                mapFragment.setErrorVisible(true);
            }
            showNotFound();
        }
    }

    /**
     * Loads and sorts the full list from the DAO (empty keyword) first if allBranches is empty. An
     * empty district id returns a copy of all branches; otherwise branches are matched by
     * String.valueOf(getDistrictId()) against the key.
     */
    private List<BranchData> getBranchesByDistrict(String districtId) {
        if (allBranches == null || allBranches.size() < 1) {
            allBranches = BranchDao.getInstance().searchBranchesByKeyword("");
            sortByLocation(allBranches);
        }
        List<BranchData> districtBranches = new ArrayList<BranchData>();
        if (TextUtils.isEmpty(districtId)) {
            districtBranches.addAll(allBranches);
        } else {
            for (BranchData branch : allBranches) {
                if (String.valueOf(branch.getDistrictId()).equals(districtId)) {
                    districtBranches.add(branch);
                }
            }
        }
        return districtBranches;
    }
    /**
     * Chooses among three back routes. goBackParams set opens "MBA" with a type-"3" banner
     * carrying them. Otherwise an empty abkPage just pops. Otherwise a JS call for abkPage is
     * queued on the application and an event asks for it to run.
     */
    private void goBack() {

        if (TextUtils.isEmpty(goBackParams)) {
            if (TextUtils.isEmpty(abkPage)) {
                popToPrevious();
            } else {
                AppConstants.isEnabledFlag = false;
                // escape the page so it stays inside the JS string literal
                String escapedPage = abkPage.replace("\\", "\\\\").replace("'", "\\'");
                getMainActivity().getBaseApplication().setPendingUrl("callAbkDotdoForMBA('" + escapedPage + "')");

                EventBus.getInstance().post(new EventMessage("key_call_abk_js", ""));

            }
        } else {
            Bundle bundle = new Bundle();
            EBanner eBanner = new EBanner();
            eBanner.setType("3");
            eBanner.setGoBackParams(goBackParams);
            bundle.putSerializable("ebanner.key", eBanner);
            getMainActivity().replaceFragmentWithArgs("MBA", bundle);

        }

    }

    /**
     * Builds a new map child fragment on each call and adds it with an asynchronous commit. The
     * field is usable at once, but the map's views exist only after the transaction runs. The
     * selection listener is attached only in branch-select mode.
     */
    private void showMapFragment() {
        mapFragment = new BranchMapFragment();
        mapFragment.setMapCallback(this);
        androidx.fragment.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.flFragment, mapFragment);
        ft.commit();
        if (getMainActivity().getBaseApplication().isBranchSelectMode()) {
            mapFragment.setSelectionListener(this);
        }
    }

    /**
     * Runs immediately and then every 3 minutes on a scheduler thread. Each round reloads feature
     * flags and ticket info, and each of the two sends one 288, so the list is redrawn after both
     * answer.
     */
    private void startAutoRefresh() {

        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Logger.error(logTag, "auto refresh data");

                HttpUtils.loadTicketBranches(getContext(), new HttpUtils.BranchesCallback() {
                    @Override
                    public void onBranchesLoaded(Map<String, Boolean> branches) {
                        getMainActivity().getBaseApplication().setFeatureFlags(branches);
                        branchHandler.sendEmptyMessage(288);
                    }
                });
                fetchTicketInfo();

            }
        }, 0, 3 * 60 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Safe to call twice: after the first call the field is null and the check skips the rest.
     */
    private void stopAutoRefresh() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Main page: acts only once allBranches has data, then resets and shows the list, refreshes
     * the map and asks for location permission with request 4097 if it is missing. Detail page:
     * applies the passed district if there is one, otherwise shows all branches with the passed
     * branch selected. If none of these applies, dataLoaded stays false.
     */
    private void initPageData() {


        Logger.error(BranchFragment.class.getSimpleName(), "initThirdPage");
        if (isMainPage) {
            Logger.error(BranchFragment.class.getSimpleName(), "isMainPage" + isMainPage);
            if (allBranches != null && allBranches.size() > 0) {
                dataLoaded = true;
                resetBranches();
                showBranches();
                if (mapFragment != null) {
                    mapFragment.refreshLocation();
                    mapFragment.refreshSelection();
                }
                if (isMainPage) {

                    if (!PermissionUtils.isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())) {
                        PermissionHelper.requestPermission(BranchFragment.this, Permissions.ACCESS_FINE_LOCATION, 4097, BranchFragment.this);
                    }
                }
            }
        } else {
            Logger.error(BranchFragment.class.getSimpleName(), "isMainPage" + isMainPage);
            if (!TextUtils.isEmpty(districtId)) {
                dataLoaded = true;
                filterByDistrict(districtId);
            } else if (branch != null) {
                dataLoaded = true;
                branches = new ArrayList<BranchData>();
                branches.addAll(allBranches);
                if (mapFragment != null) {
                    mapFragment.showBranchesWithSelection(branches, branch);
                    mapFragment.refreshLocation();
                    mapFragment.refreshSelection();
                }
            }
        }

    }

    /**
     * Uses the adapter's selection only when it is a strict subset; all selected counts as no
     * filter. Otherwise, if the application's boolean flags have one entry per feature, features
     * are picked by index. Example: 5 features and flags [true,false,true,false,false] give
     * features 0 and 2. With neither source the method returns null, meaning no feature filter.
     */
    private List<FeatureData> getSelectedFeatures() {
        List<FeatureData> selected = null;
        if (filterView.getFeatureAdapter() != null && filterView.getFeatureAdapter().getSelectedFeatures().size() != filterView.getFilterData().getFeatureList().size()) {
            selected = filterView.getFeatureAdapter().getSelectedFeatures();
        } else if (getMainActivity().getBaseApplication().getBooleanFlags() != null && getMainActivity().getBaseApplication().getBooleanFlags().size() == filterView.getFilterData().getFeatureList().size()) {
            selected = new ArrayList<FeatureData>();
            for (int i = 0; i < getMainActivity().getBaseApplication().getBooleanFlags().size(); i++) {
                if (getMainActivity().getBaseApplication().getBooleanFlags().get(i)) {
                    selected.add(filterView.getFilterData().getFeatureList().get(i));
                }
            }
        }
        return selected;
    }

    /**
     * loadData runs on a worker thread and writes the shared fields. Binding to the FilterView and
     * storing the filter data on the application happen in onPostExecute on the main thread.
     */
    private void loadFilterData() {
        new AsyncTask<Void, Void, FilterData>() {
            @Override
            protected FilterData doInBackground(Void... voids) {
                loadStartTime = System.currentTimeMillis();
                loadData();
                return filterData;
            }

            @Override
            protected void onPostExecute(final FilterData filterData) {
                super.onPostExecute(filterData);

                loadEndTime = System.currentTimeMillis();

                Logger.info("TAG", ">> The task takes time: " + (loadEndTime-loadStartTime));

                // The parameter shadows the field but is the same object that doInBackground
                // returned.
                filterView.bindData(BranchFragment.this, filterData);
                getMainActivity().getBaseApplication().setFilterData(filterData);
                // Preselects the feature loadData chose for this service type; ATM_CENTRE also
                // passes the service type to the filter view.
                if (!TextUtils.isEmpty(serviceType) && serviceType.equals("BANKNOTESRESERVATION")) {
                    if (feature != null) {
                        filterView.setSelectedFeature(feature);
                    }
                }
                if (!TextUtils.isEmpty(serviceType) && serviceType.equals("ATM_CENTRE")) {
                    if (feature != null) {
                        filterView.setSelectedFeature(feature);
                        filterView.setServiceType(serviceType);
                    }
                }
                // refresh() may run before the data exists, leaving initPageData with nothing to
                // show; 274 repeats page setup now that allBranches is filled.
                if (started && !dataLoaded)
                    branchHandler.sendEmptyMessage(274);
            }
        }.execute();


    }

    /**
     * Turns the DAO's auto-close off so the following queries can run in a row, and turns it back
     * on before the last (district) query.
     */
    private void loadData() {
        BranchDao.getInstance().setAutoClose(false);


        filterData = new FilterData();
        List<FeatureData> featureData = BranchDao.getInstance().queryAllFeatures();

        filterData.setFeatureList(featureData);
        // The working list starts as the full DAO result, so filterByFeatures below filters every
        // branch.
        branches = BranchDao.getInstance().searchBranchesByKeyword("");
        allBranches.clear();
        allBranches.addAll(branches);
        getMainActivity().getBaseApplication().setBranchDataList(allBranches);


        if (!TextUtils.isEmpty(serviceType)) {
            ArrayList<String> bocs = new ArrayList<String>();
            // Narrows allBranches for the requested service. The two feature cases keep branches
            // having feature id 4 or id 1. If that id is absent, `feature` keeps its earlier
            // value, possibly from the arguments. The queuing cases keep branches whose code has
            // "Y" in the matching reservation field, and change the list only when the reservation
            // list is non-empty.
            switch (serviceType) {
                case "BANKNOTESRESERVATION":
                    for (FeatureData f : featureData) {
                        if (4 == f.getId()) {
                            feature = f;
                            break;
                        }
                    }
                    if (feature != null) {
                        List<FeatureData> fs = new ArrayList<FeatureData>();
                        fs.add(feature);
                        allBranches.clear();
                        allBranches.addAll(filterByFeatures(fs));
                    }
                    break;
                case "ATM_CENTRE":
                    for (FeatureData f : featureData) {
                        if (1 == f.getId()) {
                            feature = f;
                            break;
                        }
                    }
                    if (feature != null) {
                        List<FeatureData> fs = new ArrayList<FeatureData>();
                        fs.add(feature);
                        allBranches.clear();
                        allBranches.addAll(filterByFeatures(fs));
                    }
                    break;
                case "QUEUING":
                    Banknotes banknotes = getMainActivity().getBaseApplication().getBanknotes();
                    if (banknotes != null) {
                        List<BanknotesReservation> brs = banknotes.get__Br();
                        if (brs != null && brs.size() > 0) {
                            for (BanknotesReservation br : brs) {
                                if (br != null) {
                                    if ("Y".equals(br.get__ENABLERESERVINGCnt())) {
                                        bocs.add(br.get__BrCd());
                                    }
                                }
                            }
                            allBranches.clear();
                            allBranches.addAll(BranchDao.getInstance().queryBranchesByBocIds(bocs));
                        }
                    }
                    break;
                case "ONLINEQUEUING":
                    Banknotes bs = getMainActivity().getBaseApplication().getBanknotes();
                    if (bs != null) {
                        List<BanknotesReservation> brs = bs.get__Br();
                        if (brs != null && brs.size() > 0) {
                            for (BanknotesReservation br : brs) {
                                if (br != null) {
                                    if ("Y".equals(br.get__ENABLETICKETING())) {
                                        bocs.add(br.get__BrCd());
                                    }
                                }
                            }
                            allBranches.clear();
                            allBranches.addAll(BranchDao.getInstance().queryBranchesByBocIds(bocs));
                        }
                    }
                    break;
                default:
                    break;
            }

        }
        if (allBranches != null && allBranches.size() > 0) {
            Collections.sort(allBranches);
        }
        // The first branch matching the requested code, or else id, becomes the selected branch
        // and marks the search as found.
        if (branchCode != -1) {
            for (BranchData branch : allBranches) {
                if (branchCode == branch.getBocbranchid()) {
                    this.branch = branch;
                    searchFound = true;
                    break;
                }
            }
        } else if (branchId != -1) {
            for (BranchData branch : allBranches) {
                if (branchId == branch.getId()) {
                    this.branch = branch;
                    searchFound = true;
                    break;
                }
            }
        }
        BranchDao.getInstance().setAutoClose(true);
        List<RegionData> list = BranchDao.getInstance().queryDistrictsWithRegion();
        // Groups district rows by region in first-seen order, taking each region name from its
        // first row. Example: rows (R1,D1), (R2,D3), (R1,D2) become R1:[D1,D2] and R2:[D3], one
        // FilterTwoEntity per region.
        if (list != null && list.size() > 0) {
            List<FilterTwoEntity> districtData = new ArrayList<>();
            Map<Object, String> regions = new LinkedHashMap<>();
            Map<Object, List<FilterEntity>> districts = new LinkedHashMap<>();
            for (RegionData rd : list) {
                if (!regions.containsKey(rd.getRegionId())) {
                    regions.put(rd.getRegionId(), rd.regionName());
                }
                List<FilterEntity> fs = null;
                if (districts.containsKey(rd.getRegionId())) {
                    fs = districts.get(rd.getRegionId());
                    fs.add(new FilterEntity(String.valueOf(rd.getId()), rd.districtName()));
                } else {
                    fs = new ArrayList<>();
                    fs.add(new FilterEntity(String.valueOf(rd.getId()), rd.districtName()));
                    districts.put(rd.getRegionId(), fs);
                }
            }
            for (Map.Entry<Object, List<FilterEntity>> entry : districts.entrySet()) {
                districtData.add(new FilterTwoEntity(String.valueOf(entry.getKey()), regions.get(entry.getKey()), entry.getValue()));
            }
            filterData.setCategory(districtData);
        }
    }

    @Override
    public void onDenied(int requestCode, List<String> perms) {
        super.onDenied(requestCode, perms);
        if (mapFragment != null) {
            mapFragment.refreshLocation();
            mapFragment.refreshSelection();
        }
        handleFunctionKey("NEARBYBRANCH");

    }

    @Override
    public void initView(View v, Bundle savedInstanceState) {
        filterView = v.findViewById(R.id.fvHeader);
        backImage = v.findViewById(R.id.ivBack);
        menuImage = v.findViewById(R.id.ivMenu);
        backLayout = v.findViewById(R.id.flBack);
        searchLayout = v.findViewById(R.id.llSearch);
        searchImage = v.findViewById(R.id.ivSearch);
        inputText = v.findViewById(R.id.tvInput);
        micImage = v.findViewById(R.id.ivMic);
        loadingDialog = new LoadingDialog(getContext());
        filterView.setResetFeartureList(false);
        micImage.setVisibility("012".equals(AppConstants.domainCache) ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onBranchSelected(BranchData branch) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("branch_selected.key", branch);
        popToPrevious();
        getMainActivity().showFragment("MBA", bundle);
        getMainActivity().getBaseApplication().setBranchSelectMode(false);
    }

    @Override
    public void update(Subject object, Object data) {
        super.update(object, data);
        if (data == null)
            return;
        final EventMessage msg = (EventMessage) data;
        switch (msg.getKey()) {
            case "key_call_handle_asr_in_branch":
                String spokenText = msg.getValue();
                if (isMainPage) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ifly_result.key", spokenText);
                    if (!TextUtils.isEmpty(serviceType))
                        bundle.putString("branch_service_type.key", serviceType);
                    if (feature != null) {
                        bundle.putSerializable("branch_feature.key", feature);
                    }
                    getMainActivity().showFragment("BRANCHLIST", bundle);
                } else {

                    Logger.error(logTag, "------ " + spokenText);
                    EventBus.getInstance().post(new EventMessage("key_call_handle_result_in_branchlist", spokenText));
                    popToPrevious();
                }
                break;
            case "key_call_handle_result_in_branch":
                if (mapFragment != null) {
                    mapFragment.setErrorVisible(true);
                }
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_branch;
    }

    @Override
    public void onGranted(int requestCode, List<String> perms) {
        // Only the fine-location grant updates the map; the "NEARBYBRANCH" handling runs for any
        // granted request.
        super.onGranted(requestCode, perms);
        if (perms.contains(Permissions.ACCESS_FINE_LOCATION.getPermission())) {
            if (mapFragment != null) {
                if (forceLocation) {
                    mapFragment.centerOnUserLocation();
                } else {
                    mapFragment.refreshLocation();
                    mapFragment.refreshSelection();
                }
            }
        }
        handleFunctionKey("NEARBYBRANCH");
    }

    @Override
    public void initListeners() {

        branchHandler = new BranchHandler(this);

        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                branchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scheduler != null) {
                            showNotFound();
                        }
                    }
                });
            }
        }, INITIAL_DELAY_MS, TimeUnit.MILLISECONDS);

        // Missing ids default to -1 and isMainPage defaults to true, so a fragment opened without
        // arguments acts as the main page with no requested branch.
        if (getArguments() != null) {
            branchId = getArguments().getInt("branch_branch_id.key", -1);
            urlParams = getArguments().getString("urlparams.key");
            abkPage = getArguments().getString("abkpage.key");
            goBackParams = getArguments().getString("gobackparams.key");
            branchCode = getArguments().getInt("branch_branch_code.key", -1);
            serviceType = getArguments().getString("branch_service_type.key");
            feature = (FeatureData) getArguments().getSerializable("branch_feature.key");
            isMainPage = getArguments().getBoolean("branch_is_main_page.key", true);
            regionId = getArguments().getString("branch_region_id.key");
            districtId = getArguments().getString("branch_district_id.key");
            branch = (BranchData) getArguments().getSerializable("branch_branch.key");
        }
        showLoading();
        if (isMainPage) {
            AppUtils.getInstance().reportPage("MBA", "NEARBYBRANCH", "BranchMainPage");
            // Map creation and the background load go through 273 so they wait while the fragment
            // is stopped.
            Message.obtain(branchHandler, 273).sendToTarget();
            if ("012".equals(AppConstants.domainCache)) {
                // Set before fetchBanknotes and auto refresh start, so the first round of 288
                // replies already expects three answers.
                awaitingLocation = true;
                AppUtils.getInstance().fetchBanknotes(getMainActivity().getApplicationContext(), branchHandler);
                startAutoRefresh();
            }
        } else {
            AppUtils.getInstance().reportPage("MBA", "NEARBYBRANCH","BranchDetailPage");
            // A detail page reuses the branch list and filter data the main page stored on the
            // application instead of querying the DAO again.
            showMapFragment();
            allBranches = getMainActivity().getBaseApplication().getBranchDataList();
            filterData = getMainActivity().getBaseApplication().getFilterData();
            filterView.bindData(this, filterData);
            if (!TextUtils.isEmpty(regionId) && !TextUtils.isEmpty(districtId)) {
                filterView.setSelectedKeys(regionId, districtId);
            }

            if (!TextUtils.isEmpty(serviceType) && serviceType.equals("BANKNOTESRESERVATION")) {
                if (feature != null) {
                    filterView.setSelectedFeature(feature);
                }
            }
            if (started && !dataLoaded)
                branchHandler.sendEmptyMessage(274);
        }
        AppConstants.isLoadedFlag = true;
        FunctionInfoBean function = new FunctionInfoBean();
        function.setCurrentFnId("NEARBYBRANCH");
        function.setBackId("NEARBYBRANCH");
        function.setSrcApp("");
        setLeftMenuVisible(false);
        applyFunctionInfo(function);
        // Uses the activity stored in onAttach to mark this function as selected in the left menu.
        activity.getLeftMenu().refreshSelectedConfig("NEARBYBRANCH");
        if(getMainActivity().isSessionFlag()||getMainActivity().isResetTagFlag()||getMainActivity().isOverlayShown()){
            EventBus.getInstance().post(new EventMessage("key_call_button_action_finish_js", ""));
        }


    }

    public void setForceLocation(boolean forceLocation) {
        this.forceLocation = forceLocation;
    }

    @Override
    public void initData() {

        backImage.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        searchImage.setOnClickListener(this);
        micImage.setOnClickListener(this);
        inputText.setOnClickListener(this);


        filterView.setOnFilterClickListener(new FilterView.OnFilterClickListener() {
            @Override
            public void onFilterClick(int position) {
                // Tabs are ignored until filter data is bound; only positions 0 and 2 open a
                // panel.
                if (filterView.getFilterData() == null)
                    return;
                switch (position) {
                    case 0:
                        filterView.toggleTab(0);
                        break;
                    case 2:
                        filterView.toggleTab(2);
                        break;
                }
            }
        });

        filterView.setOnItemCategoryClickListener(new FilterView.OnItemCategoryClickListener() {
            @Override
            public void onCategoryItemClick(FilterTwoEntity category, FilterEntity entity) {

                filterByDistrict(entity.getKey());
            }

            @Override
            public boolean onFeatureConfirm(List<FeatureData> list) {
                if (list == null || list.size() < 1)
                    return true;
                List<BranchData> matched = filterByFeatures(list);
                if (matched == null || matched.size() < 1) {

                    if (mapFragment != null) {
                        mapFragment.setErrorVisible(true);
                    }
                    return false;
                } else {
                    if (mapFragment != null) {
                        mapFragment.setErrorVisible(false);
                    }
                    showLoading();
                    Message msg = branchHandler.obtainMessage();
                    msg.obj = matched;
                    msg.what = 275;
                    branchHandler.sendMessageDelayed(msg, 200);
                    return true;
                }
            }
        });
    }

    @Override
    public boolean isFullScreen() {
        popToPrevious();
        return true;
    }

    @Override
    public void refresh() {
        if (started) {
            return;
        }
        started = true;
        initPageData();

        if (!TextUtils.isEmpty(serviceType)) {
            if (mapFragment != null) {
                mapFragment.getBranchAdapter().setQueueType(serviceType);
            }
        }
    }

    public void showLoading() {
        if (loadingDialog != null)
            loadingDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 4097:
            case 4098: {
                if (PermissionUtils.isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())) {
                    if (mapFragment != null) {
                        if (forceLocation) {
                            mapFragment.centerOnUserLocation();
                        } else {
                            mapFragment.refreshLocation();
                            mapFragment.refreshSelection();
                        }
                    }
                }
            }
            break;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host throws a ClassCastException here.
        activity = (MainActivity) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // ivBack has no break and falls through to the same goBack as flBack.
            case R.id.ivBack:

            case R.id.flBack:
                goBack();
                break;
            case R.id.llSearch:
            case R.id.ivSearch:
            case R.id.tvInput:
                // Closes an open filter panel before leaving, then opens the list from the main
                // page or pops back to it from a detail page.
                if (filterView != null && filterView.isExpanded()) {
                    filterView.close();
                }

                if (isMainPage) {
                    Bundle bundle = new Bundle();
                    if (!TextUtils.isEmpty(serviceType))
                        bundle.putString("branch_service_type.key", serviceType);
                    if (feature != null) {
                        bundle.putSerializable("branch_feature.key", feature);
                    }
                    getMainActivity().showFragment("BRANCHLIST", bundle);
                } else {
                    popToPrevious();
                }

                break;
            case R.id.ivMic:

                activity.requestSpeechInput("flag_audo_in_branch");

                break;
        }
    }
    /**
     * Removing all callbacks drops pending 273 and 275 reposts. The scheduler is always stopped,
     * whether or not auto refresh was started.
     */
    @Override
    public void onDestroy() {

        Logger.error(logTag, "onDestroy");
        stopped = true;

        branchHandler.removeCallbacksAndMessages(null);

        stopAutoRefresh();
        if (isMainPage) {
            // Only the main page clears the shared feature flags that getSelectedFeatures reads.
            getMainActivity().getBaseApplication().getBooleanFlags().clear();
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, rebinds the filter data, which may have changed while hidden, and
        // refreshes location on the main page.
        if (!hidden) {
            stopped = false;
            if (filterData != null)
                filterView.bindData(this, filterData);
            if (isMainPage) {
                if (mapFragment != null) {
                    mapFragment.refreshLocation();
                }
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
        // Acts only when this fragment is the activity's current one, so a hidden instance does
        // not rebind or refresh.
        if (getMainActivity().getCurrentFragment() instanceof BranchFragment) {
            stopped = false;
            if (filterData != null)
                filterView.bindData(this, filterData);
            if (isMainPage) {
                if (mapFragment != null) {
                    mapFragment.refreshLocation();
                }
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        Logger.error(logTag, "onStop");
        // From now on handler messages 273 and 275 re-send themselves until the fragment resumes
        // or is unhidden.
        stopped = true;
    }

    /**
     * Always closes the loading dialog. The "not found" dialog appears only when a branch was
     * requested by code or id and loadData did not match it, whether reached from the 30 s timeout
     * or an empty district filter.
     */
    public void showNotFound() {
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if ((branchCode != -1 || branchId != -1) && (!searchFound)) {
           alertDialog = DialogUtils.showMessageDialog(getContext(), LanguageUtil.getLocalizedString(getContext(), R.string.branch_no_searched_branch), LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm), new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    public String getUrlParams() {
        return urlParams;
    }

    /**
     * Every back navigation in this fragment goes through the activity's goBackFragment(true).
     */
    public void popToPrevious() {
        getMainActivity().goBackFragment(true);
    }


    /**
     * Runs on the main thread that created it. It turns message codes into UI work on the
     * enclosing fragment's fields.
     */
    private class BranchHandler extends Handler {

        private WeakReference<BaseFragment> fragmentReference;

        public BranchHandler(BaseFragment fragment) {
            fragmentReference = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 288:
                    // each refresh source reports once; the list is redrawn when all have answered
                    responseCount++;
                    int expectedResponses = 2;

                    if (awaitingLocation) {
                        expectedResponses = 3;
                    }
                    // Example: with awaitingLocation set, the third 288 redraws the list, resets
                    // the counter and clears the flag, so later 3-minute rounds redraw after two
                    // replies.
                    if (responseCount == expectedResponses) {
                        responseCount = 0;
                        awaitingLocation = false;
                        if (mapFragment != null && mapFragment.getBranchAdapter() != null) {
                            mapFragment.getBranchAdapter().notifyDataSetChanged();
                        }
                    }
                    break;

                case 273:
                    Logger.error(logTag, "Constants.MSG_WHAT_1");
                    // Removing queued 273s keeps one map and one load. While stopped the message
                    // is re-sent at once, so it cycles through the queue until stopped is cleared.
                    if (!stopped) {
                        removeMessages(273);
                        showMapFragment();
                        loadFilterData();
                    } else {
                        sendEmptyMessage(273);
                    }
                    break;

                case 278:
                    // Shows a network prompt that pops the page on confirm only for ONLINEQUEUING
                    // while not stopped; in every other case it falls back to 273.
                    if (!stopped && !TextUtils.isEmpty(serviceType) && serviceType.equals("ONLINEQUEUING")) {
                          alertDialog = DialogUtils.showMessageDialog(getContext(), LanguageUtil.getLocalizedString(getContext(), R.string.web_network_prompt), LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm), new DialogUtils.ClickCallback() {
                                @Override
                                public void invoke() {
                                    alertDialog.dismiss();
                                    popToPrevious();
                                }
                            });
                            alertDialog.show();

                    } else {
                        sendEmptyMessage(273);
                    }

                    break;

                case 274:
                    Logger.error(logTag, "Constants.MSG_WHAT_2");
                    initPageData();

                    break;
                case 275:
                    Logger.error(logTag, "Constants.MSG_WHAT_3");
                    // The list built in onFeatureConfirm. While stopped it is re-posted with the
                    // same payload, so the filter result is kept until it can be shown.
                    List<BranchData> filtered = (List<BranchData>) (msg.obj);
                    if (!stopped) {
                        removeMessages(275);
                        if (mapFragment != null) {
                            mapFragment.setSkipCameraMove(true);
                            mapFragment.showBranchesOnMap(filtered);
                        }
                    } else {
                        Message repost = obtainMessage();
                        repost.obj = filtered;
                        repost.what = 275;
                        sendMessage(repost);
                        break;
                    }
                    break;
            }
        }
    }
}
