/*
 * Drives the branch page against a stub server and checks two things. Choosing services in the
 * filter narrows the map's markers to the branches offering any of them, and sorting by distance
 * orders the branches and labels a near one in metres and a far one with the mile text. Each test
 * gets a fresh server, MainActivity and branch database from Screens, and the server is stopped
 * afterwards.
 */
package com.brilalix.com.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.ListView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.branch.BranchFragment;
import com.brilalix.com.branch.FakeMap;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.Screens;
import com.brilalix.com.db.branch.BranchDao;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FeatureData;
import com.brilalix.com.utils.AppUtils;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** The branch database as the branch page searches it: by the services a branch offers, and by distance. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class, shadows = FakeMap.ShadowMapView.class)
public class BranchSearchTest {
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Screens.serve();
        main = Screens.main();
        Screens.branchDatabase(main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void featureFilterKeepsBranchesOfferingAnyChosenService() throws Exception {
        // Opens the nearby-branch page by calling openNearbyBranch on the portal's web view with a
        // token payload.
        Screens.call(((MbkFragment) main.getCurrentFragment()).getWebView(), "openNearbyBranch", "{\"token\":\"n1\"}");
        // Markers are awaited only after the map has registered its load callback, and
        // FakeMap.loaded() is fired after that so the page hears it.
        Screens.until(() -> FakeMap.LISTENERS.containsKey("setOnMapLoadedCallback"), 3000);
        FakeMap.loaded();
        Screens.until(() -> FakeMap.MARKERS.size() >= 3, 5000);
        View filter = ((BranchFragment) main.getCurrentFragment()).getView().findViewById(R.id.fvHeader);
        Screens.tap(filter.findViewById(R.id.ll_filter));

        ListView services = filter.findViewById(R.id.lvFeature);
        // Every feature is set, not only the two wanted, so any earlier selection is cleared and
        // just Safe Deposit Box and Foreign Currency stay chosen.
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            FeatureData feature = (FeatureData) services.getAdapter().getItem(i);
            feature.setSelected("Safe Deposit Box".equals(feature.getNameEn()) || "Foreign Currency".equals(feature.getNameEn()));
        }
        Screens.tap(filter.findViewById(R.id.btnSearch));
        // The main looper is advanced 300 ms before the final idle, so work the search posts with
        // a delay also runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Screens.idle();
        List<String> titles = new ArrayList<>();
        for (MarkerOptions m : FakeMap.MARKERS) titles.add(m.getTitle());
        // Exact equality checks both which markers remain and their order; a branch offering
        // either chosen service is kept.
        assertEquals(Arrays.asList("Central Branch", "Mong Kok Branch"), titles);
    }

    @Test
    public void branchesAreSortedByDistanceWithMetresNearbyAndMilesBeyond() {
        List<BranchData> branches = BranchDao.getInstance().searchBranchesByKeyword("");
        Location here = new Location("gps");
        here.setLatitude(22.2770); // about 300 m from Wan Chai Branch as the map places it
        here.setLongitude(114.1745);
        // Sorts the list in place and fills each branch's distance text from the given location.
        AppUtils.getInstance().sortBranchesByDistance(main, branches, here);

        assertEquals("Wan Chai Branch", branches.get(0).getNameEn());
        assertEquals("Central Branch", branches.get(1).getNameEn());
        assertEquals("Mong Kok Branch", branches.get(2).getNameEn());
        String metres = branches.get(0).getDistance();
        // Wan Chai at roughly 300 m gives a three-digit count followed by the metre text; a two-
        // or four-digit value would not match.
        assertTrue(metres, metres.matches("\\d{3}" + main.getString(R.string.branch_meter)));
        // The farthest branch shows the mile text alone, with no number before it.
        assertEquals(main.getString(R.string.branch_mile), branches.get(2).getDistance());
    }
}
