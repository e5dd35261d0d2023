/*
 * Checks that the server's per-branch ticketing flags and waiting numbers reach the rows of a
 * BranchListAdapter. First, banknotes and branch ticket info are loaded into the BaseApplication.
 * Next, a two-branch adapter is built, shown in an unattached RecyclerView, and registered as the
 * application's state listener. Finally HttpUtils.loadTicketBranches runs, and after the looper
 * idles each row's label, waiting number and waiting panel are read. Screens supplies the server,
 * the main activity and the waits; tearDown stops the server.
 */
package com.brilalix.com.network;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.adapter.BranchListAdapter;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.bean.BranchTicketInfoBean;
import com.brilalix.com.branch.BranchListFragment;
import com.brilalix.com.branch.Screens;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.network.callback.BranchTicketCallback;
import com.brilalix.com.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StubServer;

/** The queue server's ticketing flags and waiting numbers reach the branch rows, as the branch page joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class TicketBranchesTest {
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Screens.serve();
        main = Screens.main();
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the branch id and English name are set; every other BranchData field keeps its default.
     */
    private static BranchData branch(int code, String name) {
        BranchData data = new BranchData();
        data.setBocbranchid(code);
        data.setNameEn(name);
        return data;
    }

    /**
     * The RecyclerView is never attached to a window, so it is measured and laid out by hand
     * inside 1080x1920 before children are read. Every call lays out again, so a row reflects the
     * adapter's latest state. With two short rows and no scrolling, child index equals adapter
     * position.
     */
    private static View row(RecyclerView rows, int index) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows.getChildAt(index);
    }

    private static String label(RecyclerView rows, int index) {
        return ((TextView) row(rows, index).findViewById(R.id.tvOrder)).getText().toString();
    }

    @Test
    public void ticketingFlagsAndWaitingNumbersReachTheBranchRows() throws Exception {
        // Both loads run at once; the wait below ends only when both results are stored on the
        // application, or after 5000.
        AppUtils.getInstance().fetchBanknotes(main, new Handler(Looper.getMainLooper()));
        ServerApi.getInstance().loadBranchTicketInfo(main, new BranchTicketCallback(main) {
            @Override
            public void onResponse(Object response) {
                main.getBaseApplication().setBranchTicketInfo((BranchTicketInfoBean) response);
            }
        });
        Screens.until(() -> main.getBaseApplication().getBanknotes() != null && main.getBaseApplication().getBranchTicketInfo() != null, 5000);

        List<BranchData> branches = new ArrayList<>();
        branches.add(branch(104, "Central Branch"));
        branches.add(branch(105, "Wan Chai Branch"));
        BranchListAdapter adapter = new BranchListAdapter(main, new BranchListFragment(), R.layout.item_branch_list, branches);
        RecyclerView rows = new RecyclerView(main);
        rows.setLayoutManager(new LinearLayoutManager(main));
        rows.setAdapter(adapter);
        // The test never refreshes the adapter itself, so the row changes asserted at the end
        // depend on this registration.
        main.getBaseApplication().setAppStateListener(adapter);
        String enabled = main.getString(R.string.branch_collecting_tickets);
        // Before loadTicketBranches runs, branch 105 in row 1 already shows the collecting-tickets
        // label.
        assertEquals(enabled, label(rows, 1));

        final List<Map<String, Boolean>> loaded = new ArrayList<>();
        // loaded::add is the callback; each result is a map from branch id as text to its
        // ticketing flag.
        HttpUtils.loadTicketBranches(main, loaded::add);
        Screens.until(() -> !loaded.isEmpty(), 5000);
        assertEquals(Boolean.TRUE, loaded.get(0).get("104"));
        assertEquals(Boolean.FALSE, loaded.get(0).get("105"));

        // Lets work posted to the main looper run before the rows are laid out and read again.
        Screens.idle();
        assertEquals(enabled, label(rows, 0));
        // Branch 104 is enabled, so its row shows the waiting number the server gave, "5".
        assertEquals("5", ((TextView) row(rows, 0).findViewById(R.id.tvWaitingNo)).getText().toString());
        assertEquals(main.getString(R.string.branch_collecting_tickets_disable), label(rows, 1));
        // Branch 105 is disabled, so besides the disabled label its waiting panel is GONE.
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.rlWating).getVisibility());
    }
}
