/*
 * Checks the fund database after it is downloaded from a stub TLS server and searched by English
 * name, Chinese name or fund code. It also checks the null answer when no database file exists,
 * and the favourite-promotion table keyed by promotion id and type. FundDatabase is reset before
 * each test, and promotion() builds the rows that the table tests store.
 */
package com.brilalix.com.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.brilalix.com.db.branch.FavoritePromotionDao;
import com.brilalix.com.db.branch.FundDatabase;
import com.brilalix.com.db.model.FavoritePromotionData;
import com.brilalix.com.db.model.FundData;
import com.brilalix.com.network.callback.FileDownloadCallback;
import com.nortato.Launched;
import com.nortato.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import server.StubServer;

/** The fund database as the app fetches it from the server, and the favourite-promotion table. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Before
    public void forgetEarlierTestsContext() {
        // FundDatabase keeps the first context it is given; each test has its own files folder
        ReflectionHelpers.setStaticField(FundDatabase.class, "instance", null);
    }

    /**
     * Fills only id, type and expiry date, the fields the promotion tests store and compare.
     */
    private static FavoritePromotionData promotion(String id, String type, String expiry) {
        FavoritePromotionData data = new FavoritePromotionData();
        data.setPromotionID(id);
        data.setType(type);
        data.setExpireDate(expiry);
        return data;
    }

    @Test
    public void downloadedFundDatabaseIsSearchedByNameOrCode() throws Exception {
        StubServer server = StubServer.startTls(0);
        try {
            final AppCompatActivity activity = Launched.against(server);
            // A one-element array lets the anonymous callback hand the downloaded file back, since
            // a captured local must be effectively final.
            final File[] saved = new File[1];
            OkHttpUtils.get(activity, server.baseUrl() + "/files/fund.db", null, null,
                    new FileDownloadCallback(activity, activity.getFilesDir().getAbsolutePath(), "fund.db") {
                        @Override
                        public void onResponse(Object response) {
                            saved[0] = (File) response;
                        }
                    });
            // Runs up to 300 idle rounds and stops as soon as the callback has stored the file; if
            // it never does, saved[0] stays null and the next line fails.
            for (int i = 0; i < 300 && saved[0] == null; i++) Launched.idle();
            assertTrue(saved[0].length() > 0);

            // The keyword Equity matches two funds, with Asia Equity Fund first.
            List<FundData> equity = FundDatabase.getInstance(activity).searchFunds("Equity");
            assertEquals(2, equity.size());
            assertEquals("Asia Equity Fund", equity.get(0).getFundNameE());
            assertEquals("F1003", FundDatabase.getInstance(activity).searchFunds("香港").get(0).getFundCd());
            assertEquals("AMC03", FundDatabase.getInstance(activity).searchFunds("F1004").get(0).getFundHseCd());
            // A search with no match gives an empty list, unlike the null answer when the database
            // file is absent.
            assertTrue(FundDatabase.getInstance(activity).searchFunds("no such fund").isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fundSearchWithoutDatabaseAnswersNull() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting fund.db from this test's files folder leaves FundDatabase with nothing to open.
        new File(context.getFilesDir(), "fund.db").delete();
        assertNull(FundDatabase.getInstance(context).searchFunds("Equity"));
    }

    @Test
    public void favouritePromotionsAreKeptPerIdAndType() {
        FavoritePromotionDao dao = new FavoritePromotionDao(RuntimeEnvironment.getApplication());
        assertTrue(dao.saveOrUpdate(promotion("P1", "card", "2026-12-31")));
        assertTrue(dao.saveOrUpdate(promotion("P1", "loan", "2027-01-31")));
        assertTrue(dao.saveOrUpdate(promotion("P2", "card", "2027-03-31")));

        // This has the same id and type as an earlier row, so it replaces that row: the count
        // stays three and the new expiry is read back.
        assertTrue(dao.saveOrUpdate(promotion("P2", "card", "2027-06-30")));
        assertEquals("2027-06-30", dao.findPromotion("card", "P2").getExpireDate());

        List<FavoritePromotionData> all = dao.findAll();
        assertEquals(3, all.size());
        // The row just renewed comes first in findAll.
        assertEquals("P2", all.get(0).getPromotionID());

        // Ids with a suffix after an underscore, such as P2_banner or P1_x, reach the row stored
        // under the part before it.
        assertTrue(dao.deletePromotion("card", "P2_banner"));
        assertNull(dao.findPromotion("card", "P2"));
        assertEquals("P1", dao.findPromotion("card", "P1_x").getPromotionID());
        dao.close();
    }

    @Test
    public void renewingAPromotionOfOneTypeLeavesTheOtherType() {
        FavoritePromotionDao dao = new FavoritePromotionDao(RuntimeEnvironment.getApplication());
        assertTrue(dao.saveOrUpdate(promotion("P1", "card", "2026-12-31")));
        assertTrue(dao.saveOrUpdate(promotion("P1", "loan", "2027-01-31")));

        // Only P1's loan row changes; its card row keeps its earlier expiry.
        assertTrue(dao.saveOrUpdate(promotion("P1", "loan", "2027-02-28")));
        assertEquals("2026-12-31", dao.findPromotion("card", "P1").getExpireDate());
        assertEquals("2027-02-28", dao.findPromotion("loan", "P1").getExpireDate());
        dao.close();
    }
}
