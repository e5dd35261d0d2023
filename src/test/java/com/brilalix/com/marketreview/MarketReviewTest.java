package com.brilalix.com.marketreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.activity.AppStartTest;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.Screens;
import com.brilalix.com.marketreview.bean.ForeignExchangeBean;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.marketreview.detail.MarketProspectDetailFragment;
import com.brilalix.com.marketreview.detail.MarketReviewArticleFragment;
import com.brilalix.com.marketreview.detail.VideoHost;
import com.brilalix.com.widget.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** Market review as the portal's commentary banner opens it, with the reviews the server publishes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MarketReviewTest {
    private StubServer server;
    private MainActivity main;
    private MbkFragment home;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // the review cache is process-wide: a list page of an earlier test would still be its listener
        com.brilalix.com.marketreview.cache.MarketReviewCache.getInstance().setCallback(null);
        server = Screens.serve();
        main = Screens.main();
        home = (MbkFragment) main.getCurrentFragment();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void commentary(String requestParams) throws Exception {
        Screens.call(home.getWebView(), "callAppMotion", "{\"type\":\"3\",\"id\":\"COMMENTARY\""
                + (requestParams == null ? "" : ",\"requestParams\":" + requestParams) + "}");
        Screens.until(() -> !(main.getCurrentFragment() instanceof MbkFragment), 5000);
    }

    @Test
    public void commentaryOpensTheFourTabs() throws Exception {
        commentary(null);
        MarketReviewFragment list = (MarketReviewFragment) main.getCurrentFragment();
        ViewPager pager = list.getView().findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // its back returns to the portal page
        Screens.tap(list.getView().findViewById(R.id.flBack));
        assertTrue(String.valueOf(main.getCurrentFragment()), main.getCurrentFragment() instanceof MbkFragment);
    }

    @Test
    public void categoryOpensItsTab() throws Exception {
        commentary("{\"category\":\"Stocks\"}");
        ViewPager pager = main.getCurrentFragment().getView().findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void reviewWithVideoOpensTheVideoPage() throws Exception {
        commentary("{\"id\":\"MR01\"}");
        assertTrue(String.valueOf(main.getCurrentFragment()), main.getCurrentFragment() instanceof VideoHost);
        assertEquals("Daily house view", ((android.widget.TextView) main.getCurrentFragment().getView()
                .findViewById(R.id.tvVideoTitle)).getText().toString());
        // its "more" opens the list page on the video's category, the review among its rows
        Screens.tap(main.getCurrentFragment().getView().findViewById(R.id.ivListMore));
        ViewPager pager = ((MarketReviewFragment) main.getCurrentFragment()).getView().findViewById(R.id.viewPager);
        assertEquals("Daily house view", ((TextView) rows(pager, 0).getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    /** The video page's controls: each shows its first picture and, on the video its picture started, takes a tap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoControlsTakeTaps() throws Exception {
        View page = videoPage();
        AppStartTest.show(main, "market-video");
        int[] controls = {R.id.ivPlayOrPause, R.id.ivControl, R.id.ivVolume, R.id.ivFullScreen};
        for (int id : controls) assertNotNull(((ImageView) page.findViewById(id)).getDrawable());
        // the cover lies over the player: the picture starts the video, then the player shows its controls
        Screens.tap(page.findViewById(R.id.ivVideoThumbnail));
        prepared();
        Screens.tap(page.findViewById(R.id.rlVideoPlayer));
        for (int id : controls) Screens.tap(page.findViewById(id));
        assertEquals(View.GONE, page.findViewById(R.id.rlToolBar).getVisibility()); // full screen
    }

    /** A finger's tap at the centre of the video's picture starts the video: the cover is gone and the player shows its length. */
    @Test
    public void tapOnThePictureStartsTheVideo() throws Exception {
        View page = videoPage();
        Screens.touch(page.findViewById(R.id.ivVideoThumbnail));
        prepared();
        assertEquals("01:23", ((TextView) page.findViewById(R.id.tvEndTime)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.rltVideoCover).getVisibility());
    }

    /** Back while the video's picture still downloads: the download ends after the page is gone and crashes nothing. */
    @Test
    public void backDuringThePictureDownload() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        server.route("/thumbnails/", request -> {
            asked.countDown();
            answer.await(5, TimeUnit.SECONDS);
            return StubServer.Response.text(404, "");
        });
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            commentary("{\"id\":\"MR01\"}");
            VideoHost page = (VideoHost) main.getCurrentFragment();
            page.loadThumbnail(server.baseUrl() + "/thumbnails/market_01.png");
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            Screens.tap(page.getView().findViewById(R.id.ivBack));
            assertTrue(!page.isAdded());
            answer.countDown();
            Screens.until(() -> !crashes.isEmpty(), 2000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
    }

    /** A button of the video page that opens a web page, its question cancelled: no loading is left over the page. */
    @Test
    public void webButtonCancelledLeavesNoLoading() throws Exception {
        String reviews = new String(Files.readAllBytes(new File(StubServer.dataDir(), "net-core/json/MarketDynamics.json").toPath()), StandardCharsets.UTF_8);
        server.route("/brilalix_main/CQ/json/MarketDynamics.json", request -> StubServer.Response.json(reviews.replaceFirst(
                "\"buttons\": \\[\\]", "\"buttons\": [{\"buttonName\": \"Open an account\", \"buttonURL\": \"https://127.0.0.1/open\"}]")));
        commentary("{\"id\":\"MR01\"}");
        Screens.tap(((ViewGroup) main.getCurrentFragment().getView().findViewById(R.id.lltButtonType)).getChildAt(0));
        Screens.press(R.id.btnCancel);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof LoadingDialog && dialog.isShowing());
        assertFalse(main.isButtonActionRunning());
    }

    /** The video review opened by id, its player told the video's length (01:23), which it prepares when {@link #prepared} says. */
    private View videoPage() throws Exception {
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://127.0.0.1/files/market_01.mp4"), new ShadowMediaPlayer.MediaInfo(83000, -1));
        commentary("{\"id\":\"MR01\"}");
        return main.getCurrentFragment().getView();
    }

    /** The player has the video ready once the page asked for it and listens (it asks on a thread of its own). */
    private void prepared() throws Exception {
        Screens.until(() -> player.getOnPreparedListener() != null, 5000);
        player.invokePreparedListener();
        Screens.idle();
    }

    /** An article opened by id: its Back leaves it for the portal page and clears the review cache. */
    @Test
    public void articleBackReturnsToThePortal() throws Exception {
        commentary("{\"id\":\"MR05\"}");
        MarketReviewArticleFragment article = (MarketReviewArticleFragment) main.getCurrentFragment();
        MarketReviewCache cache = MarketReviewCache.getInstance();
        Screens.tap(article.getView().findViewById(R.id.ivBack));
        assertTrue(String.valueOf(main.getCurrentFragment()), main.getCurrentFragment() instanceof MbkFragment);
        assertTrue(!article.isAdded());
        assertTrue(cache != MarketReviewCache.getInstance());
    }

    @Test
    public void currencyOutlookOpensTheForeignExchangePage() throws Exception {
        commentary("{\"id\":\"MP01\"}");
        assertTrue(String.valueOf(main.getCurrentFragment()), main.getCurrentFragment() instanceof MarketProspectDetailFragment);
    }

    /** The rows of a tab of the list page, laid out. */
    private static RecyclerView rows(ViewPager pager, int tab) {
        RecyclerView rows = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fundArticleOpensFromItsTab() throws Exception {
        commentary("{\"category\":\"Funds\"}");
        View page = AppStartTest.show(main, "market-review").getCurrentFragment().getView();
        // the page's title and its tabs on the screen, above the tab's reviews
        assertTrue(page.findViewById(R.id.tvTitle).getGlobalVisibleRect(new Rect()) && page.findViewById(R.id.pst).getGlobalVisibleRect(new Rect()));
        ViewPager pager = page.findViewById(R.id.viewPager);
        Screens.tap(rows(pager, 3).getChildAt(0).findViewById(R.id.lltStock));
        View article = ((MarketReviewArticleFragment) main.getCurrentFragment()).getView();
        assertEquals("Fund focus", ((TextView) article.findViewById(R.id.tvForeignChangeTitle)).getText().toString());
        assertEquals("Monthly fund review", ((TextView) article.findViewById(R.id.tvForeignChangeSubTitle)).getText().toString());
        assertEquals("2026/12/10", ((TextView) article.findViewById(R.id.tvForeignChangeDate)).getText().toString());
        assertTrue(shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("bond funds"));
        // its PDF download, once confirmed, hands the PDF's link to the browser
        Screens.tap(article.findViewById(R.id.tvForeignChangePDF));
        Screens.press(R.id.btnConfirm);
        assertEquals("https://127.0.0.1/files/fund_review.pdf", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The article's share dialog: with no app installed a pick shows "app not found"; WhatsApp's and LINE's start their app's share screen. */
    @Test
    public void articleSharesToWhatsAppAndLine() throws Exception {
        commentary("{\"id\":\"MR05\"}");
        View article = ((MarketReviewArticleFragment) main.getCurrentFragment()).getView();
        assertNull(share(article, R.id.rltWhatsApp));
        assertEquals(main.getString(R.string.not_found_app), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        Screens.press(R.id.btnConfirm);
        ComponentName whatsApp = install("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
        ComponentName line = install("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity", "LINE");
        assertEquals(whatsApp, share(article, R.id.rltWhatsApp).getComponent());
        Intent toLine = share(article, R.id.rltLine);
        assertEquals(line, toLine.getComponent());
        assertEquals("Fund focus\n", toLine.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A share target as an installed app declares it: a plain-text send activity with its label. */
    private ComponentName install(String pkg, String activity, String label) throws Exception {
        ComponentName app = new ComponentName(pkg, activity);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = label;
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, send);
        return app;
    }

    /** Taps the article's share, then a pick of its dialog; the activity that starts, if any. */
    private Intent share(View article, int pick) throws Exception {
        Screens.tap(article.findViewById(R.id.ivShare));
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(pick));
        return shadowOf(main).getNextStartedActivity();
    }

    /** The fund tab was opened last, so its page hears the reload (a review link of the portal). */
    @Test
    public void fundTabKeepsItsListWhenReviewsReload() throws Exception {
        commentary(null);
        ViewPager pager = main.getCurrentFragment().getView().findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        Screens.idle();
        pager.setCurrentItem(3);
        Screens.idle();
        Screens.follow(home.getWebView(), "appAction:key=COMMENTARY&data=MR05");
        Screens.until(() -> main.getCurrentFragment() instanceof MarketReviewArticleFragment, 5000);
        assertEquals(1, rows(pager, 3).getAdapter().getItemCount());
    }

    /** Swiped to the last tab and back to the first, whose page was thus opened last; its daily list chosen, the reviews reload and it still lists the daily review. */
    @Test
    public void dailyListStaysWhenReviewsReload() throws Exception {
        commentary(null);
        ViewPager pager = main.getCurrentFragment().getView().findViewById(R.id.viewPager);
        for (int tab : new int[]{1, 2, 3, 2, 1, 0}) {
            pager.setCurrentItem(tab);
            Screens.idle();
        }
        Screens.tap(((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.tvDay));
        assertEquals("Daily house view", ((TextView) rows(pager, 0).getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        Screens.follow(home.getWebView(), "appAction:key=COMMENTARY&data=MR05");
        Screens.until(() -> main.getCurrentFragment() instanceof MarketReviewArticleFragment, 5000);
        assertEquals(1, rows(pager, 0).getAdapter().getItemCount());
        assertEquals("Daily house view", ((TextView) rows(pager, 0).getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    /** The article filter on the fund category lists what the text filter lists: the currency outlook, then the fund article. */
    @Test
    public void articleFilterListsTheArticles() throws Exception {
        commentary(null);
        assertEquals("MP01 MR05 ", filtered("Funds", "filter_only_article"));
    }

    /** With the foreign-exchange reviews not loaded (their request failed), the article filter of the daily foreign-exchange list still lists the currency outlook. */
    @Test
    public void articleFilterListsTheLoadedSources() throws Exception {
        commentary(null);
        Screens.until(() -> MarketReviewCache.getInstance().isLoaded(), 5000);
        MarketReviewCache.getInstance().setSecondaryVideoBean(null);
        assertEquals("MP01 ", filtered("fx_daily", "filter_only_text"));
    }

    /** The ids of the reviews of a category that a filter of the foreign-exchange tab keeps, once the reviews are loaded. */
    private String filtered(String category, String filter) throws Exception {
        Screens.until(() -> MarketReviewCache.getInstance().isLoaded(), 5000);
        StringBuilder ids = new StringBuilder();
        for (Object review : MarketReviewCache.getInstance().filterList(main, category, true, true, filter)) {
            ids.append(((ForeignExchangeBean) review).getId()).append(' ');
        }
        return ids.toString();
    }
}
