/*
 * Drives the main activity's side drawer. It finds the drawer's views in the activity layout,
 * fills a menu list from MenuDataManager, and runs a search panel whose view state is switched by
 * setSearchState. Clicks on menu items, search results and header controls reach dispatchToPage,
 * either through onMenuItemClick or directly. Based on the current fragment, dispatchToPage posts
 * an EventBus message carrying a JavaScript string, loads the script into the fragment tagged
 * "MBK", or shows the "MBA" fragment. The constructor must run findViews before setupViews and
 * bindListeners, because both use the found views and bindListeners also needs the adapter that
 * setupViews creates. Several calls share state: selectedConfig, pendingAppId, lastFunctionId,
 * lastLanguage, and the searchResults list that the result adapter also holds.
 */
package com.brilalix.com.widget.leftmenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.activity.OperateActivity;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.bean.PreMainMenuConfig;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.StatusBarUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.widget.leftmenu.adapter.LeftMenuItemAdapter;
import com.brilalix.com.widget.leftmenu.adapter.SearchResultAdapter;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;
import com.brilalix.com.widget.leftmenu.bean.KeyWord;
import com.brilalix.com.widget.leftmenu.bean.SearchResultBean;
import com.brilalix.com.widget.leftmenu.bean.UserInfoBean;
import com.brilalix.com.widget.leftmenu.request.MenuUrlRequest;
import com.brilalix.com.widget.leftmenu.callback.LeftMenuCallback;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.widget.leftmenu.keyboard.MenuDataManager;
import com.brilalix.com.widget.leftmenu.view.WrapContentLinearLayoutManager;
import com.brilalix.com.widget.leftmenu.view.ZFlowLayout;
import com.nineoldandroids.view.ViewHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 控制侧滑菜单逻辑
 * <p>
 * 逻辑说明：
 * 1：urlMode为1时，需要从浏览器打开url(引导弹出提示框)
 * 2：selectedConfig记录点击了哪个Item，刷新菜单时重新选中
 * <p>
 * 对外api:
 * 1：openDrawer            -->打开侧滑菜单
 * 2：closeDrawer           -->关闭侧滑菜单
 * 3：setDrawerUnlocked     -->锁定/解锁侧滑菜单 可以通过锁定，阻止侧滑菜单的滑动
 * 4：refreshMenu           -->刷新Menu
 * 5：isDrawerOpen          -->判断侧滑菜单现在是否处于解锁状态
 */
public class LeftMenuView implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener, DrawerLayout.DrawerListener {
    /**
     * Codes accepted by setSearchState. MODE_MENU has no case of its own there and falls into the
     * default branch, which puts the panel back to the plain menu.
     */
    private static final int MODE_SEARCH_CLEARED = 1;
    private static final int MODE_SEARCH_TYPING = 2;
    private static final int MODE_SEARCH_RESULTS = 4;
    private static final int MODE_MENU = 5;
    private static final int MODE_HOT_WORDS = 3;
    private static final String LOG_TAG = "LeftMenuView";

    /**
     * Host activity. Every view is looked up from it, and every navigation, dialog and status bar
     * change goes through it.
     */
    private MainActivity mainActivity;
    private RelativeLayout hotSearchLayout;
    private RelativeLayout hotWordBackLayout;
    private RelativeLayout historyLayout;
    private ImageView deleteIcon;
    private TextView historyText;
    private ZFlowLayout historyFlow;
    private ImageView clearHistoryIcon;
    private TextView hotSearchText;
    private TextView cancelText;
    private EditText searchInput;
    private DrawerLayout drawerLayout;
    private RecyclerView functionList;
    /**
     * Same list object that menuAdapter was built with. refreshMenu clears and refills it in place
     * so the adapter keeps reading this instance.
     */
    private List<PreMainMenuConfig> menuConfigs;
    private boolean renewed = false;
    private boolean marketReviewMode = false;
    private WrapContentLinearLayoutManager layoutManager;
    private LeftMenuItemAdapter menuAdapter;
    /**
     * Id of the last function opened from the drawer. It is set by menu clicks with an id, by
     * search result clicks, and by the "mine" and "setting" header actions, and is read back
     * through getLastFunctionId.
     */
    private String lastFunctionId;
    /**
     * Saved language at the time the menu was last built. refreshMenu compares it with the current
     * saved language to decide whether to rebuild the list.
     */
    private String lastLanguage;
    private LinearLayout leftPanel;
    private ImageView settingIcon;
    private TextView logoutView;
    private TextView loginView;
    private TextView greetingsView;
    private TextView lastLoginView;
    private TextView nameHeadView;
    private LinearLayout navigationHead;
    private LinearLayout thirdLinkList;
    private ZFlowLayout hotSearchFlow;
    private RecyclerView searchResultList;
    private ImageView micIcon;
    private LinearLayout leftFlow;
    private FunctionInfoBean functionInfo;
    private RelativeLayout searchErrorView;
    private TextView searchErrorText;
    private UserInfoBean userInfo;
    /**
     * Id of a clicked search result. The result listener sets it before calling onMenuItemClick,
     * and onMenuItemClick resets it to "" on return. A non-empty value sends onEmpty down its
     * search branch.
     */
    private String pendingAppId;
    /**
     * Shared with searchResultAdapter. performSearch and the delete icon clear it, and
     * showSearchResults appends to it, so the adapter only needs a notify.
     */
    private List<SearchResultBean> searchResults;
    private SearchResultAdapter searchResultAdapter;
    /**
     * This class only ever sets it to true, in dispatchToPage and handleSpecialItem. Other code
     * reads it through isNavigating and may reset it with setNavigating.
     */
    private boolean navigating;
    /**
     * Menu item last clicked. refreshMenu reselects it in the adapter after a refresh, and
     * refreshSelectedConfig can replace it with the stored config of the current function.
     */
    private PreMainMenuConfig selectedConfig;

    /**
     * TYPING and CLEARED only swap the delete and mic icons. HOT_WORDS opens the hot word panel
     * with a cancel button. RESULTS shows the result list. Any other code, in practice MODE_MENU,
     * restores the link list, hides the search panels and empties the input. Emptying the input
     * fires the TextWatcher from bindListeners, which calls back in with MODE_SEARCH_CLEARED.
     */
    private void setSearchState(int stateCode) {
        switch (stateCode) {
            case MODE_SEARCH_TYPING:
                deleteIcon.setVisibility(View.VISIBLE);
                micIcon.setVisibility(View.GONE);
                break;
            case MODE_SEARCH_CLEARED:
                deleteIcon.setVisibility(View.GONE);
                // The mic is made visible only when domainCache is "012". Other values leave its
                // visibility as it was, and findViews hides it for "039".
                if ("012".equals(AppConstants.domainCache)) {
                    micIcon.setVisibility(View.VISIBLE);
                }
                break;
            case MODE_HOT_WORDS:
                cancelText.setVisibility(View.VISIBLE);
                hotWordBackLayout.setVisibility(View.VISIBLE);
                thirdLinkList.setVisibility(View.INVISIBLE);
                searchResultList.setVisibility(View.GONE);
                searchErrorView.setVisibility(View.GONE);
                break;
            case MODE_SEARCH_RESULTS:
                thirdLinkList.setVisibility(View.INVISIBLE);
                searchResultList.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.VISIBLE);
                micIcon.setVisibility(View.GONE);
                hotWordBackLayout.setVisibility(View.GONE);
                searchErrorView.setVisibility(View.GONE);
                break;
            default:
                thirdLinkList.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.GONE);
                cancelText.setVisibility(View.GONE);
                searchInput.setText("");
                if ("012".equals(AppConstants.domainCache)) {
                    micIcon.setVisibility(View.VISIBLE);
                }
                hotWordBackLayout.setVisibility(View.GONE);
                searchResultList.setVisibility(View.GONE);
                hotSearchLayout.setVisibility(View.GONE);
                break;
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        applyDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // The global flag is true while the drawer is open and false after onDrawerClosed.
        // Refreshing here makes language and login changes appear each time the drawer opens.
        AppConstants.isFirstLaunchFlag = true;
        Logger.debug("LeftMenu", "true");
        refreshMenu();
        // Reopening always starts from the menu, so a search left open last time is reset and its
        // input emptied.
        setSearchState(MODE_MENU);
        StatusBarUtils.setStatusBarDarkMode(mainActivity, mainActivity.isLightStatusBar());
    }

    /**
     * Shrinks and shifts the main content (child 0 of the drawer layout) as the drawer slides.
     * offset runs from 1 when closed to 0 when open, so the content scale goes from 1 down to 1 -
     * offsetWithValue and the content moves right by the drawer width times slideOffset.
     */
    private void applyDrawerSlide(View drawerView, float slideOffset) {
        View appView = drawerLayout.getChildAt(0);
        float offset = 1 - slideOffset;
        float titleHeight = (float) DisplayUtils.dpToPx(mainActivity, 45);
        float screenHeightPx = (float) DisplayUtils.getScreenHeight(mainActivity);
        float statusHeight = (float) DisplayUtils.getStatusBarHeight(mainActivity);
        // With 45dp = 135px at density 3, a 2340px screen and a 72px status bar, offsetWithValue =
        // 2 * 135 / 2412 ≈ 0.112. The content then shrinks to about 0.888 of its size when fully
        // open.
        float offsetWithValue = 2 * (titleHeight / (screenHeightPx + statusHeight));
        float appScale = 1 - offsetWithValue + (offsetWithValue * offset);
        ViewHelper.setScaleX(drawerView, 1);
        // Drawer alpha goes from 0.6 when closed to 1.0 when open. At half open (offset 0.5) it is
        // 0.8.
        ViewHelper.setAlpha(drawerView, 0.6f + 0.4f * (1 - offset));
        ViewHelper.setTranslationX(appView, drawerView.getMeasuredWidth() * (1 - offset));
        // The pivot sits at the left edge and vertical middle, so the shrinking content stays
        // attached to the drawer's right edge and centred in height.
        ViewHelper.setPivotX(appView, 0);
        ViewHelper.setPivotY(appView, appView.getMeasuredHeight() / 2);
        appView.invalidate();
        ViewHelper.setScaleX(appView, appScale);
        ViewHelper.setScaleY(appView, appScale);
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        AppConstants.isFirstLaunchFlag = false;
        Logger.debug("LeftMenu", "false");
        // Dark status bar icons are restored only when the activity does not use a light status
        // bar. A light one is left as onDrawerOpened set it.
        if (!mainActivity.isLightStatusBar()) {
            StatusBarUtils.setStatusBarDarkMode(mainActivity, true);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Every state change, whether drag start, settling or idle, hides the soft keyboard so it
        // does not stay up over the drawer or the page behind it.
        hideKeyboard();
    }

    /**
     * A click is recorded only when isCounted equals "Y". The constant comes first in the
     * comparison, so a null isCounted counts as not counted.
     */
    public void recordFunctionUse(FunctionInfoBean functionInfoBean) {
        if ("Y".equals(functionInfoBean.getIsCounted())) {
            MenuDataManager.getInstance().recordFunctionClick(mainActivity, functionInfoBean.getCurrentFnId());
        }
    }

    /**
     * Two paths. With urlMode 1 the item is marked selected and a confirm dialog offers to open
     * its aosUrl outside the app. Otherwise the drawer closes, handleSpecialItem gets the first
     * chance, and the remaining ids go to MenuUrlRequest. onEmpty and onSuccess then dispatch to
     * the MBK or MBA page.
     */
    private void onMenuItemClick(final PreMainMenuConfig preMainMenuConfig) {
        this.selectedConfig = preMainMenuConfig;
        if (preMainMenuConfig.getUrlMode() == 1) {
            menuAdapter.selectConfig(selectedConfig);
            String msgFormat;
            // With an empty title, the message variant without a placeholder is used. Otherwise
            // the title is formatted into the localized question.
            if (TextUtils.isEmpty(preMainMenuConfig.getTitle())) {
                msgFormat = LanguageUtil.getLocalizedString(mainActivity, R.string.open_in_a_new_browser_question_no_title);
            } else {
                msgFormat = String.format(LanguageUtil.getLocalizedString(mainActivity, R.string.open_in_a_new_browser_question), preMainMenuConfig.getTitle());
            }
            DialogUtils.showTwoButtonDialog(mainActivity, msgFormat
                    , LanguageUtil.getLocalizedString(mainActivity, R.string.common_affirm)
                    , LanguageUtil.getLocalizedString(mainActivity, R.string.common_cancel)
                    , new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                            // An empty aosUrl makes the confirm button do nothing. Any exception
                            // from decoding or starting the activity ends the attempt without a
                            // message.
                            if (!TextUtils.isEmpty(preMainMenuConfig.getAosUrl())) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    // The stored URL is percent-decoded as UTF-8 before parsing,
                                    // so %2F becomes "/" and %3A becomes ":" in the Uri handed to
                                    // ACTION_VIEW.
                                    Uri content_url = Uri.parse(URLDecoder.decode(preMainMenuConfig.getAosUrl(), "UTF-8"));
                                    intent.setData(content_url);
                                    mainActivity.startActivity(intent);
                                } catch (Exception e) {

                                }

                            }
                        }
                    }, null).show();
        } else {
            // The drawer closes before any special handling or request, so each later navigation
            // happens with the drawer shut.
            closeDrawer();
            if (!handleSpecialItem(preMainMenuConfig)) {
                // Only a non-empty id replaces lastFunctionId. An item without an id keeps the
                // previous value.
                if (!TextUtils.isEmpty(preMainMenuConfig.getId())) {
                    this.lastFunctionId = preMainMenuConfig.getId();
                }
                // One of four callbacks follows. onFailure shows the network prompt, onException
                // the certificate prompt, onSuccess opens the returned URL, and onEmpty invokes
                // the function by id in the MBK page. pendingAppId is cleared when this method
                // returns, which can be before the answer, so onEmpty reads this copy of it.
                final String searchAppId = pendingAppId;
                MenuUrlRequest.getInstance().requestAosUrl(mainActivity, mainActivity.getBaseApplication().getMenuUrl(), preMainMenuConfig.getId(), new LeftMenuCallback() {
                    @Override
                    public void onFailure() {
                        AppUtils.getInstance().showNetworkPrompt(mainActivity, null);
                    }

                    @Override
                    public void onException(Exception ex) {
                        AppUtils.getInstance().showCertsFailedPrompt(mainActivity, null);
                    }

                    @Override
                    public void onSuccess(String aosUrl) {
                        // When MBK is current or isLoadedFlag is set, the returned URL, id, title
                        // and backId go into an EBanner stored under "ebanner.key", and the MBA
                        // fragment is shown with it. When MBA is current, the function is called
                        // in that page instead. Any other fragment with the flag unset gets
                        // nothing.
                        if (mainActivity.getCurrentFragment() instanceof MbkFragment || AppConstants.isLoadedFlag) {
                            Bundle bundle = new Bundle();
                            EBanner eBanner = new EBanner();
                            eBanner.setAosUrl(aosUrl);
                            eBanner.setId(preMainMenuConfig.getId());
                            eBanner.setTitle(preMainMenuConfig.getTitle());
                            FunctionInfoBean functionInfoBean = getCurrentFunctionInfo();
                            if (functionInfoBean != null) {
                                eBanner.setBackId(functionInfoBean.getBackId());
                            }
                            eBanner.setType("ebanner_from_leftmenu");
                            bundle.putSerializable("ebanner.key", eBanner);
                            dispatchToPage("MBA", "", bundle);
                        } else if (mainActivity.getCurrentFragment() instanceof MbaFragment) {
                            // The id is escaped so a quote in it cannot end the single-quoted
                            // JavaScript literal.
                            dispatchToPage("MBA", "callMbaFunction('" + escapeJs(preMainMenuConfig.getId()) + "')", null);

                        }
                    }

                    @Override
                    public void onEmpty() {
                        FunctionInfoBean functionInfoBean = getCurrentFunctionInfo();
                        if (functionInfoBean != null) {
                            // The JSON is assembled by hand, and every value passes through
                            // escapeJs, which escapes double quotes. A backId of a"b therefore
                            // appears as a\"b inside the string.
                            String json = "{" + "\"backId\":\"" + escapeJs(functionInfoBean.getBackId()) + "\"";
                            // An empty searchAppId means a plain menu click: srcApp is added and
                            // the call is dispatched only when MBK or MBA is current or
                            // isLoadedFlag is set. Otherwise the call comes from a search result:
                            // it carries only backId and is dispatched regardless of the current
                            // fragment.
                            if (TextUtils.isEmpty(searchAppId)) {
                                json += ",\"srcApp\":\"" + escapeJs(functionInfoBean.getSrcApp()) + "\"";
                                json += "}";
                                String appId = preMainMenuConfig.getId();
                                String js = "appInvoke" + "(" + "'" + escapeJs(appId) + "'" + "," + json + ")";
                                if (mainActivity.getCurrentFragment() instanceof MbkFragment
                                        || mainActivity.getCurrentFragment() instanceof MbaFragment
                                        || AppConstants.isLoadedFlag) {
                                    dispatchToPage("MBK", js, null);
                                }
                            } else {
                                json += "}";
                                String js = "appInvoke" + "(" + " '" + escapeJs(searchAppId) + "'" + "," + json + ")";
                                dispatchToPage("MBK", js, null);
                            }
                        }
                    }
                });
            }
        }
        // Runs on every path, including the dialog and special-item paths, so a later plain menu
        // click never reuses a search result's id.
        pendingAppId = "";
    }

    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        // The extra 16 characters of capacity leave room for a few escapes before the builder has
        // to grow.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '<':
                    sb.append("\\u003C");
                    break;
                case '>':
                    sb.append("\\u003E");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Returns true for NEARBYBRANCH, DEMONSTRATION and COMMENTARY so onMenuItemClick skips the URL
     * request, and false for any other id. For NEARBYBRANCH and COMMENTARY nothing happens when
     * the current function already has that id or there is no function info, though true is still
     * returned.
     */
    private boolean handleSpecialItem(PreMainMenuConfig preMainMenuConfig) {
        if ("NEARBYBRANCH".equals(preMainMenuConfig.getId())) {
            FunctionInfoBean functionInfoBean = getCurrentFunctionInfo();
            if (functionInfoBean != null && !"NEARBYBRANCH".equals(functionInfoBean.getCurrentFnId())) {
                if (AppConstants.isLoadedFlag) {
                    mainActivity.clearFragmentStack();
                }
                setNavigating(true);
                // The banner check is given an empty EBanner. When isLoadedFlag is set, the
                // fragment stack is cleared first.
                mainActivity.getBaseApplication().checkAndShowBanner(mainActivity, new EBanner());
            }
            return true;
        }
        if ("DEMONSTRATION".equals(preMainMenuConfig.getId())) {
            // For domainCache "012" the demo is the FPS intro fragment with registration hidden.
            // Other domains open OperateActivity.
            if ("012".equals(AppConstants.domainCache)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("fps_showregister.key", false);
                mainActivity.showFragment("FPSINTROPAGE", bundle);
            } else {
                mainActivity.openActivity(OperateActivity.class);
            }
            // onSuccess, onEmpty and dispatchToPage read isLoadedFlag to allow dispatching when
            // neither MBK nor MBA is current. Setting it here enables that path for later clicks.
            AppConstants.isLoadedFlag = true;
            recordFunctionClick(preMainMenuConfig.getId());
            return true;
        }
        if ("COMMENTARY".equals(preMainMenuConfig.getId())) {
            FunctionInfoBean functionInfoBean = getCurrentFunctionInfo();
            if (functionInfoBean != null && !"COMMENTARY".equals(functionInfoBean.getCurrentFnId())) {
                setNavigating(true);
                mainActivity.navigateTo("MARKET_REVIEW_LIST");
            }
            return true;
        }
        return false;
    }

    public void recordFunctionClick(String functionID) {
        MenuDataManager.getInstance().recordFunctionClick(mainActivity, functionID);
    }

    /**
     * Stores the values only on userInfo. refreshMenu then calls refreshLoginState, which redraws
     * the header from them.
     */
    public void updateLoginState(String loginStatus, String name, String last) {
        userInfo.setLoginStatus(loginStatus);
        userInfo.setUserName(name);
        userInfo.setLastLoginTip(last);
        refreshMenu();
    }

    /**
     * Ends the loading indicator that performSearch started. Non-empty results are appended to
     * searchResults, which performSearch emptied, and the current input text is given to the
     * adapter as the keyword. A null or empty list shows the error view instead.
     */
    public void showSearchResults(List<SearchResultBean> bean) {
        mainActivity.hideLoading();
        if (cancelText.getVisibility() == View.GONE) {
            cancelText.setVisibility(View.VISIBLE);
        }
        setSearchState(MODE_SEARCH_RESULTS);
        searchResultList.requestFocus();
        hotSearchLayout.setVisibility(View.VISIBLE);
        if (bean != null && bean.size() > 0) {
            searchResults.addAll(bean);
            searchResultAdapter.setKeyword(searchInput.getText().toString());
            searchResultList.setVisibility(View.VISIBLE);
            searchResultAdapter.notifyDataSetChanged();
        } else {
            searchErrorView.setVisibility(View.VISIBLE);
            searchResultList.setVisibility(View.GONE);
            hotWordBackLayout.setVisibility(View.GONE);
        }

    }

    /**
     * true sets LOCK_MODE_UNLOCKED, so the user can swipe the drawer. false locks it closed.
     */
    public void setDrawerUnlocked(boolean isUnlocked) {
        if (isUnlocked) {
            unlockDrawer();
        } else {
            lockDrawer();
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void setFunctionInfo(FunctionInfoBean functionInfoBean) {
        this.functionInfo = functionInfoBean;
    }

    /**
     * Order matters: views first, then userInfo and lastLanguage, which refreshLoginState in
     * setupViews reads, then the adapters, and finally the listeners that attach to them.
     */
    public LeftMenuView(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        findViews();
        initData();
        setupViews();
        bindListeners();
    }


    /**
     * Saves the keyword to history, shows loading and writes the keyword into the input, which
     * fires the TextWatcher. It then hides the keyboard, drops old results and starts the request,
     * whose answer comes back through the activity's handler.
     */
    public void performSearch(String inputKey) {
        MenuDataManager.getInstance().addSearchHistory(mainActivity, inputKey);
        mainActivity.showLoading();
        searchInput.setText(inputKey);
        hideKeyboard();
        searchResults.clear();
        boolean isTestEnv;
        // The switch is over the constant "prod", so it always takes the default branch and
        // isTestEnv is false.
        switch ("prod") {
            case "dev":
            case "sit":
                isTestEnv = true;
                break;
            default:
                isTestEnv = false;
                break;
        }
        HttpUtils.loadMenu(mainActivity, inputKey, isTestEnv, mainActivity.getHandler());
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    /**
     * Routing by current fragment. With MBK current, an MBK target posts the script over EventBus
     * and an MBA target shows the MBA fragment. With MBA current, an MBK target loads the script
     * into the MBK fragment and an MBA target posts it. With any other fragment, something is
     * dispatched only when isLoadedFlag is set. Target names are compared ignoring case.
     * navigating is set and the drawer closed even when nothing was dispatched.
     */
    private void dispatchToPage(String targetPage, String script, Bundle bundle) {
        setNavigating(true);
        if (mainActivity.getCurrentFragment() instanceof MbkFragment) {
            if ("MBK".equalsIgnoreCase(targetPage)) {
                EventBus.getInstance().post(new EventMessage("key_call_load_mbk_js_from_leftmenu", script));
            } else if ("MBA".equalsIgnoreCase(targetPage)) {
                mainActivity.showFragment("MBA", bundle);
            }
        } else if (mainActivity.getCurrentFragment() instanceof MbaFragment) {
            if ("MBK".equalsIgnoreCase(targetPage)) {
                mainActivity.showLoading();
                // isEnabledFlag is cleared and loading shown before the script is loaded into the
                // MBK fragment. The "key_call_abk_js" event follows the load.
                AppConstants.isEnabledFlag = false;
                ((MbkFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("MBK")).loadEtnetUrl(script);
                EventBus.getInstance().post(new EventMessage("key_call_abk_js", ""));
            } else if ("MBA".equalsIgnoreCase(targetPage)) {
                EventBus.getInstance().post(new EventMessage("key_call_load_mba_js_from_leftmenu", script));
            }
        } else {
            // Reached when neither page is current. The MBA target clears the fragment stack
            // before showing MBA, so back navigation starts from it.
            if (AppConstants.isLoadedFlag) {
                if ("MBA".equalsIgnoreCase(targetPage)) {
                    mainActivity.clearFragmentStack();
                    mainActivity.showFragment("MBA", bundle);
                } else if ("MBK".equalsIgnoreCase(targetPage)) {
                    mainActivity.showLoading();
                    AppConstants.isEnabledFlag = false;
                    ((MbkFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("MBK")).loadEtnetUrl(script);
                    EventBus.getInstance().post(new EventMessage("key_call_abk_js", ""));
                }
            }
        }
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * An empty id is ignored. The selection changes only when the id equals the current fragment's
     * function id and MenuDataManager finds a config for it. Otherwise the old selectedConfig
     * stays.
     */
    public void refreshSelectedConfig(String functionID) {
        if (TextUtils.isEmpty(functionID)) {
            return;
        }
        FunctionInfoBean functionInfoBean = getCurrentFunctionInfo();
        if (functionInfoBean != null && functionID.equals(functionInfoBean.getCurrentFnId())) {
            PreMainMenuConfig bean = MenuDataManager.getInstance().findConfigById(mainActivity, functionID);
            if (bean != null) {
                this.selectedConfig = bean;
            }
        }
    }

    private void hideKeyboard() {
        // The decor view's window token closes the keyboard no matter which view holds focus. A
        // null service leaves it open.
        InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView()
                    .getWindowToken(), 0);
        }
    }

    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setLastFunctionId(String lastFunctionId) {
        this.lastFunctionId = lastFunctionId;
    }

    /**
     * null when no fragment is current. Callers treat null function info as a reason to skip
     * dispatching.
     */
    private FunctionInfoBean getCurrentFunctionInfo() {
        return mainActivity.getCurrentFragment() != null
                ? mainActivity.getCurrentFragment().getFunctionInfo() : null;
    }

    /**
     * For domainCache "039" the hot search title is hidden and no chips are built. Otherwise the
     * chip row is rebuilt from scratch. The first empty keyword ends the loop, so keywords after
     * it are not shown. Tapping a chip searches for it and moves the cursor to the end.
     */
    private void showHotSearch() {
        if ("039".equals(AppConstants.domainCache)) {
            hotSearchText.setVisibility(View.GONE);
            return;
        }
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        margin.setMargins(0, DisplayUtils.dpToPx(mainActivity, 10), DisplayUtils.dpToPx(mainActivity, 20), 0);
        hotSearchFlow.removeAllViews();
        List<KeyWord> hotKeyWords = MenuDataManager.getInstance().getHotKeyWords(mainActivity);
        if (hotKeyWords != null) {
            for (int i = 0; i < hotKeyWords.size(); i++) {
                if (TextUtils.isEmpty(hotKeyWords.get(i).getKeyword())) {
                    return;
                }
                final String keyword = hotKeyWords.get(i).getKeyword();
                View view = mainActivity.getLayoutInflater().inflate(R.layout.item_hot_search, null);
                TextView title = view.findViewById(R.id.tvTitle);
                title.setText(keyword);
                hotSearchFlow.addView(view, margin);
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performSearch(keyword);
                        if (!"".equals(keyword)) {
                            searchInput.setSelection(keyword.length());
                        }
                    }
                });
            }
        }
    }

    /**
     * getSearchHistory must not return null, since size is read directly. A non-empty history
     * makes the history block visible, while an empty one leaves its visibility unchanged. As with
     * hot words, the first empty entry ends the loop.
     */
    private void showSearchHistory() {
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        margin.setMargins(0, DisplayUtils.dpToPx(mainActivity, 10), DisplayUtils.dpToPx(mainActivity, 20), 0);
        historyFlow.removeAllViews();
        List<String> history = MenuDataManager.getInstance().getSearchHistory(mainActivity);
        if (history.size() > 0) {
            if (historyLayout.getVisibility() == View.GONE) {
                historyLayout.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < history.size(); i++) {
                if (TextUtils.isEmpty(history.get(i))) {
                    return;
                }
                final String keyword = history.get(i);
                View view = mainActivity.getLayoutInflater().inflate(R.layout.item_hot_search, null);
                TextView title = view.findViewById(R.id.tvTitle);
                title.setText(keyword);
                historyFlow.addView(view, margin);
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performSearch(keyword);
                        if (!"".equals(keyword)) {
                            searchInput.setSelection(keyword.length());
                        }
                    }
                });
            }
        }
    }

    /**
     * The result list and adapter share searchResults. A click empties the input. A result without
     * an mbaId is invoked by its own id in the MBK page. A result with one becomes a
     * PreMainMenuConfig and goes through onMenuItemClick, with pendingAppId set so onEmpty takes
     * its search branch.
     */
    private void setupSearchResults() {
        searchResults = new ArrayList<>();

        searchResultAdapter = new SearchResultAdapter(mainActivity, searchResults);
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(mainActivity);
        searchResultList.setLayoutManager(mlayoutManager);
        mlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        searchResultList.setAdapter(searchResultAdapter);

        /*添加条目点击事件*/
        searchResultAdapter.setOnItemClickListener(new SearchResultAdapter.OnSearchItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                searchInput.setText("");
                PreMainMenuConfig preMainMenuConfig = new PreMainMenuConfig();
                String id = searchResults.get(position).getMbaId();
                pendingAppId = searchResults.get(position).getId();
                if (TextUtils.isEmpty(id)) {
                    FunctionInfoBean functionInfoBean = getCurrentFunctionInfo();
                    if (functionInfoBean != null) {
                        // lastFunctionId and the dispatch are skipped when there is no function
                        // info. pendingAppId then stays set until the next onMenuItemClick clears
                        // it.
                        lastFunctionId = pendingAppId;
                        String json = "{" + "\"backId\":\"" + escapeJs(functionInfoBean.getBackId()) + "\"";
                        json += "}";
                        String js = "appInvoke" + "(" + " '" + escapeJs(pendingAppId) + "'" + "," + json + ")";
                        dispatchToPage("MBK", js, null);
                        // Cleared here because this branch does not pass through onMenuItemClick,
                        // which clears it on the other path.
                        pendingAppId = "";
                    }
                } else {
                    preMainMenuConfig.setId(searchResults.get(position).getMbaId());
                    // Only "en", "zh_CN" and "zh_TW" set a title. Any other saved language leaves
                    // it null, and the urlMode 1 dialog would then use its untitled message.
                    switch (LanguageUtil.getSavedLanguage(mainActivity)
                    ) {
                        case "en":
                            preMainMenuConfig.setTitle(searchResults.get(position).getTitleEn());
                            break;
                        case "zh_CN":
                            preMainMenuConfig.setTitle(searchResults.get(position).getTitleZhs());
                            break;
                        case "zh_TW":
                            preMainMenuConfig.setTitle(searchResults.get(position).getTitleZht());
                            break;
                    }
                    onMenuItemClick(preMainMenuConfig);
                }

            }
        });
    }

    /**
     * The target is the current fragment's own page, so dispatchToPage posts "showLoading()" over
     * EventBus. With neither page current it returns early. When it does dispatch, it also closes
     * the drawer.
     */
    private void showPageLoading() {
        String fragmentName = "";
        if (mainActivity.getCurrentFragment() instanceof MbkFragment) {
            fragmentName = "MBK";
        } else if (mainActivity.getCurrentFragment() instanceof MbaFragment) {
            fragmentName = "MBA";
        } else {
            return;
        }
        String js = "showLoading()";
        dispatchToPage(fragmentName, js, null);
    }

    /**
     * Mirror of showPageLoading with "hideLoading()", including the early return and the drawer
     * closing.
     */
    private void hidePageLoading() {
        String fragmentName = "";
        if (mainActivity.getCurrentFragment() instanceof MbkFragment) {
            fragmentName = "MBK";
        } else if (mainActivity.getCurrentFragment() instanceof MbaFragment) {
            fragmentName = "MBA";
        } else {
            return;
        }
        String js = "hideLoading()";
        dispatchToPage(fragmentName, js, null);
    }

    public String getLastFunctionId() {
        return this.lastFunctionId;
    }

    /**
     * Every view is looked up from the activity's layout, so the drawer layout must already be set
     * as the content view. For domainCache "039" the mic is hidden right away.
     */
    private void findViews() {
        drawerLayout = mainActivity.findViewById(R.id.drawerLayout);
        logoutView = mainActivity.findViewById(R.id.tvLogout);
        loginView = mainActivity.findViewById(R.id.tvLogin);
        nameHeadView = mainActivity.findViewById(R.id.tvNameHead);
        micIcon = mainActivity.findViewById(R.id.ivMic);
        searchResultList = mainActivity.findViewById(R.id.rvResult);
        searchInput = mainActivity.findViewById(R.id.etSearch);
        deleteIcon = mainActivity.findViewById(R.id.ivDelete);
        leftPanel = mainActivity.findViewById(R.id.lltLeft);
        thirdLinkList = mainActivity.findViewById(R.id.lltThirdLinkList);
        functionList = mainActivity.findViewById(R.id.rvFunctions);
        greetingsView = mainActivity.findViewById(R.id.tvGreetings);
        settingIcon = mainActivity.findViewById(R.id.ivSetting);
        lastLoginView = mainActivity.findViewById(R.id.tvLastLoginIn);
        hotSearchFlow = mainActivity.findViewById(R.id.zflHotSearch);
        navigationHead = mainActivity.findViewById(R.id.lltNavigationHead);
        leftFlow = mainActivity.findViewById(R.id.fltLeft);
        hotSearchLayout = mainActivity.findViewById(R.id.rltHotSearch);
        searchErrorView = mainActivity.findViewById(R.id.rlSearchError);
        searchErrorText = mainActivity.findViewById(R.id.tvSearchError);
        hotWordBackLayout = mainActivity.findViewById(R.id.rltHotWordBack);
        historyLayout = mainActivity.findViewById(R.id.rlSearchHistory);
        historyFlow = mainActivity.findViewById(R.id.zflHistorySearch);
        clearHistoryIcon = mainActivity.findViewById(R.id.ivClearHistory);
        historyText = mainActivity.findViewById(R.id.tvHistory);
        hotSearchText = mainActivity.findViewById(R.id.tvHotSearch);
        cancelText = mainActivity.findViewById(R.id.tvCancel);
        if ("039".equals(AppConstants.domainCache)) {
            micIcon.setVisibility(View.GONE);
        }
    }

    // 侧滑菜单宽度为屏幕宽度的4/5
    private void adjustDrawerWidth() {
        int screenWidth = DisplayUtils.getScreenWidth(mainActivity);
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) leftPanel.getLayoutParams();
        // Dividing before multiplying truncates first: a 1080px screen gives 1080 / 5 * 4 = 864,
        // and a 1079px one gives 215 * 4 = 860.
        layoutParams.width = screenWidth / 5 * 4;
        leftPanel.setLayoutParams(layoutParams);
    }

    /**
     * Sizes the drawer, draws the header and menu state, and pads the head by the status bar
     * height so it starts below it. It then fills menuConfigs from the menu tree, where a null or
     * empty tree leaves the list empty, and builds both adapters.
     */
    private void setupViews() {
        adjustDrawerWidth();
        refreshLoginState();
        setSearchState(MODE_MENU);
        navigationHead.setPadding(0, DisplayUtils.getStatusBarHeight(mainActivity), 0, 0);
        menuConfigs = new ArrayList<>();
        menuConfigs.clear();
        List<PreMainMenuConfig> treeMainConfigs = MenuDataManager.getInstance().getMenuTree(mainActivity, true);
        if (treeMainConfigs != null && treeMainConfigs.size() > 0) {
            menuConfigs.addAll(treeMainConfigs);
        }
        layoutManager = new WrapContentLinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        functionList.setLayoutManager(layoutManager);

        //解决 item刷新闪烁的情况
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        functionList.setItemAnimator(animator);

        menuAdapter = new LeftMenuItemAdapter(mainActivity, menuConfigs);
        functionList.setAdapter(menuAdapter);
        setupSearchResults();
    }

    /**
     * userInfo starts empty, so the header first shows the logged-out state with a greeting.
     * lastLanguage is the baseline refreshMenu compares against.
     */
    private void initData() {
        userInfo = new UserInfoBean();
        lastLanguage = LanguageUtil.getSavedLanguage(mainActivity);
    }

    /**
     * All header and search clicks route to onClick. The drawer starts locked closed, so the user
     * cannot swipe it open until setDrawerUnlocked(true). openDrawer still opens it from code.
     */
    private void bindListeners() {
        logoutView.setOnClickListener(this);
        loginView.setOnClickListener(this);
        settingIcon.setOnClickListener(this);
        nameHeadView.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        deleteIcon.setOnClickListener(this);
        leftFlow.setOnClickListener(this);
        micIcon.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        searchInput.setOnTouchListener(this);
        hotSearchLayout.setOnClickListener(this);
        searchResultList.setOnClickListener(this);
        searchErrorView.setOnClickListener(this);
        clearHistoryIcon.setOnClickListener(this);
        drawerLayout.addDrawerListener(this);
        lockDrawer();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cursor is kept at the end after each change. An empty text switches to the
                // cleared icons, and any text to the typing icons.
                searchInput.setSelection(s.length());
                if (s.length() == 0) {
                    setSearchState(MODE_SEARCH_CLEARED);
                } else {
                    setSearchState(MODE_SEARCH_TYPING);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        menuAdapter.setItemClickListener(new LeftMenuItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, PreMainMenuConfig config) {
                hideKeyboard();
                onMenuItemClick(config);
            }
        });
        menuAdapter.setInsertListener(new LeftMenuItemAdapter.OnItemsInsertedListener() {
            @Override
            public void onItemsInserted(int position, int childCount) {
                // After the adapter inserts childCount rows at position, it supplies a target row
                // and pixel offset, and the list scrolls there so the new rows come into view.
                Map<String, Integer> scrollTarget = menuAdapter.computeScrollTarget(position, childCount);
                // computeScrollTarget must return both "position" and "offset". A missing key
                // unboxes null and throws NullPointerException.
                int targetPosition = scrollTarget.get("position").intValue();
                int offset = scrollTarget.get("offset").intValue();
                layoutManager.scrollToPositionWithOffset(targetPosition, offset);
            }
        });
    }

    /**
     * HOUR_OF_DAY is 0 to 23, so one of the three strings is chosen: 0–11 morning, 12–17
     * afternoon, 18–23 good_night. 17:59 gives afternoon and 18:00 gives good_night.
     */
    private String getGreeting() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String greeting;
        if (hour >= 0 && hour < 12) {
            greeting = LanguageUtil.getLocalizedString(mainActivity, R.string.morning);
        } else if (hour >= 12 && hour < 18) {
            greeting = LanguageUtil.getLocalizedString(mainActivity, R.string.afternoon);
        } else if (hour >= 18 && hour < 24) {
            greeting = LanguageUtil.getLocalizedString(mainActivity, R.string.good_night);
        } else {
            greeting = null;
        }
        return greeting;
    }

    private void refreshLoginState() {
        // The user counts as logged in when the status is non-empty and not "N". Then the name and
        // last-login tip replace the greeting and the login button.
        if (!TextUtils.isEmpty(userInfo.getLoginStatus()) && !"N".equals(userInfo.getLoginStatus())) {
            loginView.setVisibility(View.GONE);
            logoutView.setVisibility(View.VISIBLE);
            nameHeadView.setVisibility(View.VISIBLE);
            nameHeadView.setText(userInfo.getUserName());
            greetingsView.setVisibility(View.GONE);
            lastLoginView.setVisibility(View.VISIBLE);
            logoutView.setText(LanguageUtil.getLocalizedString(mainActivity, R.string.login_out));
            // An empty tip leaves lastLoginView with its previous text.
            if (!TextUtils.isEmpty(userInfo.getLastLoginTip())) {
                lastLoginView.setText(userInfo.getLastLoginTip());
            }
        } else {
            logoutView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
            greetingsView.setVisibility(View.VISIBLE);
            greetingsView.setText(getGreeting());
            lastLoginView.setVisibility(View.GONE);
            nameHeadView.setVisibility(View.GONE);
            loginView.setText(LanguageUtil.getLocalizedString(mainActivity, R.string.login_in));
        }
        // These labels are reset on every call, so a language change reaches them the next time
        // refreshMenu runs.
        searchErrorText.setText(LanguageUtil.getLocalizedString(mainActivity, R.string.function_search_error));
        searchInput.setHint(LanguageUtil.getLocalizedString(mainActivity, R.string.search_function));
        deleteIcon.setContentDescription(LanguageUtil.getLocalizedString(mainActivity, R.string.left_menu_search_clear));
        settingIcon.setContentDescription(LanguageUtil.getLocalizedString(mainActivity, R.string.setting));
        micIcon.setContentDescription(LanguageUtil.getLocalizedString(mainActivity, R.string.mic_description));
        historyText.setText(LanguageUtil.getLocalizedString(mainActivity, R.string.recent_search));
        hotSearchText.setText(LanguageUtil.getLocalizedString(mainActivity, R.string.hot_search));
        cancelText.setText(LanguageUtil.getLocalizedString(mainActivity, R.string.common_cancel));
        clearHistoryIcon.setContentDescription(LanguageUtil.getLocalizedString(mainActivity, R.string.left_menu_search_clear));
    }

    /**
     * When the saved language differs from lastLanguage, the menu tree is reloaded into the shared
     * list. The tree must be non-null here, because addAll is given it directly. The header,
     * scrim, item height and selection are then updated.
     */
    public void refreshMenu() {
        boolean isChangeLanguage = false;
        if (!lastLanguage.equals(LanguageUtil.getSavedLanguage(mainActivity))) {
            menuConfigs.clear();
            menuConfigs.addAll(MenuDataManager.getInstance()
                    .getMenuTree(mainActivity, true));
            menuAdapter.notifyDataSetChanged();
            lastLanguage = LanguageUtil.getSavedLanguage(mainActivity);
            isChangeLanguage = true;
        }
        refreshLoginState();

        // A transparent scrim leaves the content, which applyDrawerSlide scales and shifts,
        // unshaded.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        Logger.debug(LOG_TAG, "update Left Menu");

        // The row height is measured once from the first visible row. When nothing has been laid
        // out yet, the next refresh tries again.
        if (menuAdapter.getItemHeight() <= 0 && functionList.getChildAt(0) != null) {
            menuAdapter.setItemHeight(DisplayUtils.getViewHeight(functionList.getChildAt(0)));
        }
        if (selectedConfig != null && selectedConfig.getId() != null) {
            // Skips reselecting when the adapter already holds this id and the language is
            // unchanged. An item without an id is not reselected.
            if (selectedConfig.getId().equals(menuAdapter.getSelectedId()) && !isChangeLanguage) {
                return;
            }
            menuAdapter.selectConfig(selectedConfig);
        }
    }

    public boolean isNavigating() {
        return navigating;
    }

    /**
     * Reports the lock mode, not whether the drawer is shown. It returns true only for
     * LOCK_MODE_UNLOCKED, and false for locked closed, locked open or undefined.
     */
    public boolean isDrawerOpen() {
        int lockMode = drawerLayout.getDrawerLockMode(Gravity.LEFT);
        return lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED ? lockMode == DrawerLayout.LOCK_MODE_UNLOCKED : false;
    }

    public FunctionInfoBean getFunctionInfo() {
        return functionInfo;
    }

    @Override
    public void onClick(View v) {
        // backId and srcApp from the current function go into the JSON argument. With no function
        // info, json stays "" and appInvoke gets nothing after its comma.
        FunctionInfoBean functionInfoBean = getCurrentFunctionInfo();
        String json = "";
        if (functionInfoBean != null) {
            json = "{" + "\"backId\":\"" + escapeJs(functionInfoBean.getBackId()) + "\"";
            json += ",\"srcApp\":\"" + escapeJs(functionInfoBean.getSrcApp()) + "\"";
            json += "}";
        }
        switch (v.getId()) {
            case R.id.tvLogout:
                // Logout switches to MBK first when another page is current. The dispatch then
                // reads the current fragment again to choose its route.
                if (!(mainActivity.getCurrentFragment() instanceof MbkFragment)) {
                    mainActivity.navigateTo("MBK");
                }
                String js = "logoutConfirm()";
                dispatchToPage("MBK", js, null);
                break;
            case R.id.tvLogin:
                js = "appInvoke" + "(" + "'" + "login2home" + "'" + "," + json + ")";
                dispatchToPage("MBK", js, null);
                break;
            case R.id.tvNameHead:
                this.lastFunctionId = "mine";
                js = "appInvoke" + "(" + "'" + "mine" + "'" + "," + json + ")";
                dispatchToPage("MBK", js, null);
                break;
            case R.id.ivSetting:
                this.lastFunctionId = "setting";
                js = "appInvoke" + "(" + "'" + "setting" + "'" + "," + json + ")";
                dispatchToPage("MBK", js, null);
                break;
            // Clearing the input fires the TextWatcher, which switches to the cleared icons. The
            // result list is emptied and the hot word and history panel is shown again.
            case R.id.ivDelete:
                hideKeyboard();
                showSearchHistory();
                searchInput.getText().clear();
                searchResultList.setVisibility(View.GONE);
                searchResults.clear();
                hotWordBackLayout.setVisibility(View.VISIBLE);
                searchErrorView.setVisibility(View.GONE);
                break;
            // A tap on the drawer background leaves search when the hot word panel is open or
            // there are no results. Either branch empties the input and returns focus to the link
            // list.
            case R.id.fltLeft:
                hideKeyboard();
                if (hotWordBackLayout.getVisibility() == View.VISIBLE) {
                    searchInput.setText("");
                    hotWordBackLayout.setVisibility(View.GONE);
                    thirdLinkList.setVisibility(View.VISIBLE);
                    searchErrorView.setVisibility(View.GONE);
                    thirdLinkList.requestFocus();
                }
                if (searchResults.size() == 0) {
                    searchInput.setText("");
                    searchResultList.setVisibility(View.GONE);
                    searchErrorView.setVisibility(View.GONE);
                    thirdLinkList.setVisibility(View.VISIBLE);
                    thirdLinkList.requestFocus();
                }

                break;
            case R.id.ivMic:
                mainActivity.requestSpeechInput("flag_audo_in_leftmenu");
                break;
            // Both branches end in the same menu state: the link list is shown, the icons are set
            // to cleared and the input is emptied. The first branch also hides the error view.
            case R.id.tvCancel:
                hideKeyboard();
                cancelText.setVisibility(View.GONE);
                if (hotSearchLayout.getVisibility() == View.VISIBLE) {
                    hotSearchLayout.setVisibility(View.GONE);
                }
                if (searchErrorView.getVisibility() == View.VISIBLE) {
                    searchErrorView.setVisibility(View.GONE);
                    thirdLinkList.setVisibility(View.VISIBLE);
                    setSearchState(MODE_SEARCH_CLEARED);
                    searchInput.setText("");
                } else {
                    thirdLinkList.setVisibility(View.VISIBLE);
                    setSearchState(MODE_SEARCH_CLEARED);
                    searchInput.setText("");
                }
                thirdLinkList.requestFocus();
                break;
            case R.id.rlSearchError:
                hideKeyboard();
                cancelText.setVisibility(View.GONE);
                // A blank input or no results returns to the menu. Otherwise the hot search block
                // stays open over the hidden link list.
                if ("".equals(searchInput.getText().toString().trim()) || searchResults.size() == 0) {
                    hotSearchLayout.setVisibility(View.GONE);
                    thirdLinkList.setVisibility(View.VISIBLE);
                    setSearchState(MODE_SEARCH_CLEARED);
                    searchInput.setText("");
                    thirdLinkList.requestFocus();
                } else {
                    hotSearchLayout.setVisibility(View.VISIBLE);
                    thirdLinkList.setVisibility(View.GONE);
                }

                break;
            case R.id.ivClearHistory:
                // History is wiped and its block hidden only after the user confirms. Cancel
                // leaves both as they are.
                DialogUtils.showTwoButtonDialog(mainActivity
                        , LanguageUtil.getLocalizedString(mainActivity, R.string.delete_recent_search_records)
                        , LanguageUtil.getLocalizedString(mainActivity, R.string.confirm), LanguageUtil.getLocalizedString(mainActivity, R.string.common_cancel)
                        , new DialogUtils.ClickCallback() {
                            @Override
                            public void invoke() {
                                MenuDataManager.getInstance().clearSearchHistory(mainActivity);
                                historyLayout.setVisibility(View.GONE);
                            }
                        }, null).show();
                break;
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The listed IME actions start a search with the trimmed text. Text of only spaces passes
        // the emptiness check and searches for an empty string. Returning true consumes every
        // action, so the keyboard's default handling does not run.
        switch (actionId) {
            case EditorInfo.IME_ACTION_UNSPECIFIED:
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_DONE:
                if (!TextUtils.isEmpty(searchInput.getText().toString())) {
                    performSearch(searchInput.getText().toString().trim());
                }

                break;
        }
        return true;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // This runs for every touch event, not only the first. While the input is blank, the hot
        // word and history chips are rebuilt each time and the hot word panel is shown.
        if ("".equals(searchInput.getText().toString().trim())) {
            showHotSearch();
            showSearchHistory();
            hotSearchLayout.setVisibility(View.VISIBLE);
            setSearchState(MODE_HOT_WORDS);
        }
        ((EditText) view).requestFocusFromTouch();
        InputMethodManager inputManager = (InputMethodManager) ((EditText) view).getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput((EditText) view, 0);
        // Returning false lets the EditText handle the touch as usual, for example to place the
        // cursor.
        return false;
    }

    /** Set when the menu's pages changed and the next page shown must re-apply its function. */
    public boolean isRenewed() {
        return renewed;
    }

    public void setRenewed(boolean renewed) {
        this.renewed = renewed;
    }

    /** Set when the market review list is to be (re)loaded from the server as it opens. */
    public boolean isMarketReviewMode() {
        return marketReviewMode;
    }

    public void setMarketReviewMode(boolean marketReviewMode) {
        this.marketReviewMode = marketReviewMode;
    }
}
