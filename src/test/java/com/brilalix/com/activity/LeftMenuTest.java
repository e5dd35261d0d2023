package com.brilalix.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.Screens;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.FileStorage;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.widget.leftmenu.keyboard.MenuDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/** The left menu as MainActivity builds it: opened from the portal, its tree, hot words, search, items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class LeftMenuTest {
    private StubServer server;
    private MainActivity main;
    private WebView portal;
    private RecyclerView functions;

    @Before
    public void open() throws Exception {
        LanguageUtil.changeLanguage(RuntimeEnvironment.getApplication(), "en");
        // a fresh process: the menu data is read again (its rows keep their open/selected marks)
        ReflectionHelpers.setStaticField(MenuDataManager.class, "instance", null);
        server = Screens.serve();
        // as the launch sets them: the portal host from the menu's NEWMOBILEBANKING, the bank's menu addresses
        AppConstants.domainUrl = AppConstants.domainOverride;
        AppConstants.menuUrlPath = "/brilalix_main/MenuUrl.json";
        main = Screens.main();
        portal = ((MbkFragment) main.getCurrentFragment()).getWebView();
        Screens.call(portal, "isReadyCallFunc", "{\"isReady\":\"Y\",\"hasLeftMenu\":\"Y\"}");
        functions = main.findViewById(R.id.rvFunctions);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void portalMenuButtonOpensTheDrawerOnTheTopLevel() throws Exception {
        assertTrue(openDrawer().isDrawerOpen(Gravity.LEFT));
        assertTrue(AppConstants.isFirstLaunchFlag); // the menu's own drawer listener saw it open
        assertEquals(Arrays.asList("Accounts", "Investment", "Branches"), titles());
    }

    @Test
    public void menuOpensThreeLevelsFromTheBundledMenu() throws Exception {
        tap("Accounts");
        assertEquals(Arrays.asList("Accounts", "Account Enquiry", "Transfer", "Investment", "Branches"), titles());
        tap("Account Enquiry");
        assertEquals(Arrays.asList("Accounts", "Account Enquiry", "Balance", "Transaction History", "Transfer",
                "Investment", "Branches"), titles());
    }

    @Test
    public void theMenuOpenedAfterALanguageChangeShowsItsRowsInThatLanguage() throws Exception {
        tap("Accounts"); // a row opened, no item chosen
        LanguageUtil.changeLanguage(RuntimeEnvironment.getApplication(), "zh_TW");
        openDrawer();
        assertEquals(Arrays.asList("賬戶", "投資", "分行"), titles());
    }

    @Test
    public void menuItemsOpenTheirPages() throws Exception {
        tap("Accounts");
        tap("Account Enquiry");
        tap("Balance");
        // no address for it in the server's menu addresses: the portal opens it by its id
        Screens.until(() -> String.valueOf(shadowOf(portal).getLastEvaluatedJavascript()).contains("appInvoke"), 5000);
        assertTrue(shadowOf(portal).getLastEvaluatedJavascript(),
                shadowOf(portal).getLastEvaluatedJavascript().startsWith("javascript:appInvoke('BALANCE',{"));

        tap("Branches");
        tap("My Tickets");
        // an address in the server's menu addresses: the web page opens on it
        Screens.until(() -> main.getCurrentFragment() instanceof MbaFragment, 5000);
        EBanner page = (EBanner) main.getCurrentFragment().getArguments().getSerializable("ebanner.key");
        assertEquals("ebanner_from_leftmenu", page.getType());
        assertEquals("https://127.0.0.1/main17/index.jsp?menuId=MYQUEUING", page.getAosUrl());
    }

    /** A menu whose Transfer item comes without an id: the item chosen, the menu opens again. */
    @Test
    public void theMenuOpensAgainAfterAnItemWithoutAnIdWasChosen() throws Exception {
        FileStorage.writeFile(main, FileUtil.readAssetText(main, "PreMainMenu.json").replace("\"id\": \"M01\", ", ""), "PreMainMenu.json");
        stop();
        open();
        tap("Accounts");
        tap("Transfer");
        assertTrue(openDrawer().isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void touchingTheSearchBoxShowsTheHotKeywordsAndATapBesideThemReturnsToTheMenu() throws Exception {
        openDrawer();
        touchSearch();
        ViewGroup hot = main.findViewById(R.id.zflHotSearch);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < hot.getChildCount(); i++) {
            words.add(((TextView) hot.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        assertEquals(Arrays.asList("Transfer", "Time Deposit", "Funds"), words);
        assertTrue(hot.isShown());
        assertFalse(functions.isShown());

        Screens.tap(main.findViewById(R.id.fltLeft));
        assertTrue(functions.isShown());
        assertFalse(hot.isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchListsTheServersMatchingFunctionsOrSaysThereAreNone() throws Exception {
        openDrawer();
        EditText search = main.findViewById(R.id.etSearch);
        search.setText("f");
        StubServer bank = StubServer.startTls(443); // https://m.bank.example: the hosts file's 127.0.0.1
        RecyclerView results = main.findViewById(R.id.rvResult);
        View error = main.findViewById(R.id.tvSearchError);
        try {
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Screens.until(() -> results.getVisibility() == View.VISIBLE, 5000);
            AppStartTest.show(main, "menu-search");
            // every match on the screen at once in place of the menu rows, and no error text with them
            assertEquals(Arrays.asList("Transfer", "Foreign Exchange", "Funds"), texts(results, R.id.tvName));
            assertTrue(results.isShown());
            assertFalse(functions.isShown() || error.isShown());

            // the field's delete: the word is gone, the recent searches in place of the rows
            Screens.tap(main.findViewById(R.id.ivDelete));
            assertEquals("", search.getText().toString());
            assertTrue(main.findViewById(R.id.zflHistorySearch).isShown());
            assertFalse(results.isShown());

            search.setText("mars");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Screens.until(error::isShown, 5000);
        } finally {
            bank.stop();
        }
        // the error text alone, in place of the rows and the hot words
        assertTrue(error.isShown());
        assertFalse(results.isShown() || main.findViewById(R.id.tvHotSearch).isShown());
        // cancel: the menu again
        Screens.tap(main.findViewById(R.id.tvCancel));
        assertTrue(functions.isShown());
        assertFalse(error.isShown());
    }

    /** A search result whose web page has no address in the menu addresses: the portal opens the result's own function. */
    @Test
    public void searchResultWithoutAnAddressOpensItsFunctionInThePortal() throws Exception {
        openDrawer();
        StubServer bank = StubServer.startTls(443); // https://m.bank.example: the hosts file's 127.0.0.1
        try {
            EditText search = main.findViewById(R.id.etSearch);
            search.setText("transfer");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView results = main.findViewById(R.id.rvResult);
            Screens.until(results::isShown, 5000);
            assertEquals(Arrays.asList("Transfer"), texts(results, R.id.tvName)); // M01, its web page "transfer"
            Screens.tap(results.getChildAt(0).findViewById(R.id.tvName));
            Screens.until(() -> String.valueOf(shadowOf(portal).getLastEvaluatedJavascript()).contains("appInvoke"), 5000);
        } finally {
            bank.stop();
        }
        assertTrue(shadowOf(portal).getLastEvaluatedJavascript(),
                shadowOf(portal).getLastEvaluatedJavascript().startsWith("javascript:appInvoke( 'M01',{"));
    }

    private DrawerLayout openDrawer() throws Exception {
        Screens.call(portal, "showLeftMenu", "{\"currentFnId\":\"HOME\",\"srcApp\":\"MBK\"}");
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // the drawer slides in as frames are drawn
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
        return drawer;
    }

    private void touchSearch() throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        main.findViewById(R.id.etSearch).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Screens.idle();
    }

    private List<String> titles() throws InterruptedException {
        return texts(functions, R.id.tvTitle);
    }

    /** The rows' texts, as the list lays them out. */
    private static List<String> texts(RecyclerView list, int id) throws InterruptedException {
        Screens.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void tap(String title) throws InterruptedException {
        titles();
        for (int i = 0; i < functions.getChildCount(); i++) {
            View row = functions.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
                row.performClick();
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
