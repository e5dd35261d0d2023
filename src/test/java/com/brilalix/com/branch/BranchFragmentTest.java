/*
 * Drives the nearby-branch map and its search list inside the running main activity, against a
 * stub server that is started before each test and stopped after it. Most tests go through
 * openMap. It loads the branch database, calls the home web view's bridge action, waits until the
 * map has registered its loaded callback, fires that callback through FakeMap and waits for
 * markers. Assertions then read FakeMap's recorded markers and info window, or the fragments'
 * views, dialogs and popups. Speech input is simulated by granting the record-audio permission and
 * pushing a results bundle into the latest shadow speech recognizer.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FeatureData;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import android.widget.ListView;

import com.brilalix.com.R;
import com.brilalix.com.action.Portal;
import com.brilalix.com.activity.AppStartTest;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.widget.filterview.model.FilterEntity;
import com.brilalix.com.widget.filterview.model.FilterTwoEntity;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.utils.AppUtils;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** The nearby-branch map: markers from the branch database, the district filter, ticket refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class, shadows = FakeMap.ShadowMapView.class)
public class BranchFragmentTest {
    /**
     * A fresh stub server for each test, held so tearDown can stop the one that setUp started.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Screens.serve();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Titles come from FakeMap.MARKERS in the order they were added. FakeMap empties that list
     * whenever it hands out a new map and on the map's clear call. So the result covers only
     * markers drawn since the last clear, which the district-filter assertion relies on.
     */
    private static List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (MarkerOptions m : FakeMap.MARKERS) titles.add(m.getTitle());
        return titles;
    }

    /**
     * The left and right filter lists may hold either entity type, so each item is type-checked
     * before its name is compared (case-sensitive equals). The first match wins. An absent name
     * throws AssertionError naming it, rather than returning a position that would click the wrong
     * row.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FilterEntity ? name.equals(((FilterEntity) item).getName())
                    : item instanceof FilterTwoEntity && name.equals(((FilterTwoEntity) item).getName())) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /** The portal's "nearby branch" link opens the map; the map has loaded and drawn its markers. */
    private static BranchFragment openMap(MainActivity main) throws Exception {
        Screens.branchDatabase(main);
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Screens.call(home.getWebView(), "openNearbyBranch", "{\"token\":\"n1\"}");
        // FakeMap.loaded reads the callback out of LISTENERS, so calling it before the map code
        // has set the callback would fail on a missing entry.
        Screens.until(() -> FakeMap.LISTENERS.containsKey("setOnMapLoadedCallback"), 3000);
        FakeMap.loaded();
        // At least three markers are needed, because the first test expects three branch titles
        // among them.
        Screens.until(() -> FakeMap.MARKERS.size() >= 3, 5000);
        // The cast fails with ClassCastException if the portal link opened any other screen.
        return (BranchFragment) main.getCurrentFragment();
    }

    @Test
    public void mapShowsBranchMarkersAndTicketsRefresh() throws Exception {
        final MainActivity main = Screens.main();
        BranchFragment branch = openMap(main);
        // containsAll, not equals, so extra markers do not fail the check; the title list is the
        // failure message.
        assertTrue(markerTitles().toString(), markerTitles().containsAll(java.util.Arrays.asList("Central Branch", "Wan Chai Branch", "Mong Kok Branch")));
        // The ticket info arrives asynchronously from the stub server, so the test polls for up to
        // 5000 ms before requiring at least one result.
        Screens.until(() -> main.getBaseApplication().getBranchTicketInfo() != null, 5000);
        assertTrue(main.getBaseApplication().getBranchTicketInfo().getResult().size() > 0);

        // district filter: Hong Kong Island, then Wan Chai
        View filter = branch.getView().findViewById(R.id.fvHeader);
        // Tapping the category header opens the two-level region list that is read below.
        Screens.tap(filter.findViewById(R.id.ll_category));
        ListView regions = filter.findViewById(R.id.lv_left);
        // No view and id 0 are passed, so the row is chosen only by the position that indexOf
        // found.
        regions.performItemClick(null, indexOf(regions, "Hong Kong Island"), 0);
        ListView districts = filter.findViewById(R.id.lv_right);
        districts.performItemClick(null, indexOf(districts, "Wan Chai"), 0);
        // Runs main-looper tasks due within the next 300 ms, so work the filter posts with a short
        // delay happens before markers are read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Screens.idle();
        // Exact equality: the map must have been redrawn with the Wan Chai branch alone, since any
        // marker still recorded since the last clear would break it.
        assertEquals(java.util.Collections.singletonList("Wan Chai Branch"), markerTitles());
    }

    @Test
    public void searchListFindsABranchAndOffersItsPhoneAndFax() throws Exception {
        MainActivity main = Screens.main();
        // The map's search bar replaces the map with the branch list fragment, which is cast on
        // the next line.
        Screens.tap(openMap(main).getView().findViewById(R.id.llSearch));
        BranchListFragment list = (BranchListFragment) main.getCurrentFragment();
        Screens.tap(list.getView().findViewById(R.id.tvInput));
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.etInput);
        input.setText("Mong Kok");
        // Submits the query as the keyboard's search key would; the list must then hold exactly
        // one row.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.idle();
        RecyclerView rows = list.getView().findViewById(R.id.rvBranch);
        assertEquals(1, rows.getChildCount()); // one row shown
        View row = rows.getChildAt(0);
        assertEquals("Mong Kok Branch", ((TextView) row.findViewById(R.id.tvName)).getText().toString());

        // The fax icon shows a dialog with the branch's fax number; its confirm button is pressed
        // to dismiss it before the phone icon is tried.
        row.findViewById(R.id.ivFAX).performClick();
        Screens.idle();
        assertEquals("2332 1111", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        Screens.press(R.id.btnConfirm);
        row.findViewById(R.id.ivPhone).performClick();
        Screens.idle();
        // Confirming the phone dialog starts a dial intent, read back as the application's next
        // started activity; the number keeps its space.
        Screens.press(R.id.btnConfirm);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:2332 0000", dial.getDataString());
    }

    /** The search list's mic: the spoken words are searched and list the branch they name. */
    @Test
    public void spokenSearchListsTheBranch() throws Exception {
        // The record-audio permission is granted before the mic is tapped, so the tap reaches a
        // speech recognizer that the test can read back from the shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity main = Screens.main();
        Screens.tap(openMap(main).getView().findViewById(R.id.llSearch));
        // After the search bar opens the list, its search dialog is already the latest dialog, so
        // its mic is tapped directly.
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ivMic));
        Bundle heard = new Bundle();
        // One recognition candidate, delivered by triggerOnResults as a finished recognition would
        // deliver it.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.Arrays.asList("Mong Kok")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        Screens.idle();
        RecyclerView rows = main.getCurrentFragment().getView().findViewById(R.id.rvBranch);
        assertEquals(1, rows.getChildCount());
        assertEquals("Mong Kok Branch", ((TextView) rows.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    /** The list handle under the loaded map, before any action: the list starts open and its tap folds it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listHandleFoldsTheList() throws Exception {
        MainActivity main = Screens.main();
        // The bottom sheet lives in the map fragment's view; BottomSheetBehavior.from throws if
        // the view does not carry that behavior.
        View sheet = openMap(main).mapFragment.getView().findViewById(R.id.llBottom);
        AppStartTest.show(main, "branch-map");
        Screens.tap(sheet.findViewById(R.id.ivExpand));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
    }

    /** The map's mic: the spoken word opens the search list, which lists the branch it names. */
    @Test
    public void mapMicListsTheSpokenBranch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity main = Screens.main();
        Screens.tap(openMap(main).getView().findViewById(R.id.ivMic));
        Bundle heard = new Bundle();
        // "Hennessy" is not part of "Wan Chai Branch", yet that branch is the single row. So the
        // spoken search must match some branch field other than the displayed name.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.Arrays.asList("Hennessy")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        Screens.idle();
        RecyclerView rows = ((BranchListFragment) main.getCurrentFragment()).getView().findViewById(R.id.rvBranch);
        assertEquals(1, rows.getChildCount());
        assertEquals("Wan Chai Branch", ((TextView) rows.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    /** The portal's banknote reservation entry, map then list page by the search bar: its rows have the feature, its Services tab ticks only it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void banknoteReservationListTicksOnlyItsFeature() throws Exception {
        AppConstants.domainUrl = AppConstants.domainOverride; // the portal host, as the launch sets it
        MainActivity main = Screens.main();
        Screens.branchDatabase(main);
        // Here the banknote reservation link is taken from the portal links of the built main page
        // URL and followed, instead of the bridge call that openMap uses.
        Screens.follow(((MbkFragment) main.getCurrentFragment()).getWebView(),
                Portal.links(main.getBaseApplication().buildMainPageUrl()).get("banknoteReservation"));
        Screens.until(() -> FakeMap.LISTENERS.containsKey("setOnMapLoadedCallback"), 3000);
        FakeMap.loaded();
        // For this entry, any marker is enough before the search bar is used.
        Screens.until(() -> !FakeMap.MARKERS.isEmpty(), 5000);
        Screens.tap(main.getCurrentFragment().getView().findViewById(R.id.llSearch));
        View list = main.getCurrentFragment().getView();
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.etInput);
        // All three branch names contain "Branch", yet only Central Branch is listed. So this
        // entry limits the list to branches offering the feature.
        input.setText("Branch");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screens.idle();
        RecyclerView rows = list.findViewById(R.id.rvBranch);
        assertEquals(1, rows.getChildCount());
        assertEquals("Central Branch", ((TextView) rows.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        // The filter opens the Services tab; each ticked feature's English name is collected in
        // adapter order.
        Screens.tap(list.findViewById(R.id.ll_filter));
        AppStartTest.show(main, "branch-banknote-list");
        ListView services = list.findViewById(R.id.lvFeature);
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            FeatureData feature = (FeatureData) services.getAdapter().getItem(i);
            if (feature.isSelected()) ticked.add(feature.getNameEn());
        }
        // Exactly one ticked feature is allowed, and it must be the banknote one.
        assertEquals(java.util.Collections.singletonList("Banknote reservation"), ticked);
    }

    /** A row's service button: the chooser, then the ticket the home page keeps, which the server says is in the queue. */
    @Test
    public void rowShowsItsDetailsAndServicesAndOpensMyTicket() throws Exception {
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        // The ticket reference T0001 is cached through the home bridge before the map opens, so
        // the rows and the queue check can use it.
        Screens.call(home.getWebView(), "cacheToLocal", "{\"token\":\"c1\",\"dataType\":\"tktRefNo\",\"cacheData\":\"T0001\"}");
        BranchFragment branch = openMap(main);
        // Row content waits on both banknotes and ticket info from the stub server.
        Screens.until(() -> main.getBaseApplication().getBanknotes() != null && main.getBaseApplication().getBranchTicketInfo() != null, 5000);
        Screens.idle();
        RecyclerView rows = branch.mapFragment.getView().findViewById(R.id.rvBranch);
        // Without a measure and layout pass the RecyclerView has no child rows and getChildAt
        // returns null. The 1080 by 1920 bounds put their centre at (540, 960), the pixel FakeMap
        // maps the camera centre to.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        View central = rows.getChildAt(0);
        assertEquals("Central Branch", ((TextView) central.findViewById(R.id.tvName)).getText().toString());
        assertEquals(main.getString(R.string.branch_order), ((TextView) central.findViewById(R.id.tvOrder)).getText().toString());
        // The waiting count comes from the stub server's ticket info; the second row has no order
        // area at all.
        assertEquals("5", ((TextView) central.findViewById(R.id.tvWaitingNo)).getText().toString());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.rlOrder).getVisibility());

        // Tapping a row opens its marker's info window, which FakeMap records by the marker's
        // title.
        central.findViewById(R.id.itemBranch).performClick();
        assertEquals("Central Branch", FakeMap.infoWindow);

        central.findViewById(R.id.rlOrder).performClick();
        Screens.idle();
        android.widget.PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Screens.tap(chooser.getContentView().findViewById(R.id.tvCollectingTickets));
        // The queue dialog is polled for up to 5000 ms, since the ticket check goes through the
        // server first.
        Screens.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null, 5000);
        assertEquals(main.getString(R.string.branch_myqueuing),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        Screens.press(R.id.btnConfirm);
        Screens.until(() -> main.getCurrentFragment() instanceof MbaFragment, 3000);
        Bundle args = main.getCurrentFragment().getArguments();
        // The next screen gets the queuing banner and the selected branch, id 101, in its
        // arguments, and the chooser popup must be closed by then.
        assertEquals("https://127.0.0.1/main17/index.jsp?menuId=MYQUEUING", ((EBanner) args.getSerializable("ebanner.key")).getAosUrl());
        assertEquals(101, ((BranchData) args.getSerializable("branch_selected.key")).getBocbranchid());
        assertTrue(!chooser.isShowing());
    }
}
