/*
 * Holds app-wide services and shared in-memory state for the banking app, and initialises them
 * only in the main process. onCreate finds the current process name, and only when it equals the
 * package name does it load asset properties, preferences, language, the branch DAO, web cache and
 * chat SDKs, then map the saved locale to language and localeCode. Activities then read and write
 * menu, branch, promotion, session and language state through the getters and setters. The class
 * also watches activity lifecycles to keep ActivityStack current and to restart restored
 * activities from LoadingActivity. URL builders combine the saved language with AppConstants
 * domain values.
 */
package com.brilalix.com.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.brilalix.com.R;
import com.brilalix.com.activity.LoadingActivity;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.bean.AppConfig;
import com.brilalix.com.bean.Banknotes;
import com.brilalix.com.bean.BranchTicketInfoBean;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.bean.FRPConfig;
import com.brilalix.com.bean.FullScreenPromotion;
import com.brilalix.com.bean.IDVConfig;
import com.brilalix.com.bean.IntroPageBean;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.MenuUrlConfig;
import com.brilalix.com.bean.PreSettingMenu;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.constants.WebCacheConfig;
import com.brilalix.com.db.branch.BranchDao;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.utils.ActivityStack;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.widget.LoadingDialog;
import com.brilalix.com.widget.filterview.model.FilterData;
import com.nortato.utils.BOCLFUtils;
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.sdk.GlobalManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import okhttp3.Request;

public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /**
     * onCreate sets this to CN, TW or EN from the saved locale; a saved value matching none of
     * them leaves this default.
     */
    private String language = "CN";//当前语言
    private MenuUrl menuUrl; ///<菜单信息
    private BranchTicketInfoBean branchTicketInfo; ///<预约取票信息
    private IDVConfig idvConfig; ///<IDV配置信息
    private FRPConfig frpConfig; ///<FRP配置信息
    private FullScreenPromotion fullScreenPromotion; ///<全屏广告信息
    private PreSettingMenu preSettingMenu; ///<所有的菜单信息
    private IntroPageBean introPage; ///<引导图信息
    /**
     * setBooleanFlags refills this same list instead of replacing it, so a list obtained from
     * getBooleanFlags sees later updates.
     */
    private List<Boolean> booleanFlags = new ArrayList<>();
    private Map<String, Boolean> featureFlags; ///<菜单是否显示
    /**
     * Shared by two pairs of accessors: setMenuIndex/getMenuIndex and setOpenMode/getEChequeAction
     * all use this one field, so setting one overwrites the other.
     */
    private int menuIndex = 0;

    /**
     * Stays null when the saved locale is none of zh_CN, zh_TW or en.
     */
    private String localeCode;//当前语言的类型

    private LinkedHashMap<String, String> menuTitles;//当前语言菜单的标题
    private LinkedHashMap<String, String> menuIcons;//当前语言菜单的图标地址
    private LinkedHashMap<String, String> menuUrls;//当前语言菜单的URL
    private LinkedHashMap<String, String> menuCodes;//当前语言菜单的MenuCode

    private List<String> shortcutIds;
    private List<String> hiddenIds; //长按之前的隐藏的menuCode的集合

    private AppConfig appConfig;

    /**
     * Receives the feature-flag map from setFeatureFlags; while null, nobody is notified.
     */
    private HttpUtils.BranchesCallback appStateListener;

    private FilterData filterData;//保存筛选条件
    private List<BranchData> branchDataList;//保存分行数据集合
    private boolean mainFlag = false;
    private Banknotes banknotes;

    private int tabIndex = 0;
    private boolean pendingAction = false;

    private boolean sessionValid = false;

    private String pendingUrl = null;

    /**
     * Null until initProperties runs, which happens only in the main process; the two property
     * readers below fall back to defaults while it is null.
     */
    private Properties appProperties = null;

    /**
     * Defaults to 60 000 ms; getLoadAbkUrlTimeout overwrites it from the properties and keeps the
     * last good value if parsing fails.
     */
    private long loadAbkUrlTimeout = 60 * 1000;

    private String lastMessage = null;

    private String voiceLanguage;
    private boolean hasNewPush = false;
    private boolean externalLaunch = false;
    private boolean branchSelectMode = false;
    private String branchCallbackTag;

    private void initProperties() {
        // Fills appProperties from the AppProperties asset; onCreate calls this before anything
        // else that reads the properties.
        appProperties = FileUtil.loadAssetProperties(this, "AppProperties");
    }

    private String getCurProcessName(Context context) {
        // Matches this process's pid against the running app processes and logs each name on the
        // way; returns null when no entry matches, so the package-name check in onCreate fails and
        // all initialisation is skipped.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            Logger.error("getCurProcessName", appProcess.processName);
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Application.onCreate runs once in every process of the app, so the name check below
        // limits initialisation to the main process, whose name equals the package name.
        String curProcessName = getCurProcessName(this);

        if (this.getPackageName().equals(curProcessName)) {
            initProperties();
            Logger.setEnvironment("prod");
            // Preferences are set up here, before the putPreference and getPreference calls at the
            // end of this method.
            SharedPreferencesUtil.init(this, "app_config.name");
            //增加多语言处理
            LanguageUtil.initLanguage(this);
            // BranchDao is handed the application context before any activity starts.
            BranchDao.setContext(this);
            WebCacheConfig.init(this);
            // The chat and global SDKs get the Application context inside the main-process check,
            // so they start only in that process.
            if (("bocProd".substring(0, 3).equals("boc"))) {
                //KM 初始化代码
                ChatSDKManager.initChatSDK(this);
                GlobalManager.getInstance().initApp(this);
            }
            // Stores the relying-party server URL from string resources in the default
            // preferences; commit writes synchronously, so the value is on disk before onCreate
            // returns.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            String url = this.getString("prod".equals("prod") ? R.string.prod_fido_server_url :
                    "prod".equals("uat") ? R.string.uat_fido_server_url : R.string.sit_fido_server_url);
            editor.putString("pref_relying_party_url", url);
            editor.commit();
            // Maps the saved locale to localeCode and the short language code, e.g. zh_TW gives
            // localeCode ca and language TW; any other value leaves both unchanged.
            switch (LanguageUtil.getSavedLanguage(this)) {
                case "zh_CN":
                    localeCode = "ma";
                    setLanguage("CN");
                    break;
                case "zh_TW":
                    localeCode = "ca";
                    setLanguage("TW");
                    break;
                case "en":
                    localeCode = "en_us";
                    setLanguage("EN");
                    break;
                default:
                    break;
            }
            // Registered only in the main process, so ActivityStack tracking and the
            // LoadingActivity restart apply only there.
            registerActivityLifecycleCallbacks(this);

            // Builds a relative folder name of the form <app name>/Picture, using the platform
            // separator.
            AppConstants.pictureFolderName = getResources().getString(R.string.app_name) + File.separator + "Picture";
            SharedPreferencesUtil.putPreference("fundTNCflag.key", AppConstants.langCodeStateValue);
            // Copies a stored Boolean into AppConstants.isPendingFlag; its value depends on what
            // earlier runs saved under that key.
            AppConstants.isPendingFlag = SharedPreferencesUtil.getPreference("can_show_commonfunction_sp_key", Boolean.class);
        }
    }

    public void setAppStateListener(HttpUtils.BranchesCallback branchesCallback) {
        // This listener gets the map each time setFeatureFlags runs, so it must be set before that
        // call to be notified.
        this.appStateListener = branchesCallback;
    }

    /**
     * 设置菜单选中状态
     *
     * @param index
     */
    public void setMenuIndex(int index) {
        this.menuIndex = index;
    }

    /**
     * 检测文件是否存在并显示banner对应分行
     */
    public void checkAndShowBanner(final Activity activity, final EBanner banner) {
        // The loading dialog stays up until launchBranchFromBanner cancels it from one of the
        // callbacks below.
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        // A refresh is forced only when boc_branch.db is absent; otherwise the existing database
        // is passed as already present.
        boolean update = !AppUtils.getInstance().fileExists(activity, "boc_branch.db");
        // Each of the five CertCheckCallback outcomes, success or failure, goes to
        // launchBranchFromBanner, so the banner is handled the same way whatever the refresh
        // result.
        AppUtils.getInstance().updateBranchDbConfig(activity, AppUtils.getInstance().getAppConfig(), update, new CertCheckCallback() {
            @Override
            public void onCertMatchFail(Exception e) {
                launchBranchFromBanner(loadingDialog, activity, banner);
            }

            @Override
            public void onCertNonExist() {
                launchBranchFromBanner(loadingDialog, activity, banner);
            }

            @Override
            public void onError(Request request, Exception e) {
                launchBranchFromBanner(loadingDialog, activity, banner);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                launchBranchFromBanner(loadingDialog, activity, banner);
            }

            @Override
            public void onResponse(String response) {
                launchBranchFromBanner(loadingDialog, activity, banner);
            }
        });
    }

    /**
     * 设置BanknotesQuota的数据
     *
     * @param banknotes
     */
    public void setBanknotes(Banknotes banknotes) {
        this.banknotes = banknotes;
    }

    /**
     * 设置预约取票的数据
     *
     * @param branchTicketInfo
     */
    public void setBranchTicketInfo(BranchTicketInfoBean branchTicketInfo) {
        this.branchTicketInfo = branchTicketInfo;
    }

    /**
     * 设置FRP的数据
     *
     * @param frpConfig
     */
    public void setFrpConfig(FRPConfig frpConfig) {
        this.frpConfig = frpConfig;
    }

    public void setFullScreenPromotion(FullScreenPromotion fullScreenPromotion) {
        this.fullScreenPromotion = fullScreenPromotion;
    }


    /**
     * 设置IDV的数据
     *
     * @param idvConfig
     */
    public void setIdvConfig(IDVConfig idvConfig) {
        this.idvConfig = idvConfig;
    }

    /**
     * 设置引导界面数据
     *
     * @param introPage
     */
    public void setIntroPage(IntroPageBean introPage) {
        this.introPage = introPage;
    }

    /**
     * 设置菜单信息
     *
     * @param menuUrl
     */
    public void setMenuUrl(MenuUrl menuUrl) {
        this.menuUrl = menuUrl;
    }

    /**
     * 设置菜单信息
     *
     * @param preSettingMenu
     */
    public void setPreSettingMenu(PreSettingMenu preSettingMenu) {
        this.preSettingMenu = preSettingMenu;
    }

    public void launchBranchFromBanner(LoadingDialog loadingDialog, Activity activity, EBanner banner) {
        // The dialog is dismissed first so it closes even when no page is opened below.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        // The branch page opens only if the database exists now; if the refresh failed and no
        // database was ever stored, nothing is shown.
        boolean dataBaseUser = AppUtils.getInstance().fileExists(activity, "boc_branch.db");
        if (dataBaseUser) {
            String bannerBranchId = banner.getContent();
            String bannerUrlParame = banner.getURLParams();
            String goBackParams = banner.getGoBackParams();
            Bundle branchParams = new Bundle();
            // Empty banner content becomes branch id -1; non-empty content must be a decimal
            // integer or Integer.parseInt throws NumberFormatException, e.g. "123" gives 123.
            branchParams.putInt("branch_branch_id.key", Integer.parseInt(TextUtils.isEmpty(bannerBranchId) ? String.valueOf(-1) : bannerBranchId));
            if (!TextUtils.isEmpty(bannerUrlParame)) {
                branchParams.putString("urlparams.key", bannerUrlParame);
            }
            if (!TextUtils.isEmpty(goBackParams)) {
                branchParams.putString("gobackparams.key", goBackParams);
            }
            // Precondition: the activity must be a MainActivity, or this cast throws
            // ClassCastException.
            MainActivity mainActivity = (MainActivity) activity;
            // If a session, reset-tag or overlay fragment is showing, it is popped first so the
            // branch page takes its place.
            if (mainActivity.isSessionFlag() || mainActivity.isResetTagFlag() || mainActivity.isOverlayShown()) {
                mainActivity.popFragmentTag();
            }
            mainActivity.showFragment("BRANCH", branchParams);
        }
    }

    /**
     * 设置筛选分行数据的条件
     *
     * @param filterData
     */
    public void setFilterData(FilterData filterData) {
        this.filterData = filterData;
    }

    /**
     * 设置应用语言
     *
     * @param language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * 设置当前语言菜单项集合
     *
     * @param menuTitles
     */
    public void setMenuTitles(LinkedHashMap<String, String> menuTitles) {
        this.menuTitles = menuTitles;
    }

    /**
     * 添加菜单项
     *
     * @param shortcutIds
     */
    public void setShortcutIds(List<String> shortcutIds) {
        this.shortcutIds = shortcutIds;
    }

    /**
     * 过滤菜单项
     *
     * @param featureFlags
     */
    public void setFeatureFlags(Map<String, Boolean> featureFlags) {
        this.featureFlags = featureFlags;
        // The listener is called synchronously with the same map instance that isFeatureEnabled
        // later scans.
        if (appStateListener != null) {
            appStateListener.onBranchesLoaded(featureFlags);
        }
    }

    public void setMainFlag(boolean mainFlag) {
        this.mainFlag = mainFlag;
    }

    public boolean isHardwareAccelerationSupported() {
        // Acceleration counts as supported when appProperties is null or the blacklist key is
        // missing or empty.
        boolean isSupport = true;
        if (null != appProperties) {
            String propertyInfo = appProperties.getProperty("HardwareAcceleratedBlackList", "");
            // Only a value containing a comma is examined: "all,x" disables acceleration for every
            // model, and "Pixel 5,SM-G900" disables it where Build.MODEL equals either entry
            // ignoring case; a single entry with no comma leaves support true.
            if (!TextUtils.isEmpty(propertyInfo) && propertyInfo.contains(",")) {
                String[] strings = propertyInfo.split(",");
                for (int i = 0; i < strings.length; i++) {
                    if ("all".equalsIgnoreCase(strings[0])) {
                        isSupport = false;
                        break;
                    } else if (strings[i].equalsIgnoreCase(Build.MODEL)) {
                        isSupport = false;
                        break;
                    }
                }
            }
        }
        Logger.debug("BaseApplication", "isSupportHardwareAccelerated: " + isSupport);
        return isSupport;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate or any code that may
        // load classes from secondary dex files.
        MultiDex.install(this);
    }

    public long getLoadAbkUrlTimeout(){
        if (null != appProperties) {
            // The property is reread on every call; a missing key yields 60000, and a value that
            // is not a valid long, e.g. "60s", leaves the previous timeout unchanged because the
            // parse exception is swallowed.
            String timeout = appProperties.getProperty("LoadAbkUrlTimeOut", "60000");
            Logger.debug("BaseApplication", "LoadAbkUrlTimeOut:" + timeout);
            try {
                loadAbkUrlTimeout = Long.valueOf(timeout);
            } catch (Exception e) {
                //nop
            }
        }
        return loadAbkUrlTimeout;
    }

    public MenuUrl getMenuUrl() {
        return menuUrl;
    }

    public BranchTicketInfoBean getBranchTicketInfo() {
        return branchTicketInfo;
    }

    public IDVConfig getIdvConfig() {
        return idvConfig;
    }

    public FRPConfig getFrpConfig() {
        return frpConfig;
    }

    public IntroPageBean getIntroPage() {
        return introPage;
    }

    public String getAosUrlById(String menuID) {
        String result = null;
        List<MenuUrlConfig> menuUrlConfigList;
        // zh_TW reads the Zh_HK list, and any locale other than zh_CN or zh_TW reads En_US;
        // menuUrl and its result are dereferenced without a check, so setMenuUrl must have
        // supplied them first.
        switch (LanguageUtil.getSavedLanguage(this)) {
            case "zh_CN":
                menuUrlConfigList = menuUrl.getResult().getZh_CN();
                break;
            case "zh_TW":
                menuUrlConfigList = menuUrl.getResult().getZh_HK();
                break;
            case "en":
            default:
                menuUrlConfigList = menuUrl.getResult().getEn_US();
                break;
        }
        // Returns the aosUrl of the first config whose id equals menuID, or null for a null id or
        // no match.
        if (!(menuID == null)) {
            for (int i = 0; i < menuUrlConfigList.size(); i++) {
                if (menuID.equals(menuUrlConfigList.get(i).getId())) {
                    result = menuUrlConfigList.get(i).getAosUrl();
                    break;
                }
            }
        }
        return result;
    }


    /**
     * A null key or data becomes the text "null" through String.valueOf, and a space is encoded as
     * '+', so ("pay now", "x") appends &actionKey=pay+now&actionData=x.
     */
    public String buildActionUrl(String actionKey, String actionData) {
        // actionKey and actionData are URL-encoded and appended to the main page URL.
        return buildMainPageUrl() + "&actionKey=" + encodeQueryValue(actionKey)
                + "&actionData=" + encodeQueryValue(actionData);
    }

    private static String encodeQueryValue(String value) {
        // UTF-8 is a charset every Java platform must support, so the checked exception is
        // rethrown unchecked instead of being declared.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String buildAbkActionScript(String actionKey, String actionData) {
        // Wraps both values in single quotes as given, e.g. ("pay", "1") gives
        // callAbkAction('pay','1').
        return String.format("callAbkAction('%s','%s')", actionKey, actionData);
    }

    public String buildMainPageUrl() {
        String langType;
        // zh_CN maps to langType S, zh_TW to C and any other locale to E.
        switch (LanguageUtil.getSavedLanguage(this)) {
            case "zh_CN":
                langType = "&langType=S";
                break;
            case "zh_TW":
                langType = "&langType=C";
                break;
            case "en":
            default:
                langType = "&langType=E";
        }
        if ("prod".equals("dev")) {
            AppConstants.domainUrl = BOCLFUtils.getDomainFromValidUrl("https://m.bank.example");
        }
        // bankCode is 039 only when AppConstants.domainCache is exactly "039", otherwise 012.
        String bankCode = "039".equals(AppConstants.domainCache) ? "&bankCode=039" : "&bankCode=012";
        String url = "https://" + AppConstants.domainUrl
                + "/abk.portal.doabk?isMbaApp=Y&deviceView=M" + langType + bankCode;
        Logger.debug("BaseApplication", "MainPage URL -> " + url);
        return url;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public LinkedHashMap<String, String> getMenuTitles() {
        return menuTitles;
    }

    public void setMenuIcons(LinkedHashMap<String, String> menuIcons) {
        this.menuIcons = menuIcons;
    }

    public void setHiddenIds(List<String> hiddenIds) {
        this.hiddenIds = hiddenIds;
    }

    public LinkedHashMap<String, String> getMenuIcons() {
        return menuIcons;
    }

    public void setMenuUrls(LinkedHashMap<String, String> menuUrls) {
        this.menuUrls = menuUrls;
    }

    public LinkedHashMap<String, String> getMenuUrls() {
        return menuUrls;
    }

    public void setMenuCodes(LinkedHashMap<String, String> menuCodes) {
        this.menuCodes = menuCodes;
    }

    public LinkedHashMap<String, String> getMenuCodes() {
        return menuCodes;
    }

    public List<String> getShortcutIds() {
        return shortcutIds;
    }

    public List<String> getHiddenIds() {
        return hiddenIds;
    }

    /**
     * 获取以字符的形式保存的语言
     *
     * @return
     */
    public String getLanguage() {
        return language;
    }

    public boolean isMainFlag() {
        return mainFlag;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Restored activities are not kept: the app restarts from LoadingActivity in a new,
        // cleared task and the restored activity finishes, so only newly created activities are
        // added to ActivityStack.
        if (savedInstanceState != null) {
            Intent intent = new Intent(activity, LoadingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            activity.finish();
        } else {
            ActivityStack.getInstance().addActivity(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(ActivityStack.class.getSimpleName(), "remove activity:" + String.valueOf(activity.hashCode()));
        // Removal passes the activity's hashCode as text; restored activities that were never
        // added still reach this call.
        ActivityStack.getInstance().removeActivity(String.valueOf(activity.hashCode()));
    }

    public boolean isPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(boolean pendingAction) {
        this.pendingAction = pendingAction;
    }

    public FilterData getFilterData() {
        return filterData;
    }

    public List<BranchData> getBranchDataList() {
        return branchDataList;
    }

    public void setBranchDataList(List<BranchData> branchDataList) {
        this.branchDataList = branchDataList;
    }

    public Banknotes getBanknotes() {
        return banknotes;
    }

    public HttpUtils.BranchesCallback getAppStateListener() {
        return appStateListener;
    }

    public List<Boolean> getBooleanFlags() {
        return booleanFlags;
    }

    public void setBooleanFlags(List<Boolean> booleanFlagsIn) {
        // Clears and refills the existing list, keeping its identity; a null input list, or a null
        // element when it is unboxed, throws NullPointerException.
        booleanFlags.clear();
        for (Boolean boo : booleanFlagsIn) {
            if (boo) {
                booleanFlags.add(true);
            } else {
                booleanFlags.add(false);
            }
        }
    }

    public PreSettingMenu getPreSettingMenu() {
        return preSettingMenu;
    }

    public boolean isSessionValid() {
        return sessionValid;
    }

    public void setSessionValid(boolean sessionValid) {
        this.sessionValid = sessionValid;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    public FullScreenPromotion getFullScreenPromotion() {
        return fullScreenPromotion;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Boolean isFeatureEnabled(String featureId) {
        // Scans the entries for an equal key and returns its stored value, which may be null; when
        // the map is unset or lacks the key the feature counts as enabled, and a null featureId
        // throws once the map has an entry.
        if (null != featureFlags) {
            for (Map.Entry<String, Boolean> entry : featureFlags.entrySet()) {
                if (featureId.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return true;
    }



    /** The speech recogniser's language: "mandarin", "cantonese" or "en_us". */
    public void setVoiceLanguage(String voiceLanguage) {
        this.voiceLanguage = voiceLanguage;
    }

    public void setHasNewPush(boolean hasNewPush) {
        this.hasNewPush = hasNewPush;
    }

    /** Set when another app opened a file with this one (ReceiveFileUriActivity). */
    public void setExternalLaunch(boolean externalLaunch) {
        this.externalLaunch = externalLaunch;
    }

    /** The e-cheque page a shared file opens: 0 none, 1 e-cheque receive, 2 bill payment. */
    public void setOpenMode(int openMode) {
        // Writes menuIndex, the field setMenuIndex also uses, so an open mode and a menu selection
        // cannot be held at the same time.
        this.menuIndex = openMode;
    }

    public int getEChequeAction() {
        // Reads menuIndex, so after setMenuIndex it reports that menu index instead of an open
        // mode.
        return menuIndex;
    }

    /** The mobile-banking portal page that every MBK load contains. */
    public String getBankingUrl() {
        return AppConstants.domainUrl + "/abk.portal.doabk";
    }

    /** Set while a page waits for the branch the user picks on the branch map. */
    public boolean isBranchSelectMode() {
        return branchSelectMode;
    }

    public void setBranchSelectMode(boolean branchSelectMode) {
        this.branchSelectMode = branchSelectMode;
    }

    /** The fragment tag of the page that asked for the branch. */
    public void setBranchCallbackTag(String branchCallbackTag) {
        this.branchCallbackTag = branchCallbackTag;
    }
}
