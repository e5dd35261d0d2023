/*
 * Shows bank branches and ATMs as pins on a Google map, with a bottom-sheet list of the same
 * branches, and keeps the list, the pins and the selected pin in step. The setters and show
 * methods fill the shared branches list, notify the adapter, then rebuild the pins, and
 * markerBranchMap links each pin back to its BranchData. When the camera stops, the list is cut
 * down to the pins visible above the sheet. A GoogleApiClient fused-location connection feeds
 * lastLocation, which is used to re-sort branches by distance and to centre the camera. initData
 * needs branchAdapter set first, by setUpBranchList (run from initListeners) or by
 * setBranchAdapter.
 */
package com.brilalix.com.branch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.adapter.BranchListAdapter;
import com.brilalix.com.adapter.SimpleDivider;
import com.brilalix.com.adapter.layoutmanager.CustomLinearLayoutManager;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.callback.BranchDataCallback;
import com.brilalix.com.callback.RefreshCallback;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LocationUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.PhoneUtil;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.widget.map.InfoWindowTouchListener;
import com.brilalix.com.widget.map.MapWrapperLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class BranchMapFragment extends BaseFragment implements View.OnClickListener, LocationListener, OnMapReadyCallback {

    /**
     * The selection order in refreshSelection is: the chosen branch first, then the nearest
     * branch, then this id.
     */
    protected static final int DEFAULT_BRANCH_ID = 349; //branch picked when no distance to the user is known
    /**
     * Fallback camera centre, used whenever neither a selected branch nor a user location is
     * available.
     */
    protected static final LatLng HONG_KONG_CENTER = new LatLng(22.280424, 114.160137);
    /**
     * Zoom applied at map start, on map load, and when centring on the fallback point without a
     * location.
     */
    public static final float ZOOM_LEVEL = 15.0f;

    private MapView mapView;

    /**
     * Shared list that backs branchAdapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing the same instance. onCameraIdle also cuts it down to
     * the visible branches.
     */
    private List<BranchData> branches = new ArrayList<>();
    /**
     * Lookup from each pin on the map back to its branch. Every path that calls googleMap.clear()
     * also clears this map, except setErrorVisible.
     */
    private Map<Marker, BranchData> markerBranchMap = new HashMap<>();
    private RecyclerView branchList;

    private BranchData selectedBranch = null;
    /**
     * The pin whose info window is shown and whose z-index is raised to 1. Map clicks and clicks
     * on the user's own position set it back to null.
     */
    private Marker selectedMarker;
    /**
     * Centre of the visible region, recorded on every camera idle. Used to re-centre when the
     * sheet changes state and nothing is selected.
     */
    private LatLng lastCenter;

    private ImageView expandIcon;
    /**
     * Sheet heights in pixels, set in initView. With a 1920 px screen, expandedHeight is 1152 and
     * collapsedHeight is 640, so the sheet-related offsets use a gap of 512.
     */
    private float expandedHeight = 0, collapsedHeight = 0;
    private FrameLayout expandLayout;
    private BranchListAdapter branchAdapter;
    private TextView errorView;
    private BranchDataCallback branchSelectionListener;
    /**
     * Mirrors the sheet state so onStateChanged can ignore repeated callbacks for a state already
     * handled. It starts true because initView sets the sheet to STATE_EXPANDED.
     */
    private boolean isExpanded = true;
    private BottomSheetBehavior bottomSheetBehavior;
    private CustomLinearLayoutManager layoutManager;
    private InfoWindowTouchListener markerTouchListener;
    private GoogleMap googleMap;
    private ViewGroup infoWindowView;
    private TextView nameView, addressView;
    private FrameLayout directionLayout;
    private ImageView directionIcon;
    private Location lastLocation = null;
    /**
     * Holds only the latest dialog built here. The dismiss callbacks act on this field, not on the
     * dialog that created them.
     */
    private androidx.appcompat.app.AlertDialog alertDialog;
    private GoogleApiClient apiClient = null;
    private String lastPhone;
    /**
     * One-shot flag that makes the next change to the collapsed state skip its padding and camera
     * move.
     */
    private boolean initialLocationPending = true;
    private MapWrapperLayout mapWrapper;
    private ImageButton locationButton;
    private RefreshCallback mapCallback;
    private boolean sheetStateChanged = false;
    private boolean skipCameraMove = false;
    private LinearLayout bottomLayout;

    private static final String TAG = BranchMapFragment.class.getName();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_branch_google_map;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // mapView.onCreate must come before getMapAsync in initListeners. Calling onResume here
        // starts the map without waiting for the fragment's own onResume.
        mapView = view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        locationButton = view.findViewById(R.id.btnLocation);
        branchList = view.findViewById(R.id.rvBranch);
        expandIcon = view.findViewById(R.id.ivExpand);
        expandLayout = view.findViewById(R.id.flExpand);
        errorView = view.findViewById(R.id.tvError);
        mapWrapper = view.findViewById(R.id.mwlMap);
        bottomLayout = view.findViewById(R.id.llBottom);

        // The sheet is sized to 3/5 of the screen height and peeks at 1/3 of it. The layout params
        // below give it the full expanded height, so collapsing only slides it down.
        expandedHeight = DisplayUtils.getScreenHeight(getMainActivity()) * 3 / 5;
        collapsedHeight = DisplayUtils.getScreenHeight(getMainActivity()) / 3;
        bottomSheetBehavior = BottomSheetBehavior.from(bottomLayout);
        final CoordinatorLayout.LayoutParams bottomSheetLayoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) expandedHeight);

        bottomSheetBehavior.setPeekHeight((int) collapsedHeight);
        // Starting expanded matches the initial isExpanded = true.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetLayoutParams.setBehavior(bottomSheetBehavior);
        bottomLayout.setLayoutParams(bottomSheetLayoutParams);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);

        branchList.setHasFixedSize(true);

        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The map's bottom margin is the peek height minus 51 dp, so the map runs under the top of
        // the collapsed sheet. At 3 px per dp with a 1920 px screen, the margin is 640 - 153 = 487
        // px.
        layoutParams.setMargins(0, 0, 0, (int) collapsedHeight - DisplayUtils.dpToPx(getMainActivity(), 51));

        mapWrapper.setLayoutParams(layoutParams);
    }

    @SuppressLint("InflateParams")
    private void inflateInfoWindow() {
        infoWindowView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.layout_info_window, null);

        nameView = infoWindowView.findViewById(R.id.tvName);
        addressView = infoWindowView.findViewById(R.id.tvAddress);
        directionLayout = infoWindowView.findViewById(R.id.flDirection);
        directionIcon = infoWindowView.findViewById(R.id.ivDirection);

        directionLayout.setOnClickListener(this);
    }

    //Return the map bounds of the area left visible above the branch list.
    private LatLngBounds getVisibleBounds() {
        if (googleMap == null) {
            return null;
        }

        googleMap.getCameraPosition();

        int[] wrapperLocation = {0, 0};
        int[] listLocation = {0, 0};
        int bounderOffset = DisplayUtils.dpToPx(getMainActivity(),6);

        mapView.getLocationOnScreen(wrapperLocation);
        branchList.getLocationOnScreen(listLocation);

        LatLng max = googleMap.getProjection().fromScreenLocation(
                //horizontally use screen width, vertically use map top edge
                new Point(
                        DisplayUtils.getScreenWidth(getMainActivity())  + bounderOffset,
                        (bounderOffset / 2 + 0)));

        LatLng min = googleMap.getProjection().fromScreenLocation(
                //horizontally use 0(map's left edge), vertically use list top edge
                new Point(
                        0 - bounderOffset,
                        (listLocation[1] - wrapperLocation[1] +  bounderOffset * 3)));

        return new LatLngBounds(min, max);
    }

    //Methods to compensate the map and bounds that is shrunken by divided by the bottom sheet.
    private LatLng adjustForSheet(LatLng position) {
        if (googleMap == null) {
            return null;
        }

        googleMap.getCameraPosition();

        // With no projection yet, the position is returned unshifted, so callers still get a
        // usable centre.
        if(googleMap.getProjection() == null){
            return position;
        }

        Point point;

        if(position == null){
            point = googleMap.getProjection()
                    .toScreenLocation(googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter());
        }else {
            point = googleMap.getProjection().toScreenLocation(position);
        }

        int currSheetState = bottomSheetBehavior.getState();

        if (currSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
            point.offset(0, -(int) (expandedHeight - collapsedHeight) / 2);
        } else if (currSheetState == BottomSheetBehavior.STATE_EXPANDED) {
            point.offset(0, (int) (expandedHeight - collapsedHeight) / 2);
        }

        return googleMap.getProjection().fromScreenLocation(point);
    }

    private void setUpBranchList() {
        // The parent fragment is handed to the adapter, and the branches list is shared, so later
        // in-place changes only need notifyDataSetChanged.
        branchAdapter = new BranchListAdapter(getMainActivity(), getParentFragment(), R.layout.item_branch_list, branches);
        layoutManager = new CustomLinearLayoutManager(getMainActivity());
        layoutManager.setOrientation(LinearLayout.VERTICAL);

        branchList.setLayoutManager(layoutManager);

        if(lastLocation != null){
            branchAdapter.setLocation(lastLocation);
        }

        branchAdapter.setDetailClickListener(new BranchListAdapter.OnDetailClickListener() {

            @Override
            public void onDetailClick(BranchData branch) {
                Marker theMarker = null;

                for(Marker m : markerBranchMap.keySet()){
                    if(markerBranchMap.get(m).getLatitude() == branch.getLatitude() &&
                            markerBranchMap.get(m).getLongtitude() == branch.getLongtitude()){
                        theMarker = m;
                        break;
                    }
                }

                if (selectedMarker != null && selectedMarker != theMarker) {
                    selectedMarker.setZIndex(0.0f);
                }

                if(theMarker != null){
                    selectedMarker = theMarker;
                    selectedMarker.showInfoWindow();
                    selectedMarker.setZIndex(1.0f);
                }
            }
        });
        branchList.setAdapter(branchAdapter);
        branchList.addItemDecoration(new SimpleDivider(getMainActivity(), DisplayUtils.dpToPx(getMainActivity(), 16)));
        //attach adapter as observer, so fragment can update the view on data change
        getMainActivity().getBaseApplication().setAppStateListener(branchAdapter);
    }

    public void setLocation(Location location) {
        this.lastLocation = location;
    }

    public void setBranchAdapter(BranchListAdapter branchAdapter) {
        this.branchAdapter = branchAdapter;
    }

    /**
     * Replaces the list and the map with one branch and centres it for the sheet's current state.
     * googleMap is used without a null check, so this must only run after onMapReady.
     */
    public void showSingleBranch(BranchData branch) {
        this.branches.clear();
        this.selectedBranch = branch;
        this.branches.add(branch);

        branchAdapter.notifyDataSetChanged();

        googleMap.clear();
        markerBranchMap.clear();

        // The new pin is both the selection and the only entry in markerBranchMap, so clicks and
        // camera-idle filtering see just this branch.
        selectedMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(branch.getLatitude(), branch.getLongtitude()))
                .title(branch.getName())
                .snippet(branch.getAddress())
                .icon(BitmapDescriptorFactory.fromResource(branch.isBranch() ? R.mipmap.map_pin_bank_selected : R.mipmap.map_pin_atm_selected)));
        selectedMarker.showInfoWindow();

        markerBranchMap.put(selectedMarker, branch);

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(adjustForSheet(selectedMarker.getPosition())));
    }

    @Override
    public void initData() {
        locationButton.setOnClickListener(this);
        expandIcon.setOnClickListener(this);
        expandLayout.setOnClickListener(this);

        // Keeps the list padding and the camera in step with the sheet. Only STATE_EXPANDED and
        // STATE_COLLAPSED are handled, and each one runs only on a real change of isExpanded.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // The sheet view is laid out again on each state change before any early return.
                view.requestLayout();
                view.invalidate();

                LatLng position;

                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        if (isExpanded) {
                            return;
                        }
                        sheetStateChanged = true;
                        isExpanded = true;
                        expandIcon.setImageResource(R.mipmap.arrow_double_down);
                        // Expanding clears skipCameraMove but still moves the camera; only
                        // collapsing is actually skipped.
                        if(skipCameraMove){
                            skipCameraMove = false;
                        }

                        // Expanded, the whole list is on screen, so the extra bottom padding added
                        // when collapsing is removed.
                        branchList.setPadding(0, 0, 0, 0);

                        //Scroll map
                        if(googleMap == null){
                            return;
                        }

                        if(selectedMarker != null){
                            // The position is shifted for the now-expanded sheet so the selected
                            // pin, or the last centre, sits above it.
                            position = adjustForSheet(selectedMarker.getPosition());
                        }else{
                            position = adjustForSheet(lastCenter);
                        }

                        // Animates over 200 ms with no completion callback.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(position),200, null);

                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        // A repeated collapsed notification still uses up a pending
                        // skipCameraMove.
                        if (!isExpanded) {
                            if(skipCameraMove){
                                skipCameraMove = false;
                            }
                            return;
                        }

                        sheetStateChanged = true;
                        isExpanded = false;
                        expandIcon.setImageResource(R.mipmap.arrow_double_up);
                        // A skipped collapse still updates the icon and isExpanded but leaves the
                        // padding and the camera alone.
                        if(skipCameraMove){
                            skipCameraMove = false;
                            return;
                        }

                        // Adds bottom padding equal to the hidden part of the sheet (512 px in the
                        // example) while collapsed.
                        branchList.setPadding(0, 0, 0, (int) (expandedHeight - collapsedHeight));
                        //Scroll map
                        if(googleMap == null){
                            return;
                        }

                        if(selectedMarker != null){
                            // The selected pin is used as is when collapsing, while the
                            // no-selection case is still shifted by adjustForSheet.
                            position = selectedMarker.getPosition();
                        }else{
                            position = adjustForSheet(lastCenter);
                        }

                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(position),200, null);

                        break;
                    default:
                        break;
                }
            }
        });

        branchAdapter.setContactClickListener(new BranchListAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(BranchData branch, int id) {
                // The id of the tapped view decides the dialog. Only the phone and fax icons lead
                // to the show call below.
                switch (id){
                    case R.id.ivPhone:
                        String phoneTitle = LanguageUtil.getLocalizedString(getMainActivity(), R.string.branch_phone);

                        // A device whose phone type is PHONE_TYPE_NONE cannot place calls, so it
                        // gets a single-button dialog that just shows the number. Other devices
                        // get Call and Cancel buttons.
                        if(((TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE))
                                .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
                            alertDialog = DialogUtils.showTitleDialog(getMainActivity(),
                                    phoneTitle,
                                    branch.getPhone(),
                                    LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_affirm),
                                    new DialogUtils.ClickCallback() {
                                        @Override
                                        public void invoke() {
                                            // alertDialog holds only the latest dialog, and dismiss
                                            // acts on whichever that is.
                                            alertDialog.dismiss();
                                        }
                                    });

                        }else{
                            alertDialog = DialogUtils.showTitleTwoButtonDialog(getMainActivity(),
                                    phoneTitle,
                                    branch.getPhone(),
                                    LanguageUtil.getLocalizedString(getMainActivity(), R.string.branch_call),
                                    LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_cancel),
                                    new DialogUtils.ClickCallback() {
                                        @Override
                                        public void invoke() {
                                            // Calling goes through dial, which also records the
                                            // number in lastPhone.
                                            dial(branch.getPhone());
                                        }
                                    },
                                    new DialogUtils.ClickCallback() {
                                        @Override
                                        public void invoke() {
                                            alertDialog.dismiss();
                                        }
                                    });
                        }
                        break;
                    case R.id.ivFAX:
                        String faxTitle = LanguageUtil.getLocalizedString(getMainActivity(), R.string.branch_fax);
                        alertDialog = DialogUtils.showTitleDialog(getMainActivity(),
                                faxTitle,
                                branch.getFax(),
                                LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_affirm),
                                new DialogUtils.ClickCallback() {
                                    @Override
                                    public void invoke() {
                                        alertDialog.dismiss();
                                    }
                                });
                        break;
                    default:
                        // Returns so an older dialog in alertDialog is not shown again.
                        return;
                }
                alertDialog.show();
            }
        });

    }

    /**
     * Records the number before building a tel: URI. For "12345678" the URI passed on is
     * "tel:12345678".
     */
    public void dial(String phone) {
        lastPhone = phone;
        PhoneUtil.makePhoneCallOrView(getMainActivity(), "tel:" + phone);
    }

    /**
     * Collapses the sheet and fits the camera to every branch pin. It makes the first branch the
     * selection but does not mark its pin, and it asks the parent BranchFragment to update its
     * not-found state. With an empty or null list, the old selectedBranch is kept, and the camera
     * goes there instead.
     */
    public void showBranchesOnMap(List<BranchData> branches) {
        this.branches.clear();

        if (branches != null && branches.size() > 0) {
            this.branches.addAll(branches);
            selectedBranch = branches.get(0);
        }

        branchAdapter.notifyDataSetChanged();

        if (googleMap != null) {
            // The sheet is collapsed only when the map exists, so before onMapReady only the list
            // data changes.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            googleMap.clear();
            markerBranchMap.clear();
            selectedMarker = null;

            LatLngBounds bound = null;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (BranchData branch : this.branches) {
                LatLng currLocation = new LatLng(
                        branch.getLatitude(),
                        branch.getLongtitude());

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(currLocation)
                        .title(branch.getName())
                        .snippet(branch.getAddress())
                        .icon(BitmapDescriptorFactory.fromResource(branch.isBranch() ? R.mipmap.map_pin_bank_selected : R.mipmap.map_pin_atm_selected)));

                markerBranchMap.put(marker, branch);

                // Building after each include leaves bound null only when there were no branches.
                bound = builder.include(marker.getPosition()).build();
            }
            if (bound != null) {
                // 30 px of padding keeps edge pins from sitting on the border of the view.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, 30));
            } else if (selectedBranch != null) {
                LatLng selectedBranchLoc = new LatLng(selectedBranch.getLatitude(), selectedBranch.getLongtitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(selectedBranchLoc));
            }
        }

        ((BranchFragment) getParentFragment()).showNotFound();
    }

    /**
     * Expands the sheet and rebuilds the pins. selectedBranch is left as it was, so an earlier
     * selection is kept if a branch at the same coordinates is still in the list.
     */
    public void showBranches(List<BranchData> branches) {
        this.branches.clear();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        if (branches != null && branches.size() > 0) {
            this.branches.addAll(branches);
        }
        branchAdapter.notifyDataSetChanged();

        updateMarkers();
    }

    /**
     * Same as showBranches but collapses the sheet and sets the selection first, so updateMarkers
     * centres on it and scrolls the list to it.
     */
    public void showBranchesWithSelection(List<BranchData> branches, BranchData selectedBranch) {
        this.branches.clear();
        this.selectedBranch = selectedBranch;

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (branches != null && branches.size() > 0) {
            this.branches.addAll(branches);
        }

        branchAdapter.notifyDataSetChanged();

        updateMarkers();
    }

    /**
     * Rebuilds every pin from branches and picks the selected pin by coordinate match. With no
     * selection, it centres on the user or on HONG_KONG_CENTER. The parent's not-found state is
     * refreshed whether or not the map exists.
     */
    private void updateMarkers() {
        if (googleMap != null) {
            googleMap.clear();
            markerBranchMap.clear();
            selectedMarker = null;

            for (BranchData branch : branches) {
                LatLng currLocation = new LatLng(
                        branch.getLatitude(),
                        branch.getLongtitude());

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(currLocation)
                        .title(branch.getName())
                        .snippet(branch.getAddress())
                        .icon(BitmapDescriptorFactory.fromResource(branch.isBranch() ? R.mipmap.map_pin_bank_selected : R.mipmap.map_pin_atm_selected)));

                // Matching by latitude and longitude, not identity, lets a selection made from
                // another list find its pin. selectedBranch is then swapped for the list's own
                // instance, so the indexOf below can find it.
                if (selectedBranch != null && selectedBranch.getLatitude() == branch.getLatitude() && selectedBranch.getLongtitude() == branch.getLongtitude()) {
                    selectedMarker = marker;
                    selectedBranch = branch;
                }

                markerBranchMap.put(marker, branch);
            }

            if (selectedBranch == null) {
                if(lastLocation != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(adjustForSheet(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))));
                }else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(adjustForSheet(HONG_KONG_CENTER)));
                }
            } else {
                if(selectedMarker != null){
                    selectedMarker.showInfoWindow();
                }else{
                    // When the selected branch is not in the list, an extra pin is added for it so
                    // it can still be shown and centred.
                    LatLng currLocation = new LatLng(
                            selectedBranch.getLatitude(),
                            selectedBranch.getLongtitude());

                    selectedMarker = googleMap.addMarker(new MarkerOptions()
                            .position(currLocation)
                            .title(selectedBranch.getName())
                            .snippet(selectedBranch.getAddress())
                            .icon(BitmapDescriptorFactory.fromResource(selectedBranch.isBranch() ? R.mipmap.map_pin_bank_selected : R.mipmap.map_pin_atm_selected)));

                    markerBranchMap.put(selectedMarker, selectedBranch);

                    selectedMarker.showInfoWindow();
                }

                googleMap.moveCamera(CameraUpdateFactory.newLatLng(adjustForSheet(selectedMarker.getPosition())));

                layoutManager.scrollToPositionWithOffset(branches.indexOf(selectedBranch), 0);
            }
        }

        ((BranchFragment) getParentFragment()).showNotFound();
    }

    public void setLastPhone(String phone) {
        lastPhone = phone;
    }

    /**
     * Replaces the list and makes its first branch the selection, or clears the selection when the
     * list is empty or null.
     */
    public void setBranches(List<BranchData> branches) {
        this.branches.clear();
        selectedBranch = null;

        if (branches != null && branches.size() > 0) {
            this.branches.addAll(branches);
            selectedBranch = branches.get(0);
        }
        branchAdapter.notifyDataSetChanged();

        updateMarkers();
    }

    /**
     * Showing the error also clears the map's pins. Hiding it redraws nothing; pins come back on
     * the next rebuild.
     */
    public void setErrorVisible(boolean visible) {
        if (visible) {
            errorView.setVisibility(View.VISIBLE);
            if (googleMap != null) {
                googleMap.clear();
            }
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    public void setSelectionListener(BranchDataCallback listener) {
        this.branchSelectionListener = listener;
    }

    /**
     * Without fine-location permission, it marks the parent to force location and starts the
     * permission request, and the camera does not move. With permission, it refreshes the
     * location, then centres on it, or on HONG_KONG_CENTER at ZOOM_LEVEL, shifting only while the
     * sheet is expanded.
     */
    public void centerOnUserLocation() {
        if (!PermissionUtils.isGranted(getMainActivity(), Permissions.ACCESS_FINE_LOCATION.getPermission())) {
            ((BranchFragment)getParentFragment()).setForceLocation(true);
            PermissionHelper.requestPermission(getMainActivity(), Permissions.ACCESS_FINE_LOCATION, 4097, getMainActivity());
            return;
        } else {
            ((BranchFragment)getParentFragment()).setForceLocation(false);
        }

        // refreshLocation may only start a connection and return, so lastLocation here can be the
        // older value.
        refreshLocation();

        if (googleMap == null) {
            return;
        }

        if (lastLocation != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ?
                    adjustForSheet(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) :
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ?
                    adjustForSheet(HONG_KONG_CENTER) :
                    HONG_KONG_CENTER,
                    ZOOM_LEVEL));
        }
    }

    /**
     * Either fine or coarse permission is enough to go on. If the client exists but is not
     * connected, it only connects, and onConnected calls back into this method. Otherwise the
     * stored last-known location is kept unless none is held, and a connected client then requests
     * updates and overwrites lastLocation with its latest fix.
     */
    public synchronized void refreshLocation() {
        //Nothing to do without a location permission
        if(androidx.core.app.ActivityCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            androidx.core.app.ActivityCompat.checkSelfPermission(getMainActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        if (apiClient != null && !apiClient.isConnected()){
            apiClient.connect();
            return;
        }

        // This local shadows the field. this.lastLocation is used below wherever the field is
        // meant.
        Location lastLocation = LocationUtil.getLastKnownLocation(getMainActivity());

        if (this.lastLocation == null && lastLocation != null) {
            this.lastLocation = lastLocation;
        }

        if(apiClient != null && apiClient.isConnected()) {
            //fetch a fresh location and update
            LocationRequest request = new LocationRequest();
            // Asks for updates every 1000 ms at balanced power. onLocationChanged disconnects
            // after the first fix, so in practice one update arrives.
            request.setInterval(1000);
            request.setFastestInterval(1000);
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);

            Location freshLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (freshLocation != null) {
                Logger.error(TAG, "notifyLocation LocationServices.FusedLocationApi.getLastLocation googleApiClient.isConnected()" + freshLocation.getLatitude() + "---" + freshLocation.getLongitude());

                this.lastLocation = freshLocation;
            }
        }

        // With a location, branch distances are recomputed, the shared list is re-sorted and
        // redrawn, and the position is saved as a "lat,lng" string such as "22.28,114.16".
        if (this.lastLocation != null) {
            //refresh distances
            AppUtils.getInstance().refreshBranchDistances(getMainActivity().getApplicationContext(), this.lastLocation);
            AppUtils.getInstance().sortBranchesByDistance(getMainActivity().getApplicationContext(), branches, this.lastLocation);
            if(branchAdapter != null){
                branchAdapter.notifyDataSetChanged();
            }

            LocationUtil.saveLocation(this.lastLocation.getLatitude() + "," + this.lastLocation.getLongitude(), getMainActivity());
        }
    }

    @Override
    public void update(Subject subject, Object data) {
    }

    @Override
    public void onClick(View v) {
        // The expand icon and its surrounding layout share one handler that flips between
        // collapsed and expanded. Any state other than collapsed, including a drag, leads to
        // collapsed.
        switch (v.getId()) {
            case R.id.btnLocation:
                centerOnUserLocation();
                break;
            case R.id.ivExpand:
            case R.id.flExpand:
                bottomSheetBehavior.setState(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED ?
                        BottomSheetBehavior.STATE_EXPANDED :
                        BottomSheetBehavior.STATE_COLLAPSED);

                break;
        }
    }


    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        if(apiClient != null){
            apiClient.disconnect();
            apiClient = null;
        }

        if(lastLocation != null) {
            LocationUtil.saveLocation(lastLocation.getLatitude() + "," + lastLocation.getLongitude(), getMainActivity());
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location != null){
            Logger.error(TAG,"Google onLocationChanged----" + location.getLatitude() + "---" + location.getLongitude());

            lastLocation = location;
            apiClient.disconnect();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        inflateInfoWindow();

        Logger.error(TAG,"setOnMapLoadedCallback  onMapReady");
        // 39 dp is passed as the gap between a pin and its info window so touches on the window
        // line up.
        mapWrapper.setMapWithOffset(this.googleMap, DisplayUtils.dpToPx(getMainActivity(), 39));//set distance from marker to the info window
        // A long press on the direction area of the info window offers to open the selected pin in
        // an external map app.
        markerTouchListener = new InfoWindowTouchListener(directionLayout, null, null ) {
            @Override
            protected void onLongPress(View v, Marker marker) {
                alertDialog = DialogUtils.showTwoButtonDialog(getMainActivity(),
                        LanguageUtil.getLocalizedString(getMainActivity(), R.string.branch_open_map),
                        LanguageUtil.getLocalizedString(getMainActivity(), R.string.confirm),
                        LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_cancel),
                        new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                openMapApp(selectedMarker);
                            }
                        },
                        new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.show();
            }


        };
        directionLayout.setOnTouchListener(markerTouchListener);
        // Rotation is turned off, which keeps the screen-edge maths in getVisibleBounds working on
        // a north-up map.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        enableMyLocation();
        // Tapping empty map clears the selection and lowers its pin.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (selectedMarker != null) {
                    selectedMarker.setZIndex(0.0f);
                    selectedMarker = null;
                }
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A pin exactly at the user's location is not a branch, so tapping it only clears
                // the selection. Returning true in both branches stops the map's default pin-click
                // handling.
                if(lastLocation != null && marker.getPosition().latitude == lastLocation.getLatitude() && marker.getPosition().longitude == lastLocation.getLongitude()){
                    if (selectedMarker != null) {
                        selectedMarker.hideInfoWindow();
                        selectedMarker.setZIndex(0.0f);
                    }
                    selectedMarker = null;
                    return true;
                }

                final BranchData branch = markerBranchMap.get(marker);

                selectedMarker = marker;
                // Scrolls the list so the tapped branch is at the top before raising its pin.
                layoutManager.scrollToPositionWithOffset(branches.indexOf(branch), 0);
                selectedMarker.showInfoWindow();
                selectedMarker.setZIndex(1.0f);

                return true;
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Each time the camera stops, the centre is recorded and the shared list is
                // replaced by the branches whose pins fall inside getVisibleBounds, sorted by
                // BranchData's natural order. When there are no pins at all, the list is left
                // alone.
                googleMap.getCameraPosition();

                lastCenter = googleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();

                LatLngBounds bounds = getVisibleBounds();

                if (markerBranchMap.size() > 0) {
                    List<BranchData> selectedBranchList = new ArrayList<>();

                    for (Marker markerAll : markerBranchMap.keySet()) {
                        if (bounds.contains(markerAll.getPosition())) {
                            selectedBranchList.add(markerBranchMap.get(markerAll));
                        }
                    }

                    if(selectedBranchList.size() > 0){
                        Collections.sort(selectedBranchList);
                    }

                    branches.clear();
                    branches.addAll(selectedBranchList);

                    Logger.error(TAG,"selectedBranchList.size()---" + branches.size());

                    branchAdapter.notifyDataSetChanged();
                }

                // A selected pin still in view keeps its info window and is scrolled to. Otherwise
                // the list goes back to its first row.
                if (selectedMarker != null && bounds.contains(selectedMarker.getPosition())) {
                    if (!selectedMarker.isInfoWindowShown()) {
                        selectedMarker.showInfoWindow();
                    }

                    if(branches != null && branches.size() > 0){
                        layoutManager.scrollToPositionWithOffset(branches.indexOf(markerBranchMap.get(selectedMarker)), 0);
                    }
                }else{
                    if(branches != null && branches.size() > 0){
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }
            }
        });

        // Returning null from getInfoWindow keeps the default window frame and fills it with
        // getInfoContents. The one shared view is refilled for the pin being shown and registered
        // with the wrapper and the touch listener.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                nameView.setText(marker.getTitle());
                addressView.setText(marker.getSnippet());
                markerTouchListener.setMarker(marker);
                mapWrapper.setMarkerInfoWindow(marker, infoWindowView);
                return infoWindowView;
            }
        });

        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Logger.error(TAG,"setOnMapLoadedCallback  onMapLoaded");
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL));
                // Fewer pins than branches means the data arrived before the map could draw it, so
                // the pins are rebuilt here.
                if((markerBranchMap == null || markerBranchMap.size() < branches.size())){
                    updateMarkers();
                }

                if(mapCallback != null) {
                    mapCallback.refresh();
                }
            }
        });

        // The start camera is centred on HONG_KONG_CENTER shifted for the expanded sheet, at
        // ZOOM_LEVEL. The moveCamera right after the zoom animation sets both the centre and the
        // zoom at once.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL));

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(adjustForSheet(HONG_KONG_CENTER), ZOOM_LEVEL));

    }

    /**
     * Builds a geo: URI at the pin's coordinates, with a query of "lat,lng(title, snippet)"
     * percent-encoded by Uri.encode. A pin at 22.28,114.16 titled "A" with snippet "B" gives a
     * query of "22.28,114.16(A, B)" before encoding.
     */
    public void openMapApp(Marker marker) {
        LatLng latlng = marker.getPosition();
        String lat = "" + latlng.latitude;
        String lng = "" + latlng.longitude;
        String label = marker.getTitle() + ", " + marker.getSnippet();
        Uri googleMapIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + Uri.encode(lat + "," + lng + "(" + label + ")"));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, googleMapIntentUri);
        startActivity(mapIntent);
    }

    @Override
    public void initListeners() {
        // onMapReady arrives later, so the adapter and list set up just below exist before any pin
        // callback runs.
        mapView.getMapAsync(this);

        setUpBranchList();

        // The client uses only the location API. Each successful connection calls refreshLocation,
        // which can then request updates.
        apiClient = new GoogleApiClient.Builder(getMainActivity())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Logger.error(TAG,"GoogleApiClient.Builder onConnected");
                        refreshLocation();
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                        Logger.error(TAG,"GoogleApiClient.Builder onConnected");
                    }
                })
                .addApi(LocationServices.API)
                .build();
        apiClient.connect();
    }

    @Override
    public void onPause() {
        // MapView needs the host's lifecycle calls passed on to it.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    /**
     * Picks the pin to highlight, in order: the branch whose id matches selectedBranch, then the
     * nearest branch, then DEFAULT_BRANCH_ID, and finally the list's first branch. It then centres
     * on that pin for the sheet state. Nothing happens without branches or a map.
     */
    public void refreshSelection() {
        if (branches == null || branches.size() <= 0) {
            return;
        }

        if(googleMap == null){
            return;
        }

        // Re-sorting first makes branches.get(0) the nearest branch for the checks below.
        if(lastLocation != null) {
            AppUtils.getInstance().sortBranchesByDistance(getMainActivity(), branches, lastLocation);
            branchAdapter.notifyDataSetChanged();
        }

        for (Marker marker : markerBranchMap.keySet()) {
            if (selectedBranch != null) {
                if (selectedBranch.getId() == markerBranchMap.get(marker).getId()) {
                    selectedMarker = marker;
                    break;
                }
            } else if (PermissionUtils.isGranted(getMainActivity(), Permissions.ACCESS_FINE_LOCATION.getPermission()) && branches.get(branches.size() - 1).getDistanceFloat() != 0) {
                if (branches.get(0).getId() == markerBranchMap.get(marker).getId()) {
                    selectedMarker = marker;
                    break;
                }
            } else {
                if (DEFAULT_BRANCH_ID == markerBranchMap.get(marker).getId()) {
                    selectedMarker = marker;
                    break;
                }
            }
        }
        // selectedMarker is not reset before the loop, so an existing selection survives here when
        // nothing above matched.
        if (selectedMarker == null) {
            for (Marker marker : markerBranchMap.keySet()) {
                if (branches.get(0).getId() == markerBranchMap.get(marker).getId()) {
                    selectedMarker = marker;
                    break;
                }
            }
        }

        if (selectedMarker != null) {
            selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(markerBranchMap.get(selectedMarker).isBranch() ? R.mipmap.map_pin_bank_selected : R.mipmap.map_pin_atm_selected));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(adjustForSheet(selectedMarker.getPosition())));
        }
        else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(adjustForSheet(HONG_KONG_CENTER)));
        }
    }

    /**
     * With fine permission, the map shows the user's own position but hides its built-in button,
     * because locationButton drives centerOnUserLocation.
     */
    public void enableMyLocation() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getMainActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
    }

    public List<BranchData> getBranches() {
        return branches;
    }

    public Location getLocation() {
        return lastLocation;
    }

    public String getLastPhone() {
        return lastPhone;
    }

    public RefreshCallback getMapCallback() {
        return mapCallback;
    }

    public void setMapCallback(RefreshCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    /**
     * Set true to make the next sheet collapse skip the list padding and the camera move.
     * onStateChanged clears it either way.
     */
    public void setSkipCameraMove(boolean skip){
        skipCameraMove = skip;
    }

    public boolean isSkipCameraMove(){
        return  skipCameraMove;
    }

    public BranchListAdapter getBranchAdapter() {
        return branchAdapter;
    }

    public BranchDataCallback getBranchSelectionListener() {
        return branchSelectionListener;
    }
}
