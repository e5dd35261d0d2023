/*
 * Hosts the app's main web page in a WebView and does the native work that page and other screens
 * ask for: calendar edits, contact, branch and fund lookups, QR scans, picture and file sharing,
 * document upload, captcha audio and banner navigation. Requests come in through the public
 * methods and as EventMessage keys in update(). Results go back through mainAction, or as
 * JavaScript run with setPendingJs plus runPendingJs, or with runJs. Work that waits on a runtime
 * permission is parked in fields such as pendingCalendarEvent, pendingShareJson or
 * pendingDownloadUrl, then resumed from onGranted or onActivityResult under the same request code.
 * MainHandler moves the exit answer, upload results, the fetched token and the teardown of the
 * off-screen etnetWebView onto the main thread.
 */
package com.brilalix.com.branch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.action.MainAction;
import com.brilalix.com.activity.OperateActivity;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.AppEvent;
import com.brilalix.com.bean.BranchSearchBean;
import com.brilalix.com.bean.CalendarEventBean;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.bean.FPSQRCodeBean;
import com.brilalix.com.bean.FundSearchResult;
import com.brilalix.com.bean.IntroPageBean;
import com.brilalix.com.bean.IntroPageConfig;
import com.brilalix.com.bean.MenuUrl;
import com.brilalix.com.bean.TokenResult;
import com.brilalix.com.bean.WidgetData;
import com.brilalix.com.bean.picedit.PicShareData;
import com.brilalix.com.bean.upload.UpLoadImgFid;
import com.brilalix.com.bean.uploadimage.SelectImageBean;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.db.branch.BranchDao;
import com.brilalix.com.db.branch.FundDatabase;
import com.brilalix.com.db.model.BranchData;
import com.brilalix.com.db.model.FundData;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.network.HttpUtils;
import com.brilalix.com.network.ServerApi;
import com.brilalix.com.network.callback.CertCheckCallback;
import com.brilalix.com.network.callback.MenuUrlListener;
import com.brilalix.com.network.callback.TokenListener;
import com.brilalix.com.speech.bean.RecgResultResponse;
import com.brilalix.com.task.ContactsTask;
import com.brilalix.com.task.PicShareTask;
import com.brilalix.com.task.QrCodeShareTask;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.CalendarHelper;
import com.brilalix.com.utils.DeviceUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.FileFromIntent;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.JsonParseUtil;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.LocationUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.utils.NetworkRequester;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.utils.ShareUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.utils.VssFileUploader;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.utils.fileprovider.ImageSelector;
import com.brilalix.com.utils.config.ConfigStore;
import com.brilalix.com.webbridge.MbkBridge;
import com.brilalix.com.widget.WebViewManager;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;
import com.nortato.okhttp.https.HttpsManager;
import com.nortato.okhttp.https.TrustedKeyStoreConfig;
import com.belnoro.chat.ChatSDKManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.Tools.encrypt.CallbackUriHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class MbkFragment extends BaseFragment {

  private static final String TAG = "m";
  /**
   * Replaced in initSpeechSettings by the saved recognition language or by "mandarin", so this
   * initial value is only seen if a getter runs before that.
   */
  private String speechLanguage = "ma";
  /**
   * Set through setToken and echoed back in the speech recognition result that update() builds for
   * "key_call_handle_asr_in_mbk".
   */
  private String token = "";
  private String language = "CN";
  /**
   * 日历操作类型：0 增加，1 删除
   */
  private int calendarAction;
  /**
   * Calendar event waiting on a calendar permission; onGranted, onActivityResult and onDenied read
   * it under request codes 4105 and 4112, so it must be set before any of those requests is made.
   */
  private CalendarEventBean pendingCalendarEvent;
  /**
   * Raw share request stored by sharePicture before it is unwrapped, so a grant under code 4354
   * can replay the same input; cleared when a local save finishes.
   */
  private String pendingShareJson = "";
  private WebView webView;
  private RelativeLayout contentLayout;
  private ImageView loadingIcon;
  private AnimationDrawable loadingAnimation;
  private WebViewManager webManager;
  private MainAction mainAction;
  /**
   * Last position read by initLocation; while it is null, branch results carry no distance and are
   * left in database order.
   */
  private Location location;
  private SharedPreferences prefs;
  private SharedPreferences.Editor prefsEditor;
  /**
   * Currency codes read from the first qualifying forex widget, with the "/HKD" suffix removed by
   * readCurrencyArgs; a widget without a usable value leaves the previous code in place.
   */
  private String firstCurrency;
  private String secondCurrency;
  /**
   * Created in initListeners as a MainHandler; fetchMbaToken, loadEtnetUrl, uploadFile and
   * ExitJsBridge post messages 272 to 275 to it.
   */
  private Handler mainHandler;
  /**
   * Stops a second exit dialog from opening while one is showing; only the cancel button clears it
   * again.
   */
  private boolean exiting = false;
  /**
   * Token and type from the latest handleQrScan request, sent back unchanged by sendScanResult.
   */
  private String qrToken = "";
  private String qrType = "";
  private String qrJson = "";
  /**
   * QR share request and its type kept while storage permission is requested under code 4356.
   */
  private String pendingQrShareJson = "";
  private int pendingShareType = 0;
  /**
   * Upload request JSON stored by setUploadStyle; uploadFile does nothing while it is empty.
   */
  private String uploadJson = "";
  private EBanner banner = null;
  /**
   * Path and name of a document taken from a "pdf" AppEvent; uploadFile sends this path directly
   * and then clears pdfPath.
   */
  private String pdfPath = "";
  private String pdfName = "";
  /**
   * Set through setReady; onAppReady, handleNewIntent, queryPdfIntent and several update() keys
   * act only when it is true.
   */
  private boolean ready = false;
  /**
   * True between onResume and onPause, and reset in onStart; the "key_reload_abk" event is dropped
   * while it is false.
   */
  private boolean resumed = false;
  /**
   * One-shot markers telling onAppReady and the WebView error listener which flow to close with
   * closeToMbk; each is cleared when it is used.
   */
  private boolean isFromMbaPage = false;
  private boolean isFromFPSPage = false;
  private boolean isFromFullScreenPage = false;
  /**
   * Set in onAppReady's promotion branch; the next onAppReady turns it into isFromFullScreenPage,
   * and while it is set handleActionUrl does not set that flag itself.
   */
  private boolean promotionPending = false;
  /**
   * Set by the "key_call_go_home" event so the next onAppReady returns to the main page after its
   * delay.
   */
  private boolean goHomePending = false;
  /**
   * Holds the JSON of the last selectImage request, not a file path; it is passed back as-is in
   * every file selection result.
   */
  private String imagePath = "";
  /**
   * Answer of the page's exitApp(), written on the JavaScript bridge thread and read on the main
   * thread by MainHandler for message 272.
   */
  private String jsReturnValue;
  private boolean preloadFinished = false;
  private TokenResult tokenResult;
  /**
   * Off-screen WebView used only to load the device token URL built by saveDeviceToken; message
   * 274 destroys it and sets it to null.
   */
  private WebView etnetWebView;
  /**
   * Token from handleFpsQrCode, sent back with the scan result of the "key_call_scan_result_js"
   * event.
   */
  private String fpsToken;
  /**
   * Image fetched by downloadBanner and handed to PicShareTask; reset before each download and
   * again when a local save finishes.
   */
  private Bitmap pendingBitmap = null;
  /**
   * Set by "key_ocs_jump_mbk_js"; while it is true, onStart and onHiddenChanged skip their page
   * reload, and onAppReady clears it.
   */
  private boolean fromOcsJump = false;
  /**
   * Script for runPendingJs; setPendingJs is its only writer and stores it with a "javascript:"
   * prefix or as null.
   */
  private String pendingJs;
  private FrameLayout videoContainer;

  /**
   * Download request kept while storage permission is requested under code 4355; cleared after the
   * grant replays it.
   */
  private String pendingDownloadUrl;
  private String pendingDownloadName;
  private String pendingDownloadType;
  /**
   * Registered in initListeners for the token refresh action and unregistered in onDestroy; each
   * broadcast reruns refreshFcmToken.
   */
  private BroadcastReceiver fcmTokenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshFcmToken();
    }
  };


  /**
   * Requests the push form by its id and ignores the outcome: every callback is empty, so neither
   * success nor failure changes this fragment.
   */
  private void loadPushPage(Context context, String formId) {
    ServerApi.getInstance().loadPushPage(context, formId, new CertCheckCallback() {
      @Override
      public void onResponse(String response) {

      }

      @Override
      public void onError(Request request, Exception e) {

      }

      @Override
      public void onNonConnectNet(Exception e) {

      }

      @Override
      public void onCertMatchFail(Exception e) {

      }

      @Override
      public void onCertNonExist() {

      }
    });
  }

  /**
   * Chooses at startup between the intro page, a once-per-version storage permission prompt and
   * the full-screen promotion. The intro is chosen only when AppConstants.isReadyFlag is set,
   * intro images exist for the saved language, and no operate version is recorded or the recorded
   * one differs from the running version. It is shown only when domainCache is "012"; otherwise
   * the method returns with no prompt and no promotion. Whenever a permission request is sent the
   * method returns, and onGranted or onDenied with code 4100 calls checkPromoImage instead.
   */
  private void checkIntroAndStorage() {
    String promptedVersion = SharedPreferencesUtil
        .getPreference("request_storage.key", String.class);
    String currentVersion = AppUtils.getInstance().getVersionName(getMainActivity());
    String recordVersion = SharedPreferencesUtil
        .getPreference("operate_version_name.key", String.class);

    IntroPageBean introPageBean = getMainActivity().getBaseApplication()
        .getIntroPage();
    List<String> intro = new ArrayList<>();
    List<IntroPageConfig> introPageConfigArrayList = new ArrayList<>();
    intro.clear();
    introPageConfigArrayList.clear();
    if (introPageBean != null) {
      // The "zh_TW" setting reads the zh_HK list; any other language leaves the list empty, which
      // rules out the intro.
      switch (LanguageUtil.getSavedLanguage(getContext())) {
        case "zh_CN":
          List<IntroPageConfig> zhsList = introPageBean.getResult().getZh_CN();
          introPageConfigArrayList.addAll(zhsList);
          break;
        case "zh_TW":
          List<IntroPageConfig> zhsHK = introPageBean.getResult().getZh_HK();
          introPageConfigArrayList.addAll(zhsHK);
          break;
        case "en":
          List<IntroPageConfig> enusList = introPageBean.getResult().getEn_US();
          introPageConfigArrayList.addAll(enusList);
          break;
        default:
          break;
      }
    }
    if (introPageConfigArrayList.size() != 0) {
      // Only the first configuration's images are collected; the intro needs at least one image
      // URL from it.
      for (IntroPageConfig.ImageList image : introPageConfigArrayList.get(0).getImageList()) {
        intro.add(image.getImageURL());
      }
    }
    if (AppConstants.isReadyFlag == true) {
      if (TextUtils.isEmpty(recordVersion) && introPageBean != null && intro.size() != 0) {
        if (!"012".equals(AppConstants.domainCache)) {
          return;
        }
        getMainActivity().setOverlayShown(true);
        getMainActivity().navigateTo("FPSINTROPAGE");
        return;
      } else if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(recordVersion)
          && !recordVersion.equals(currentVersion)
          && "1".equals("1")
          && introPageBean != null && intro.size() != 0) {
        if (!"012".equals(AppConstants.domainCache)) {
          return;
        }
        getMainActivity().setOverlayShown(true);
        getMainActivity().navigateTo("FPSINTROPAGE");
        return;
      } else {
        // The version is written before asking, so each app version prompts at most once, even
        // when the user declines.
        if (TextUtils.isEmpty(promptedVersion) || !promptedVersion.equals(currentVersion)) {
          SharedPreferencesUtil.putPreference("request_storage.key", currentVersion);
          if (!PermissionUtils
              .isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
            PermissionHelper
                .requestPermission(this, Permissions.WRITE_EXTERNAL_STORAGE, 4100,
                    this);
            return;
          }
        }
      }
    } else {
      if (TextUtils.isEmpty(promptedVersion) || !promptedVersion.equals(currentVersion)) {
        SharedPreferencesUtil.putPreference("request_storage.key", currentVersion);
        if (!PermissionUtils
            .isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
          PermissionHelper
              .requestPermission(this, Permissions.WRITE_EXTERNAL_STORAGE, 4100,
                  this);
          return;
        }
      }
    }
    checkPromoImage();
  }

  private void cleanTempFiles() {
    FileUtil.clearAppStorage();
  }

  /**
   * Starts location updates and reads the last known position into location, which
   * queryNearbyBranches uses for distances.
   */
  private void initLocation() {
    LocationUtil.startLocationUpdates(getContext());
    location = LocationUtil.getLastKnownLocation(getContext());
  }

  /**
   * Returns {actionKey, actionData} from the query of the AppEvent data URI; an entry stays null
   * when its parameter is absent, and any exception, such as a null URI, leaves both null.
   */
  private String[] getActionParams() {
    String[] actionParams = new String[2];
    try {
      Uri uri = AppEvent.getInstance().getData();
      String actionKey = uri.getQueryParameter("actionKey");
      String actionData = uri.getQueryParameter("actionData");
      actionParams[0] = actionKey;
      actionParams[1] = actionData;
    } catch (Exception exception) {
    }
    return actionParams;
  }

  /**
   * Marks an FPS flow for onAppReady to close, and sets AppConstants.isEnabledFlag so the next
   * onStart or onHiddenChanged reloads the page.
   */
  private void markFromFpsPage() {
    isFromFPSPage = true;
    AppConstants.isEnabledFlag = true;
  }

  private void clearFromFpsPage() {
    isFromFPSPage = false;
  }

  /**
   * Deletes the "Upload/" folder under the image selector root and the file cache folder, so no
   * earlier upload files are left behind.
   */
  private void clearUploadCache() {
    FileUtil.deleteDirectory(ImageSelector.rootPath + File.separator + "Upload/");
    FileUtil.deleteDirectory(FileUtil.getFileCachePath(getContext()));
  }

  /**
   * Accepts an event only when both times parse as positive longs and the end is not before the
   * begin: begin 1000 and end 1000 pass, begin 0 fails. Long.valueOf throws NumberFormatException
   * on non-numeric text. A valid event is saved once a calendar account is found or created; every
   * other outcome reports "99".
   */
  private void validateCalendarEvent(CalendarEventBean event) {
    event.getEventId();
    // 开始时间
    long begin = Long.valueOf(event.getBeginTime());
    // 结束时间
    long end = Long.valueOf(event.getEndTime());
    // 结束时间和开始时间合法
    boolean isTimeValid = begin > 0 && end > 0 && end - begin >= 0;
    if (isTimeValid) {
      // 日历账户已存在或创建成功
      if (CalendarHelper.getInstance().queryCalendarId(getContext().getApplicationContext())
          != -1
          || CalendarHelper.getInstance()
          .createCalendar(getContext().getApplicationContext())
          != -1) {
        saveCalendarEvent(event);
      } else {
        mainAction.returnUpdateCalendarEventResult(event, "99");
      }
    } else {
      mainAction.returnUpdateCalendarEventResult(event, "99");
    }
  }

  /**
   * Inserts when the event has no id or its id is not found, and reports the new row id as the
   * event id; otherwise it updates in place and keeps the id. Success reports "00" and failure
   * "99" through mainAction.
   */
  private void saveCalendarEvent(CalendarEventBean event) {
    String eventId;
    String state;
    if (TextUtils.isEmpty(event.getEventId())
        || !CalendarHelper.getInstance().eventExists(getContext().getApplicationContext(), event)) {
      // 事件不存在则插入日历数据
      long result = CalendarHelper.getInstance().insertEvent(getMainActivity(), event);
      if (result != -1L) {
        eventId = String.valueOf(result);
        state = "00";
        event.setEventId(eventId);
        mainAction.returnUpdateCalendarEventResult(event, state);
      } else {
        mainAction
            .returnUpdateCalendarEventResult(event, "99");
      }
    } else {
      eventId = event.getEventId();
      if (CalendarHelper.getInstance().updateEvent(getMainActivity(), event) != -1) {
        event.setEventId(eventId);
        mainAction.returnUpdateCalendarEventResult(event, "00");
      } else {
        mainAction
            .returnUpdateCalendarEventResult(event, "99");
      }
    }
  }

  /**
   * Searches only when the keyword is non-empty and the branch database file exists; otherwise the
   * page gets a null list along with its token.
   */
  private void sendBranchInfo(String keyword, String token) {
    List<BranchSearchBean> beanList = null;
    if (!TextUtils.isEmpty(keyword) && AppUtils.getInstance()
        .fileExists(getContext(), "boc_branch.db")) {
      beanList = queryNearbyBranches(keyword);
    }
    mainAction.returnBranchInfo(token, beanList);
  }

  /**
   * The state is "00" only when at least one fund matched; an empty keyword, a missing "fund.db"
   * or no match all give "99", and the result with the caller's token is sent as JSON.
   */
  private void sendFundInfo(String keyword, String token) {
    List<FundData> funds = null;
    if (!TextUtils.isEmpty(keyword) && AppUtils.getInstance()
        .fileExists(getContext(), "fund.db")) {
      funds = FundDatabase.getInstance(getContext()).searchFunds(keyword);
    }
    String state;
    if(funds != null && funds.size()>0) {
      state = "00";
    } else {
      state = "99";
    }
    FundSearchResult searchResult = new FundSearchResult();
    searchResult.setState(state);
    searchResult.setToken(token);
    searchResult.setErrorMessage("");
    searchResult.setFundList(funds);
    mainAction.returnFundInfo(JSON.toJSONString(searchResult));
  }

  /**
   * Builds one result per matching branch, with the name and address in the saved language and
   * English as the fallback for any other setting.
   */
  private List<BranchSearchBean> queryNearbyBranches(String keyword) {
    List<BranchData> branchDataList = null;
    branchDataList = BranchDao.getInstance().searchBranchesByKeyword(keyword);
    List<BranchSearchBean> beanList = new ArrayList<>();
    // 分行集合数据
    if (branchDataList != null && branchDataList.size() > 0) {
      for (int i = 0; i < branchDataList.size(); i++) {
        BranchData branchData = branchDataList.get(i);
        BranchSearchBean bean = new BranchSearchBean();
        // 利用Android原有机制计算距离
        float[] results = new float[2];
        // Without a position the results array stays zero, which the distance format below turns
        // into an empty string.
        if (location != null) {
          Location.distanceBetween(location.getLatitude(), location.getLongitude(),
              branchData.getLatitude(), branchData.getLongtitude(), results);
        }
        String name, address;
        switch (LanguageUtil.getSavedLanguage(getContext())) {
          case "zh_CN":
            name = branchData.getNameZhs();
            address = branchData.getAddressZhs();
            break;
          case "zh_TW":
            name = branchData.getNameZht();
            address = branchData.getAddressZht();
            break;
          default:
            name = branchData.getNameEn();
            address = branchData.getAddressEn();
            break;
        }
        // Meters from Location.distanceBetween kept to one decimal, e.g. 1234.56 becomes "1234.6";
        // a zero distance gives "".
        String distanceString = results[0] == 0 ? "" : String.format("%.1f", results[0]);
        bean.setBranchId(String.valueOf(branchData.getId()));
        bean.setBranchName(name);
        bean.setBranchAddress(address);
        bean.setBranchDistance(distanceString);
        beanList.add(bean);
        Logger.error(TAG, "距离Distance" + results[0]);
      }
      // Sorting uses BranchSearchBean's natural order and runs only when distances were computed.
      if (location != null) {
        Collections.sort(beanList);
      }
    }
    return beanList;
  }

  /**
   * Shows a confirm dialog once; confirming clears temp data, resets the chat SDK and closes the
   * page, while cancelling re-arms the guard for the next call.
   */
  public void exitApp() {
    if (!exiting) {
      Logger.error(TAG, "exitApp()");
      exiting = true;
      DialogUtils.showTwoButtonDialog(getContext(),
          LanguageUtil.getLocalizedString(getContext(), R.string.app_leave_prompt),
          LanguageUtil.getLocalizedString(getContext(), R.string.common_ok),
          LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel),
          new DialogUtils.ClickCallback() {
            @Override
            public void invoke() {
              // Temp files are removed only with storage permission; the upload cache is cleared
              // either way.
              if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                cleanTempFiles();
              }
              ChatSDKManager.reset();
              clearUploadCache();
              closePage();
            }
          }, new DialogUtils.ClickCallback() {
            @Override
            public void invoke() {
              exiting = false;
            }
          }).show();
    }
  }

  /**
   * 初始化语音配置
   */
  public void initSpeechSettings() {
    // Speech settings live in their own "com.iflytek.setting" preference file, separate from the
    // app's other preferences.
    prefs = getContext().getSharedPreferences("com.iflytek.setting", Context.MODE_PRIVATE);
    prefsEditor = prefs.edit();
    // 语音识别语言
    String savedSpeechLanguage = prefs.getString("iat_language_preference", "");
    if (TextUtils.isEmpty(savedSpeechLanguage)) {
      this.speechLanguage = "mandarin";
      prefsEditor.putString("iat_language_preference", "mandarin");
      prefsEditor.commit();
    } else {
      // Any saved value other than "mandarin" or "cantonese" is treated as "en_us" in memory; the
      // stored preference is not rewritten.
      this.speechLanguage =
          "mandarin".equals(savedSpeechLanguage) ? "mandarin"
              : "cantonese".equals(savedSpeechLanguage) ? "cantonese" : "en_us";
    }
    // 设置标点符号
    if ("".equals(prefs.getString("iat_punc_preference", "")) || "1"
        .equals(prefs.getString("iat_punc_preference", ""))) {
      prefsEditor.putString("iat_punc_preference", "0");
      prefsEditor.commit();
    }
  }

  /**
   * Reads contacts in a ContactsTask when allowed; otherwise asks under code 4103, where a grant
   * reruns the task and a denial sends "99" with an empty list.
   */
  public void loadContacts() {
    if (PermissionUtils
        .isGranted(getContext(), Permissions.READ_CONTACTS.getPermission())) {
      new ContactsTask(getContext(), mainAction).execute(new Boolean[]{true});
    } else {
      PermissionHelper
          .requestPermission(this, Permissions.READ_CONTACTS, 4103,
              this);
    }
  }

  /**
   * Calls the page's showLoading() through pendingJs, overwriting any script stored there.
   */
  public void showWebLoading() {
    setPendingJs("showLoading()");
    runPendingJs();
  }

  public void hideWebLoading() {
    setPendingJs("hideLoading()");
    runPendingJs();
  }

  /**
   * 隐藏计算器
   */
  public void calcDisappear() {
    setPendingJs("calcDisappear()");
    runPendingJs();
  }

  /**
   * 显示计算器
   */
  public void calcShow() {
    setPendingJs("calcShow()");
    runPendingJs();
  }

  /**
   * 添加可点击超级链接
   */
  public void hyperlinkAdd() {
    setPendingJs("hyperlinkAdd()");
    runPendingJs();
  }

  /**
   * 去除可点击超级链接
   */
  public void hyperlinkRemove() {
    setPendingJs("hyperlinkRemove()");
    runPendingJs();
  }

  /**
   * Runs whatever setPendingJs stored last; callers set it just before, because every helper
   * shares and overwrites the same field.
   */
  public void runPendingJs() {
    Logger.debug(TAG, pendingJs);
    evaluateJs(webManager, pendingJs, null);
  }

  /**
   * Runs when the page reports it has loaded. It replays any launch event stored in AppEvent once,
   * then closes at most one pending flow back to the main page. Only the first set flag among
   * isFromMbaPage, isFromFPSPage, isFromFullScreenPage and goHomePending is handled, after a 1000
   * ms delay. Nothing but hiding the loading view happens while ready is false.
   */
  public void onAppReady() {
    // Cancels a pending 276 message so the error page does not appear once the page has loaded.
    if (mainHandler != null && mainHandler.hasMessages(276)) {
      mainHandler.removeMessages(276);
    }
    hideLoadingView();
    if (ready) {
      Logger.debug(TAG, "isReady == true");
      if (fromOcsJump) {
        fromOcsJump = false;
      }
      // initOcs is skipped while the activity has a session, full-screen or overlay state active.
      if (!getMainActivity().isSessionFlag() && !getMainActivity().isFullscreenFlag()
          && !getMainActivity().isOverlayShown()) {
        getMainActivity().initOcs();
      }
      // A set session-valid flag is consumed here, and the page is told to mark push messages
      // unread.
      if (getMainActivity().getBaseApplication().isSessionValid()) {
        getMainActivity().getBaseApplication().setSessionValid(false);
        setPendingJs("pushMsgSetUnread()");
        runPendingJs();
      }
      if (promotionPending) {
        promotionPending = false;
        isFromFullScreenPage = true;
      }
      String type = AppEvent.getInstance().getType();
      if ("push".equals(type)) {
        String formId = AppEvent.getInstance().getPushBundle().getString("FORM_ID");
        loadPushPage(getMainActivity(), formId);
        AppUtils.getInstance()
            .handleNotificationData(this, AppEvent.getInstance().getPushBundle());
      } else if ("pdf".equals(type)) {
        getMainActivity().getBaseApplication().setMainFlag(false);
        pdfPath = AppEvent.getInstance().getPdfPath();
        pdfName = AppEvent.getInstance().getPdfName();
        Logger.error(TAG, "pdfPath：-----" + pdfPath);
        // The document is handed to the page only when the intent carries both data and the
        // KEY_EXTRA_URI extra, or when a menu index other than 0 was already chosen, for example 1
        // or 2 by queryPdfIntent.
        if (getMainActivity().getIntent().getData() != null && getMainActivity().getIntent().getStringExtra("KEY_EXTRA_URI") != null || getMainActivity().getBaseApplication().getMenuIndex() != 0) {
          webManager.onSuccess();
        }
      } else if ("other call app".equals(type)) {
        String js;
        String[] actionParams = getActionParams();
        // With an action key the application builds the script; without one, the raw query of the
        // data URI is passed to the page's decryptTspData.
        if (actionParams != null && !TextUtils.isEmpty(actionParams[0])) {
          String actionKey = actionParams[0];
          String actionData = actionParams[1];
          js = getMainActivity().getBaseApplication().buildAbkActionScript(actionKey, actionData);
          Logger.debug(TAG, "Other call App -> load js: " + js);
        } else {
          // 处理 ETNet 调起本应用
          String tspData = AppEvent.getInstance().getData().getQuery();
          // escapeJs keeps quotes in the query from ending the string literal; for example a'b
          // becomes a\'b.
          js = String.format("decryptTspData('%s')", escapeJs(tspData));
          Logger.debug(TAG, "ETNet call App -> load js: " + js);
        }
        runJs(js);
      } else if ("promotion action".equals(type)) {
        String eventType = AppEvent.getInstance().getType();
        if (!TextUtils.isEmpty(eventType) && (eventType.toLowerCase()
            .startsWith("abkAction:".toLowerCase()) || eventType.toLowerCase()
            .endsWith(".doabk".toLowerCase()))) {
          promotionPending = true;
        }
        handleActionUrl(AppEvent.getInstance().getAction());
      }
      // Clearing here makes sure each launch event is handled once, even when its branch matched
      // nothing.
      AppEvent.getInstance().clearData();
      if (isFromMbaPage) {
        Logger.info("Preloading", "isReadyCallFunc() -> isFromMbaPage="
            + isFromMbaPage + "; isReady=" + ready);
        isFromMbaPage = false;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Logger.debug("Preloading",
                "isReadyCallFunc() -> closeCurPageAndShowMbkPage()");
            getMainActivity().hideLoading();
            // If the activity's MBK timeout flag is set, the flag is consumed instead of closing.
            if (!getMainActivity().isMbkTimeoutFlag()) {
              closeToMbk();
            } else {
              getMainActivity().setMbkTimeoutFlag(false);
            }
          }
        }, 1000);
      } else if (isFromFPSPage) {
        Logger.info("Preloading",
            "isReadyCallFunc() -> isFromFPSPage=" + isFromFPSPage + "; isReady=" + ready);
        clearFromFpsPage();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Logger.debug("Preloading", "isReadyCallFunc() -> closeFPSPage()");
            closeToMbk();
          }
        }, 1000);
      } else if (isFromFullScreenPage) {
        Logger.info("Preloading",
            "isReadyCallFunc() -> isFromFullScreenPage=" + isFromFullScreenPage + "; isReady="
                + ready);
        isFromFullScreenPage = false;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Logger.debug("Preloading",
                "isReadyCallFunc() -> closeFullScreenPage()");
            getMainActivity().hideLoading();
            getMainActivity().setSessionFlag(false);
            getMainActivity().setResetTagFlag(false);
            getMainActivity().setOverlayShown(false);
            closeToMbk();
          }
        }, 1000);
      } else if (goHomePending) {
        goHomePending = false;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            Logger.debug("Preloading", "isReadyCallFunc() -> isGoHomePage");
            getMainActivity().hideLoading();
            closeToMbk();
          }
        }, 1000);
      }
    } else {
      Logger.debug("AppEvent", "isReady == false");
    }
  }

  /**
   * Runs the script the application queued for this page and then clears it, so it runs once;
   * nothing happens while the fragment is being removed.
   */
  public void runMbaJs() {
    String js = getMainActivity().getBaseApplication().getPendingUrl();
    if (!TextUtils.isEmpty(js) && !isRemoving()) {
      Logger.debug(TAG, "JS From MBA: " + js);
      setPendingJs(js);
      runPendingJs();
      getMainActivity().getBaseApplication().setPendingUrl(null);
      Logger.debug(TAG, "JS From MBA: Cleaned.");
    }
  }

  /**
   * Removes the online chat fragment first when it is on top, so navigating to "MBK" does not
   * leave it showing.
   */
  public void closeToMbk() {
    if (getMainActivity().getCurrentFragment() instanceof OnlineChatFragment) {
      getMainActivity().removeFragmentByTag("ONLINECHAT");
    }
    getMainActivity().navigateTo("MBK");
  }

  public WebViewManager getWebManager() {
    return this.webManager;
  }

  public WebView getWebView() {
    return this.webView;
  }

  public String getSpeechLanguage() {
    return this.speechLanguage;
  }

  public String getLanguage() {
    return this.language;
  }

  public MainAction getMainAction() {
    return mainAction;
  }

  public boolean isReady() {
    return ready;
  }

  public String getToken() {
    return this.token;
  }

  public String getFirstCurrency() {
    return this.firstCurrency;
  }

  public String getSecondCurrency() {
    return this.secondCurrency;
  }

  public Handler getMainHandler() {
    return mainHandler;
  }

  public String getImagePath() {
    return this.imagePath;
  }

  public void closePage() {
    getMainActivity().goBackFragment(true);
  }

  /**
   * Shows the full-screen promotion only for domainCache "012", when one exists and the app was
   * not started from a push; the session flag set first makes onAppReady skip initOcs meanwhile.
   */
  public void checkPromoImage() {
    if (getMainActivity().hasFullScreenPromotion() && "012"
        .equals(AppConstants.domainCache) && !getMainActivity().isPushLaunched()) {
      getMainActivity().setSessionFlag(true);
      getMainActivity().navigateTo("SHOWPROMIMAGE");
    }
  }

  /**
   * Returns the text after the first "=" of the first cookie containing key, or "" when there is
   * none. Matching is a plain substring test on the whole "name=value" pair. Example: cookies
   * "a=1; b=2" with key "b" reach the piece " b=2" and return "2".
   */
  public String getCookieValue(String url, String key) {
    String cookieValue = "";
    if (TextUtils.isEmpty(url)) {
      return cookieValue;
    }

    final CookieManager cookieManager = CookieManager.getInstance();
    CookieSyncManager.getInstance().sync();

    if (cookieManager == null || url == null) {
      return cookieValue;
    }

    final String cookieStr = cookieManager.getCookie(url);

    if (cookieStr != null) {
      final String[] split = cookieStr.split(";");
      for (String cookie : split) {
        if (cookie.indexOf(key) >= 0) {
          cookieValue = cookie.substring(cookie.indexOf("=") + 1);
          if (cookieValue == null) {
            cookieValue = "";
          }
          return cookieValue;
        }
      }
    }

    return cookieValue;
  }

  /**
   * Gives each denied request a definite outcome: the promotion check goes ahead without storage,
   * contacts and calendar report "99", and file selection reports "96" with the original request
   * JSON.
   */
  @Override
  public void onDenied(int requestCode, List<String> perms) {
    super.onDenied(requestCode, perms);
    switch (requestCode) {
      case 4100:
        checkPromoImage();
        break;
      case 4103:
        mainAction.sendContactsData("99", new ArrayList<>());
        break;
      case 4105:
      case 4112:
        mainAction.returnUpdateCalendarEventResult(pendingCalendarEvent, "99");
        break;
      case 4357:
      case 4611:
        mainAction.returnSelectFileResult(webView, "96", "", "", "",
            "", "", imagePath, "");
        break;
      default:
        break;
    }
  }

  /**
   * Handles an intent delivered to the running activity. Push events reload the page, and PDF
   * events are passed to the page only once it is ready.
   */
  public void handleNewIntent(Intent intent) {
    Logger.debug(TAG, "onNewIntent()");
    getMainActivity().setIntent(intent);
    if ("push".equals(AppEvent.getInstance().getType())) {
      Logger.debug(TAG, "EVENT_TYPE_PUSH");
      // Clearing isEnabledFlag makes the next onStart or onHiddenChanged skip its own reload, so
      // the page reloads just once.
      AppConstants.isEnabledFlag = false;
      setPendingJs("reloadAbk()");
      runPendingJs();
    } else if ("pdf".equalsIgnoreCase(AppEvent.getInstance().getType())) {
      Logger.debug(TAG, "EVENT_TYPE_PDF");
      if (isReady()) {
        getMainActivity().getBaseApplication().setMainFlag(false);
        pdfPath = AppEvent.getInstance().getPdfPath();
        pdfName = AppEvent.getInstance().getPdfName();
        Logger.error(TAG, "pdfPath=" + pdfPath);
        webManager.onSuccess();
        AppEvent.getInstance().clearData();
      }
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_mbk;
  }

  /**
   * Binds the views, builds MainAction and the WebViewManager that drives webView, and starts the
   * device token work when a push token already exists.
   */
  @Override
  public void initView(View view, Bundle savedInstanceState) {
    contentLayout = (RelativeLayout) view.findViewById(R.id.rlContent);
    loadingIcon = (ImageView) view.findViewById(R.id.ivLoadingIcon);
    webView = (WebView) view.findViewById(R.id.wvMain);
    videoContainer = (FrameLayout) view.findViewById(R.id.flVideo);
    // For domainCache "039" the loading icon uses its own animation at a fixed 30 dp square; every
    // other value uses the default animation at its natural size.
    if("039".equals(AppConstants.domainCache)) {
      int width = DisplayUtils.dpToPx(getContext(), 30);
      loadingIcon.setImageResource(R.drawable.loading_animation_cyb);
      loadingIcon.setScaleType(ImageView.ScaleType.FIT_XY);
      ViewGroup.LayoutParams layoutParams = loadingIcon.getLayoutParams();
      layoutParams.height = width;
      layoutParams.width = width;
      loadingIcon.setLayoutParams(layoutParams);
    } else {
      loadingIcon.setImageResource(R.drawable.loading_animation);
      loadingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      ViewGroup.LayoutParams layoutParams = loadingIcon.getLayoutParams();
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      loadingIcon.setLayoutParams(layoutParams);
    }
    // The cast requires both loading drawables to be animation lists.
    loadingAnimation = (AnimationDrawable) loadingIcon.getDrawable();
    this.mainAction = new MainAction(this);
    webManager = new WebViewManager(getMainActivity(), this, webView, videoContainer,
        webView, mainAction, false, "MBK");
    // setupCallbackPattern returns the manager itself, so web settings are applied on the same
    // object.
    webManager.setupCallbackPattern().initWebSettings();
    syncDeviceCookie();
    refreshWebManager();
    // The page reaches ExitJsBridge under the name ExitAppCallback; isFullScreen relies on that
    // name.
    webView.addJavascriptInterface(new ExitJsBridge(), "ExitAppCallback");
    // The off-screen WebView and the token fetch start here only when a push token is already
    // stored; otherwise refreshFcmToken starts them when the refresh broadcast arrives.
    if(!AppUtils.getInstance().getFcmToken(getContext()).isEmpty()) {
      initEtnetWebView();
      fetchMbaToken();
    }
  }

  public void setWebView(WebView webView) {
    this.webView = webView;
  }

  /**
   * 增加日历数据
   */
  public void addCalendarEvent(CalendarEventBean event) {
    calendarAction = 0;
    pendingCalendarEvent = event;
    if (PermissionUtils.isGranted(getContext(), Permissions.READ_CALENDAR.getPermission())) {
      if (PermissionUtils
          .isGranted(getContext(), Permissions.WRITE_CALENDAR.getPermission())) {
        validateCalendarEvent(event);
      } else {
        PermissionUtils.requestPermissions(this,
            new String[]{Permissions.WRITE_CALENDAR.getPermission()},
            4112,
            this);
      }
    } else {
      PermissionHelper.requestPermission(this, Permissions.READ_CALENDAR,
          4105, this);
    }
  }

  /**
   * Copies the "value" of the firstCurrency and secondCurrency arguments with "/HKD" removed, so
   * "USD/HKD" becomes "USD". "HKD/CNY", an empty value or a missing argument leaves the field
   * unchanged. A failed cast in the first block is swallowed, but in the second block it throws.
   */
  public void readCurrencyArgs(WidgetData widget) {
    Map firstCurrency = null, secondCurrency = null;
    try {
      firstCurrency = (Map) widget.getArgumentMap().get("firstCurrency");
      secondCurrency = (Map) widget.getArgumentMap().get("secondCurrency");
    } catch (Exception e) {

    }
    if (firstCurrency != null && !firstCurrency.isEmpty()) {
      String firstCurrencyString = null;
      try {
        firstCurrencyString = (String) firstCurrency.get("value");
      } catch (Exception e) {

      }
      if (!TextUtils.isEmpty(firstCurrencyString) && !"HKD/CNY"
          .equals(firstCurrencyString)) {
        this.firstCurrency = firstCurrencyString.replace("/HKD", "");
      }
    }
    if (secondCurrency != null && !secondCurrency.isEmpty()) {
      String secondCurrencyString = (String) secondCurrency.get("value");
      if (!TextUtils.isEmpty(secondCurrencyString) && !"HKD/CNY"
          .equals(secondCurrencyString)) {
        this.secondCurrency = secondCurrencyString.replace("/HKD", "");
      }
    }
  }

  /**
   * Handles app-wide event messages. Keys that return do their work directly; keys that break run
   * the chosen script through pendingJs at the end. A null message, or any key not listed, does
   * nothing.
   */
  @Override
  public void update(Subject subject, Object obj) {
    super.update(subject, obj);
    if (obj == null) {
      return;
    }
    final EventMessage eventMessage = (EventMessage) obj;
    String js;
    switch (eventMessage.getKey()) {
      case "key_call_abk_js":
        Logger.debug("Preloading", "=================\nupdate() -> start call abk");
        restoreCurrentFnId();
        isFromMbaPage = true;
        runMbaJs();
        return;
      case "key_reload_abk":
        // Reload requests are dropped while the fragment is not resumed.
        if (!resumed) {
          return;
        }
        js = "reloadAbk()";
        break;
      case "key_call_fps_js":
        Logger.debug("Preloading", "=================\nupdate() -> start call FPS");
        markFromFpsPage();
        js = eventMessage.getValue();
        break;
      case "key_call_scan_result_js":
        Logger.debug("Preloading",
            "=================\nupdate() -> start call FPS from scan");
        markFromFpsPage();
        String scanResult = eventMessage.getValue();
        // The FPS scan result goes back as JSON with state "00", an empty error message, the token
        // saved by handleFpsQrCode and the scanned text.
        Map<String, String> params = new HashMap<>();
        params.put("state", "00");
        params.put("errorMessage", "");
        params.put("token", fpsToken);
        params.put("scanResult", scanResult);
        String scanResultString = JSONObject.toJSON(params).toString();
        mainAction.scanFPSQRCodeResult(scanResultString);
        return;
      case "key_call_onlinechat_js":
        Logger.debug("Preloading",
            "=================\nupdate() -> start call onlinechat js");
        // The value is inserted without quotes, so it must already be a JavaScript expression such
        // as a quoted string or an object literal.
        js = "callABKToOpenVRU(" + eventMessage.getValue() + ")";
        break;
      case "key_refresh_abk_session_js":
        js = "refreshSessionTimeOut()";
        break;
      case "key_call_load_mbk_js_from_leftmenu":
        restoreCurrentFnId();
        js = eventMessage.getValue();
        break;
      case "key_call_handle_asr_in_mbk":
        RecgResultResponse recgResultResponse = new RecgResultResponse();
        recgResultResponse.setState("00");
        recgResultResponse.setErrorMessage("");
        recgResultResponse.setToken(token);
        recgResultResponse.setKeyword(eventMessage.getValue());
        mainAction.returnRecgResult(JSONObject.toJSONString(recgResultResponse));
        return;
      case "key_load_fio_js_in_mbk":
        js = eventMessage.getValue();
        if (TextUtils.isEmpty(js)) {
          return;
        }
        // Runs straight through runJs, leaving pendingJs untouched.
        this.runJs(js);
        return;
      case "key_call_button_action_js":
        js = eventMessage.getValue();
        // 判断 webview是否加载完毕
        if (ready) {
          handleActionUrl(js);
        } else {
          AppEvent.getInstance().setType("promotion action");
          AppEvent.getInstance().setAction(js);
        }
        return;
      case "key_call_qr_action_js":
        markFromFpsPage();
        js = eventMessage.getValue();
        break;
      case "key_idv_vss_mbk":
        markFromFpsPage();
        String mKeyCallBackResult = eventMessage.getValue();
        getMainAction().returnCommonResult(this.getWebView(), mKeyCallBackResult);
        return;
      case "key_qr_check_success_js":
        // Falls through on purpose so that, after marking the FPS flow, the scan result is sent
        // the same way as the plain scan case.
        markFromFpsPage();
      case "key_call_handle_result_in_scanqrcode":
        sendScanResult(eventMessage.getValue());
        return;
      case "key_call_go_home":
        // The page is asked to go home now, and onAppReady closes back to the main page when it
        // next reports ready.
        goHomePending = true;
        runJs("appInvoke('home')");
        return;
      case "key_page_active":
        if (ready) {
          runJs("pageActive()");
          Logger.debug(TAG, "pageActive()");
        }
        return;
      case "key_ocs_call_mbk_js":
        js = eventMessage.getValue();
        break;
      case "key_ocs_jump_mbk_js":
        fromOcsJump = true;
        // Navigates to this page first when another fragment is on top, then runs the script
        // below.
        if (!(getMainActivity().getCurrentFragment() instanceof MbkFragment)) {
          getMainActivity().navigateTo("MBK");
        }
        js = eventMessage.getValue();
        break;
      case "key_download_idv_cers_success":
        MbkBridge.startTransaction(getMainActivity());
        return;
      case "key_download_frp_cers_success":
        MbkBridge.startIdvTransaction(getMainActivity());
        return;
      case "key_frp_error_info":
        String result = eventMessage.getValue();
        getMainAction().returnFRPErrorResult(this.getWebView(), result);
        return;
      case "key_intro_page_jump_js":
        js = eventMessage.getValue();
        break;
      default:
        return;
    }
    // Only keys that break from the switch reach this point.
    setPendingJs(js);
    runPendingJs();
  }

  public void setWebManager(WebViewManager webManager) {
    this.webManager = webManager;
  }

  /**
   * Does nothing when no WebViewManager is passed in.
   */
  public void evaluateJs(WebViewManager webManager, String script,
      ValueCallback<String> resultCallback) {
    if (webManager != null) {
      webManager.evaluateJs(script, resultCallback);
    }
  }

  /**
   * Shares or saves a QR code described by the JSON param. A "local" share type saves the image
   * and shows a toast for the result; any other type shares without a callback. Without storage
   * permission the request is parked and asked for under 4356, and the grant calls this method
   * again.
   */
  public void shareQrCode(String param, int qrType) {
    if(TextUtils.isEmpty(param)) {
      return;
    }
    if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
      FPSQRCodeBean bean = (FPSQRCodeBean) new Gson().fromJson(param, new TypeToken<FPSQRCodeBean>() {}.getType());
      String shareMethod = bean.getShareType();
      if("local".equals(shareMethod)) {
        String savePictureDir = LanguageUtil
            .getLocalizedString(getContext(), R.string.save_dir);
        String savePictureDirErr = LanguageUtil
            .getLocalizedString(getContext(), R.string.save_pic_failure);
        new QrCodeShareTask(getContext(), bean, new QrCodeShareTask.QrShareCallback() {
          @Override
          public void onSuccess(String originUrl) {
            mainAction.showSuccessToast(savePictureDir);
          }

          @Override
          public void onError(String originUrl) {
            mainAction.showFailToast(savePictureDirErr);
          }
        }, qrType).execute(new String[0]);
      } else {
        new QrCodeShareTask(getContext(), bean, null, qrType).execute(new String[0]);
      }
      // Cleared after the task starts, so a later replay through code 4356 finds it empty and
      // returns at once.
      pendingQrShareJson = "";
    } else {
      pendingQrShareJson = param;
      pendingShareType = qrType;
      PermissionHelper
          .requestPermissionWithDialog(this,
              LanguageUtil.getLocalizedString(getContext(), R.string.request_storage_title),
              LanguageUtil.getLocalizedString(getContext(), R.string.request_storage),
              Permissions.WRITE_EXTERNAL_STORAGE,
              4356,
              this);
    }
  }

  /**
   * Without storage permission the three arguments are parked and asked for under 4355; the grant
   * replays them only when the subject is non-empty.
   */
  public void downloadFile(String url, String title, String subject) {
    if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
      AppUtils.getInstance().shareFile(this, url, title, subject);
    } else {
      pendingDownloadUrl = url;
      pendingDownloadName = title;
      pendingDownloadType = subject;
      PermissionHelper
          .requestPermissionWithDialog(this,
              LanguageUtil.getLocalizedString(getContext(), R.string.request_storage_title),
              LanguageUtil.getLocalizedString(getContext(), R.string.request_storage),
              Permissions.WRITE_EXTERNAL_STORAGE,
              4355,
              this);
    }
  }

  public boolean isPreloadFinished() {
    return preloadFinished;
  }

  /**
   * Resumes the work parked for each request code. Calendar codes check both permissions again
   * because reading and writing are requested separately.
   */
  @Override
  public void onGranted(int requestCode, List<String> perms) {
    super.onGranted(requestCode, perms);
    switch (requestCode) {
      case 4097:
      case 4098:
        initLocation();
        break;
      case 4099:
        this.handleQrScan(qrJson);
        break;
      case 4100:
        checkPromoImage();
        break;
      case 4102:
        setUploadStyle(uploadJson);
        break;
      case 4103:
        new ContactsTask(getMainActivity(), mainAction).execute(new Boolean[]{true});
        break;
      // A read grant still needs write permission; if it is missing, the flow continues under 4112
      // instead of saving now.
      case 4105:
        if (!PermissionUtils
            .isGranted(getContext(), Permissions.READ_CALENDAR.getPermission())) {
          return;
        }
        if (!PermissionUtils
            .isGranted(getContext(), Permissions.WRITE_CALENDAR.getPermission())) {
          PermissionUtils.requestPermissions(this, new String[]{Permissions.WRITE_CALENDAR.getPermission()}, 4112, this);
          return;
        }
        if (calendarAction == 0) {
          validateCalendarEvent(pendingCalendarEvent);
        }
        break;
      case 4112:
        if (!PermissionUtils
            .isGranted(getContext(), Permissions.WRITE_CALENDAR.getPermission())) {
          return;
        }
        // calendarAction tells the shared 4112 code apart: 0 comes from addCalendarEvent, 1 from
        // deleteCalendarEvent.
        if (calendarAction != 0) {
          deleteCalendarEvent(pendingCalendarEvent);
        } else {
          validateCalendarEvent(pendingCalendarEvent);
        }
        break;
      case 4354:
        sharePicture(pendingShareJson);
        break;
      case 4355:
        if(!TextUtils.isEmpty(pendingDownloadType)) {
          AppUtils.getInstance().shareFile(this, pendingDownloadUrl, pendingDownloadName, pendingDownloadType);
          pendingDownloadUrl = null;
          pendingDownloadName =null;
          pendingDownloadType = null;
        }
        break;
      case 4356:
        shareQrCode(pendingQrShareJson, pendingShareType);
        break;
      case 4357:
        getMainActivity().openFilePicker("photo");
        break;
      case 4611:
        getMainActivity().openFilePicker("camera");
        break;
      default:
        break;
    }
  }

  /**
   * 删除指定日历数据
   */
  public void deleteCalendarEvent(CalendarEventBean event) {
    calendarAction = 1;
    pendingCalendarEvent = event;
    if (PermissionUtils
        .isGranted(getContext(), Permissions.WRITE_CALENDAR.getPermission())) {
      CalendarHelper.getInstance().deleteEvent(getContext(), Long.valueOf(event.getEventId()).longValue());
    } else {
      PermissionHelper
          .requestPermission(this, Permissions.WRITE_CALENDAR, 4112,
              this);
    }
  }

  /**
   * Both arguments are escaped for single-quoted literals; the name O'Neil is sent as 'O\'Neil'.
   */
  public void callInfoCenter(String name, String mobileNumber) {
    setPendingJs("callInfoCenter('" + escapeJs(name) + "','" + escapeJs(mobileNumber) + "')");
    runPendingJs();
  }

  /**
   * Prepares speech settings and the handler before anything can post to it, runs the startup
   * intro and storage checks, clears leftover files, registers the token receiver and then loads
   * the main page.
   */
  @Override
  public void initListeners() {
    initSpeechSettings();
    this.mainHandler = new MainHandler(this);
    getMainActivity().initStartupState();
    getMainActivity().updatePushLaunched();
    checkIntroAndStorage();
    if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
      cleanTempFiles();
    }
    clearUploadCache();
    // Because of the broadcast permission argument, only senders holding that permission reach
    // fcmTokenReceiver; a null scheduler delivers onReceive on the main thread.
    getContext().registerReceiver(this.fcmTokenReceiver, new IntentFilter("brilalix_mainapp_notify_token_refresh"), "com.brilalix.com.custom.push.permission", null);
    AppUtils.getInstance().copyLegacyData(getContext());
    loadMainUrl();
    // A set exo-system flag is consumed here, and its supported flag and channel are reset along
    // with it.
    if (AppUtils.getInstance().isOpenExoSystemMethod()) {
      AppUtils.getInstance().setOpenExoSystemMethod(false);
      AppUtils.getInstance().setSupported(false);
      AppUtils.getInstance().setChannel("");
    }
  }
  /**
   * Shows the text in a dialog, and only its "Copy" button puts it on the clipboard as plain text;
   * nothing happens while the fragment is being removed.
   */
  public void copyToClipboard(final String text) {
    if (!isRemoving()) {
      DialogUtils.showMessageDialog(getContext(), text, "Copy", new DialogUtils.ClickCallback() {
              @Override
              public void invoke() {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, text);
                clipboard.setPrimaryClip(clip);
              }
            }
      ).show();
    }
  }
  /**
   * Streams the captcha audio at voiceUrl on the fixed host with the WebView's cookies, and
   * reports "00" to the page with the caller's token when playback ends, or "99" on a player error
   * or an IOException. The switch value is the literal "prod", so the default branch with the
   * trusted key store and strict hostname check is the one taken.
   */
  public void playCaptchaVoice(String voiceUrl, final String token) {
    String url = "https://m.bank.example" + voiceUrl;
    KeyStore keyStore = TrustedKeyStoreConfig.getTrustedKeyStore();
    X509HostnameVerifier hostnameVerifier;
    HttpsManager.SSLParams sslParams;
    switch ("prod") {
      case "dev":
      case "sit":
        sslParams = HttpsManager.getSSLParams();
        hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
        break;
      default:
        sslParams = HttpsManager.getSSLParams(keyStore);
        hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
        break;
    }
    // These setters change the defaults for every later HttpsURLConnection in the process, not
    // just this request.
    HttpsURLConnection.setDefaultSSLSocketFactory(sslParams.sSLSocketFactory);
    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    String cookie = CookieManager.getInstance().getCookie(url);
    final MediaPlayer mediaPlayer = new MediaPlayer();
    Map<String, String> headers = new HashMap<>();
    // The cookie header carries the same cookies the WebView holds for this URL.
    headers.put("Cookie", cookie);
    Uri uri = Uri.parse(url);
    try{
      mediaPlayer.setDataSource(getContext(), uri, headers);
      mediaPlayer.prepareAsync();
      //设置准备监听，完成后才能执行MediaPlayer:start()方法，否则会进入到MediaPlayer:onError()
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          mp.start();
        }
      });
      //错误监听
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          mp.reset();
          mainAction.returnPlayCaptchaVoiceResult(
              "99", token);
          return true;
        }
      });
      //播放完成监听
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          mp.release();
          mainAction.returnPlayCaptchaVoiceResult(
              "00",
              token);
        }
      });
    }catch (IOException e){
      mainAction.returnPlayCaptchaVoiceResult(
          "99", token);
    }
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  /**
   * Installs the WebView error listener. On a load error it cancels a pending 276 message, hides
   * both loading views, and clears the first set flow flag before closing to the main page; with
   * no flow flag set it stays on the failed page.
   */
  @Override
  public void initData() {
    webManager.setErrorListener(new WebViewManager.ErrorListener() {
      @Override
      public void onError() {
        getMainActivity().setRedStatusBar();
        if (mainHandler != null && mainHandler.hasMessages(276)) {
          mainHandler.removeMessages(276);
        }
        hideLoadingView();
        getMainActivity().hideLoading();
        if (isFromMbaPage) {
          isFromMbaPage = false;
        } else if (isFromFPSPage) {
          clearFromFpsPage();
        } else if (isFromFullScreenPage) {
          isFromFullScreenPage = false;
          getMainActivity().hideLoading();
          getMainActivity().setSessionFlag(false);
          getMainActivity().setResetTagFlag(false);
          getMainActivity().setOverlayShown(false);
        } else {
          return;
        }
        closeToMbk();
      }
    });
  }

  public void setPreloadFinished(boolean flag) {
    this.preloadFinished = flag;
  }

  /**
   * Builds the device token query from the language code ("en" gives "eng", "zh_CN" gives "sc",
   * anything else "tc"), the token, and the previous and current device ids. For domainCache "039"
   * it adds two extra parameters and uses the other path. It is reached from message 275.
   */
  public void saveDeviceToken(String deviceToken) {
    String url = "";
    String lang = "tc";
    switch (LanguageUtil.getSavedLanguage(getContext())) {
      case "en":
        lang = "eng";
        break;
      case "zh_CN":
        lang = "sc";
        break;
      case "zh_TW":
        lang = "tc";
        break;
      default:
        break;
    }
    String postParas = "?lang=" + lang + "&token=" + deviceToken + "&oldDeviceID=" + (AppUtils.getInstance().getPreviousDeviceToken(getContext())) + "&curDeviceID=" + (AppUtils.getInstance().getFcmToken(getContext()));
    if ("039".equals(AppConstants.domainCache)) {
      postParas = postParas + "&isMbaApp=Y&company=SUBBANK";
      url = "https://quotes01.partner.example/content/subbankmob/save_device_token.php" + postParas;
    } else {
      url = "https://quotes01.partner.example/content/bankmob/save_device_token.php" + postParas;
    }

    this.loadEtnetUrl(url);
  }

  /**
   * NetworkRequester fetches the URL first, and only on success is it loaded in etnetWebView.
   * Every outcome posts 274 after 4000 ms, so the off-screen WebView is torn down about four
   * seconds later whether or not the load worked.
   */
  public void loadEtnetUrl(final String url) {
    NetworkRequester.getInstance().fetchUrl(getContext(), url,
        new NetworkRequester.FetchCallback() {
          @Override
          public void onSuccess() {
            etnetWebView.loadUrl(url);
            Logger.debug(TAG, "etnet url loaded");
            mainHandler.sendEmptyMessageDelayed(274, 4000);
          }

          @Override
          public void onCertMatchFail(Exception e) {
            mainHandler.sendEmptyMessageDelayed(274, 4000);
          }

          @Override
          public void onCertNonExist() {
            mainHandler.sendEmptyMessageDelayed(274, 4000);
          }

          @Override
          public void onNonConnectNet(Exception e) {
            mainHandler.sendEmptyMessageDelayed(274, 4000);
          }

          @Override
          public void onError() {
            mainHandler.sendEmptyMessageDelayed(274, 4000);
          }
        });
  }

  /**
   * Remembers url under "etnet_url_key", then returns the watchlist cookie value with each "%2C"
   * replaced by a comma: " watchlist=700%2C5" gives "700,5". It returns null for an empty url and
   * "" when no watchlist cookie exists.
   */
  public String getWatchlistCookie(String url) {
    String cookieValue = "";
    if (!TextUtils.isEmpty(url)) {
      SharedPreferencesUtil.putPreference("etnet_url_key", url);
      final CookieManager cookieManager = CookieManager.getInstance();
      CookieSyncManager.getInstance().sync();
      if (cookieManager != null && url != null) {
        final String cookieStr = cookieManager.getCookie(url);
        if (cookieStr != null) {
          final String[] split = cookieStr.split(";");
          for (String cookie : split) {
            if (cookie.indexOf("watchlist=") >= 0) {
              List<Integer> result = new ArrayList<Integer>();
              String rawCode = cookie.substring(cookie.indexOf("=") + 1);
              String[] codes = rawCode.split("%2C");
              for (int i = 0; i < codes.length; i++) {
                try {
                  result.add(Integer.parseInt(codes[i]));
                } catch (Exception e) {
                }
              }
              return TextUtils.join(",", codes);
            }
          }
        }
      }
    } else {
      return null;
    }
    return cookieValue;
  }

  /**
   * Asks the page's exitApp() and reports its answer through ExitJsBridge; the method itself
   * returns true at once, and the exit decision happens later on message 272.
   */
  @Override
  public boolean isFullScreen() {
    webView.loadUrl(
        "javascript:ExitAppCallback.returnValue(exitApp());");
    return true;
  }

  /**
   * Shares or saves a picture described by json, passing along any image downloadBanner fetched.
   * Parse errors, including bad URL encoding, show the failure toast. Without storage permission,
   * code 4354 replays the original json from pendingShareJson.
   */
  public void sharePicture(String json) {
    if(TextUtils.isEmpty(json)) {
      return;
    }
    pendingShareJson = json;
    String savePictureDir =  LanguageUtil.getLocalizedString(getContext(), R.string.save_dir);
    String savePictureDirErr = LanguageUtil.getLocalizedString(getContext(), R.string.save_pic_failure);
    PicShareData bean = null;
    try {
      // Any request whose text contains "param" is treated as a wrapper: its "param" field is
      // URL-decoded and then parsed as the share data.
      if(json.contains("param")) {
        json = JSON.parseObject(json).getString("param");
        json = URLDecoder.decode(json, "Utf-8");
      }
      bean = JSON.parseObject(json, PicShareData.class);
      if (bean != null) {
        String shareType = bean.getShareType();
        if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
          if("local".equals(shareType)) {
            new PicShareTask(getContext(), bean, pendingBitmap, new PicShareTask.ShareCallback() {
              @Override
              public void onSuccess(String s) {
                pendingShareJson = "";
                pendingBitmap = null;
                mainAction.showSuccessToast(savePictureDir);
              }

              @Override
              public void onError(String s) {
                pendingShareJson = "";
                pendingBitmap = null;
                mainAction.showFailToast(savePictureDirErr);
              }
            }).execute(new String[0]);
          } else {
            new PicShareTask(getContext(), bean, pendingBitmap, null).execute(new String[0]);
          }
        } else {
          PermissionHelper.requestPermission(this, Permissions.WRITE_EXTERNAL_STORAGE, 4354, this);
        }
      }
    } catch (UnsupportedEncodingException ex) {
      Logger.error(TAG, Log.getStackTraceString(ex));
      mainAction.showFailToast(savePictureDirErr);
    } catch (Exception ex) {
      Logger.error(TAG, Log.getStackTraceString(ex));
      mainAction.showFailToast(savePictureDirErr);
    }
  }

  /**
   * Unwraps a "param" request the same way as sharePicture, keeps its token and type for
   * sendScanResult, and opens a scanner once the camera is allowed. An empty type opens the plain
   * scanner, "EQR" the order screen with the token, and any other type the ATM screen with the
   * full request. Without the camera it asks under 4099, and the grant replays qrJson.
   */
  public void handleQrScan(String json) {
    if(TextUtils.isEmpty(json)) {
      return;
    }
    if(json.contains("param")) {
      try {
        json = URLDecoder.decode((String) JSON.parseObject(json).get("param"), "Utf-8");
      } catch (UnsupportedEncodingException e) {
        Logger.error(TAG, Log.getStackTraceString(e));
      }
    }
    qrJson = json;
    qrToken = JSON.parseObject(json).getString("token");
    qrType = JSON.parseObject(json).getString("type");
    if (PermissionUtils.isGranted(getContext(),
        Permissions.CAMERA.getPermission())) {
      if(TextUtils.isEmpty(qrType)) {
        getMainActivity().navigateTo("SCANQRCODE");
      } else if("EQR".equals(qrType)) {
        Bundle bundle = new Bundle();
        bundle.putString("token", qrToken);
        getMainActivity().showFragment("QRCODE_ORDER", bundle);
      } else {
        Bundle bundle = new Bundle();
        bundle.putString("param", json);
        bundle.putString("scanType", qrType);
        getMainActivity().showFragment("ATMQRCODE", bundle);
      }
    } else {
      PermissionHelper.requestPermission(this, Permissions.CAMERA, 4099, this);
    }
  }

  /**
   * Echoes the token and type from the latest handleQrScan so the page can match the result to its
   * request.
   */
  public void sendScanResult(String result) {
    HashMap<String, String> params = new HashMap<>();
    params.put("scanResult", result);
    params.put("state", "00");
    params.put("token", qrToken);
    params.put("errorMessage", "");
    params.put("type", qrType);
    mainAction.returnScanResult(params);
  }

  /**
   * Parses token and keyword from a plain or "param"-wrapped request. A non-empty keyword first
   * refreshes the location when allowed, then refreshes the branch database, and answers on every
   * callback outcome. Any exception answers with an empty keyword and token, which gives a null
   * list.
   */
  public void handleBranchSearch(final String js) {
    String sendBranch = null;
    try {
      if(js.contains("param")) {
        sendBranch = URLDecoder.decode((String) JSON.parseObject(js).get("param"), "UTF-8");
      } else {
        sendBranch = js;
      }
      final String token = JSON.parseObject(sendBranch).getString("token");
      final String keyword = JSON.parseObject(sendBranch).getString("keyword");
      if (TextUtils.isEmpty(keyword)) {
        // 关键字为空
        sendBranchInfo(keyword, token);
      } else {
        // 定位服务
        if (PermissionUtils
            .isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())) {
          initLocation();
        }
        AppUtils.getInstance().updateBranchDbConfig(getMainActivity(), AppUtils.getInstance().getAppConfig(), false, new CertCheckCallback() {
          @Override
          public void onResponse(String response) {
            sendBranchInfo(keyword, token);
          }

          @Override
          public void onError(Request request, Exception e) {
            sendBranchInfo(keyword, token);
          }

          @Override
          public void onNonConnectNet(Exception e) {
            sendBranchInfo(keyword, token);
          }

          @Override
          public void onCertMatchFail(Exception e) {
            sendBranchInfo(keyword, token);
          }

          @Override
          public void onCertNonExist() {
            sendBranchInfo(keyword, token);
          }
        });
      }
    } catch (Exception ex) {
      Logger.error(TAG, Log.getStackTraceString(ex));
      sendBranchInfo("", "");
    }
  }

  /**
   * Parses an EBanner and acts on its type: "0" and "4" open the MBA page, "1" asks before opening
   * aosUrl in a browser, "2" asks before opening another app, and "3" routes by id. An unknown
   * type does nothing.
   */
  public void handleBanner(String js) {
    try {
      banner = JsonParseUtil
          .parseJson(js, EBanner.class);
    } catch (Exception ex) {
    }
    if (banner != null && banner.getType() != null) {
      Bundle bundle;
      androidx.appcompat.app.AlertDialog dialog;
      switch (banner.getType()) {
        case "0":
        case "4":
          bundle = new Bundle();
          bundle.putSerializable("ebanner.key", banner);
          getMainActivity().showFragment("MBA", bundle);
          break;
        case "1": {
          String message;
          if (TextUtils.isEmpty(banner.getTitle())) {
            message = LanguageUtil.getLocalizedString(this.getContext(),
                R.string.open_in_a_new_browser_question_no_title);
          } else {
            message = String.format(
                LanguageUtil.getLocalizedString(this.getContext(),
                    R.string.open_in_a_new_browser_question), banner.getTitle());
          }
          dialog = DialogUtils
              .showTwoButtonDialog(this.getContext(),
                  message,
                  LanguageUtil.getLocalizedString(this.getContext(), R.string.common_affirm),
                  LanguageUtil.getLocalizedString(this.getContext(), R.string.common_cancel),
                  new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                      if (!TextUtils.isEmpty(banner.getAosUrl())) {
                        try {
                          Intent intent = new Intent();
                          intent.setAction("android.intent.action.VIEW");
                          // aosUrl is stored URL-encoded and is decoded before parsing; any
                          // failure is swallowed and no browser opens.
                          intent.setData(Uri.parse(
                              URLDecoder.decode(banner.getAosUrl(), "UTF-8")));
                          getMainActivity().startActivity(intent);
                        } catch (Exception e) {
                        }
                      }
                    }
                  },
                  null);
          dialog.show();
          break;
        }
        case "2": {
          String message = String.format(LanguageUtil
              .getLocalizedString(this.getContext(), R.string.leave_app_to_app), banner.getTitle());
          dialog = DialogUtils
              .showTwoButtonDialog(this.getContext(),
                  message,
                  LanguageUtil.getLocalizedString(this.getContext(), R.string.common_affirm),
                  LanguageUtil.getLocalizedString(this.getContext(), R.string.common_cancel),
                  new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                      String urlStr = banner.getAosUrl();
                      if (urlStr == null) {
                        Logger.debug(TAG, "App Call App:urlStr cannot be null");
                        return;
                      }
                      // aosUrl is split on "|": part 0 is the package name, part 1 a URL opened
                      // when the package is not installed, and part 2 the scheme prefix used in
                      // the generic case.
                      String[] appInfoStr = urlStr.split("\\|");
                      String packageName = appInfoStr[0];
                      if (ShareUtil.isAppInstalled(getMainActivity().getApplicationContext(), packageName)) {
                        Intent otherapp = null;
                        if ("NEWMORTGAGE".equals(banner.getId())) {
                          String callBackValue = "";
                          if ("012".equals(AppConstants.domainCache)) {
                            callBackValue = "bankmortgage://callback/launch?source=bank%26callback_url=bank%3a%2f%2fcallback%2flaunch";
                          } else if ("039".equals(AppConstants.domainCache)) {
                            callBackValue = "subbankmortgage://callback/launch?source=subbank%26callback_url=subbank%3a%2f%2fcallback%2flaunch";
                          }
                          otherapp = new Intent();
                          // The callback URI chosen by domainCache is wrapped by CallbackUriHelper
                          // before launch, and nothing starts when no activity can resolve it.
                          otherapp.setData(CallbackUriHelper.buildEncryptedUri(Uri.parse(callBackValue)));
                          otherapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                          if (getContext().getPackageManager()
                              .queryIntentActivities(otherapp, 0)
                              .size() <= 0) {
                            return;
                          }
                        } else if ("NEWPERSONALLOAN".equals(banner.getId())) {
                          String callBackValue = "";
                          if ("012".equals(AppConstants.domainCache)) {
                            callBackValue = "com.bank.ploan://callback/launch?source=bank%26callback_url=bank%3a%2f%2fcallback%2flaunch";
                          } else if ("039".equals(AppConstants.domainCache)) {
                            callBackValue = "com.bank.ploan://callback/launch?source=subbank%26callback_url=subbank%3a%2f%2fcallback%2flaunch";
                          }
                          otherapp = new Intent();
                          otherapp.setData(CallbackUriHelper.buildEncryptedUri(Uri.parse(callBackValue)));
                          otherapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                          if (getMainActivity().getPackageManager()
                              .queryIntentActivities(otherapp, 0)
                              .size() <= 0) {
                            return;
                          }
                        } else if ("ELECTRONICWALLET".equals(banner.getId())) {
                          otherapp = getMainActivity().getPackageManager()
                              .getLaunchIntentForPackage(packageName);
                        } else {
                          // For other ids at least three parts are needed; the call URL gets the
                          // fixed callback suffix and starts only if resolvable, and this branch
                          // always returns without reaching the launch below.
                          if (appInfoStr != null && appInfoStr.length >= 3) {
                            String callUrl = appInfoStr[2];
                            otherapp = new Intent();
                            otherapp.setData(CallbackUriHelper.buildEncryptedUri(
                                Uri.parse(callUrl
                                    + "callback/launch?source=bank%26callback_url=bank%3a%2f%2fcallback%2flaunch")));
                            otherapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                            if (getMainActivity().getPackageManager()
                                .queryIntentActivities(otherapp, 0)
                                .size() > 0) {
                              getMainActivity().startActivity(otherapp);
                              return;
                            }
                          }
                          return;
                        }
                        getMainActivity().startActivity(otherapp);

                      } else if (appInfoStr.length > 1) {
                        Uri uri = Uri.parse(appInfoStr[1]);
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        getMainActivity().startActivity(intent);
                      }
                    }
                  },
                  null);
          dialog.show();
          break;
        }
        case "3":
          if (banner.getId() == null) {
            return;
          }

          if ("NEARBYBRANCH".equalsIgnoreCase(banner.getId())) {
            getMainActivity().getBaseApplication().checkAndShowBanner(getMainActivity(), banner);
            return;
          }

          // DEMONSTRATION opens the intro page without the register step for domainCache "012" and
          // OperateActivity otherwise, then marks the item as selected in the left menu.
          if ("DEMONSTRATION".equals(banner.getId())) {
            if ("012".equals(AppConstants.domainCache)) {
              bundle = new Bundle();
              bundle.putBoolean("fps_showregister.key", false);
              getMainActivity().showFragment("FPSINTROPAGE", bundle);
            } else {
              openActivity(OperateActivity.class);
            }
            getMainActivity().getLeftMenu().refreshSelectedConfig("DEMONSTRATION");
            return;
          }

          // COMMENTARY loads reviews by item id first, otherwise by category; with neither it
          // opens the review list in review mode.
          if ("COMMENTARY".equals(banner.getId())) {
            if(banner.getRequestParams() != null) {
              String itemId = banner.getRequestParams().getId();
              String itemTag = banner.getRequestParams().getCategory();
              if (!TextUtils.isEmpty(itemId)) {
                getMainActivity().showLoading();
                MarketReviewCache.getInstance().setCacheKey(itemId);
                ServerApi.getInstance().loadMarketReviews(getContext(), getHandler());
                return;
              }
              if(!TextUtils.isEmpty(itemTag)) {
                getMainActivity().showLoading();
                MarketReviewCache.getInstance().setCacheTag(itemTag);
                ServerApi.getInstance().loadMarketReviews(getContext(), getHandler());
                return;
              }
            }
            getMainActivity().getLeftMenu().setMarketReviewMode(true);
            getMainActivity().navigateTo("MARKET_REVIEW_LIST");
            return;
          }

          showWebLoading();
          // Other ids first refresh the menu URL set; only onSuccess opens the MBA page, while the
          // other callbacks hide loading and show a prompt or the not-found page.
          AppUtils.getInstance().fetchMenuUrl(getContext(), getMainActivity().getBaseApplication().getMenuUrl(), banner, new MenuUrlListener() {
            @Override
            public void onStart() {
              hideWebLoading();
              AppUtils.getInstance().showNetworkPrompt(getContext(), null);
            }

            @Override
            public void onSuccess(MenuUrl menuUrl) {
              hideWebLoading();
              getMainActivity().getBaseApplication().setMenuUrl(menuUrl);
              Bundle bundle = new Bundle();
              bundle.putSerializable("ebanner.key", banner);
              // While a session, reset or overlay state is active the MBA page is pushed on top,
              // otherwise it is shown in place.
              if (getMainActivity().isSessionFlag() || getMainActivity().isResetTagFlag()
                  || getMainActivity().isOverlayShown()) {
                getMainActivity().pushFragment("MBA", bundle);
              } else {
                getMainActivity().showFragment("MBA", bundle);
              }
            }

            @Override
            public void onFailure(Exception ex) {
              hideWebLoading();
              AppUtils.getInstance().showCertsFailedPrompt(getContext(), null);
            }

            @Override
            public void onFinish() {
              hideWebLoading();
              getMainActivity().navigateTo("NOTFOUNDID");
            }

          });
          break;
        default:
          break;
      }

    }

  }

  /**
   * Adds the "javascript:" prefix when missing, compared without case: "calcShow()" becomes
   * "javascript:calcShow()", while "JavaScript:x()" is kept. Null or "" stores null.
   */
  public void setPendingJs(String js) {
    if (js != null && !"".equals(js)) {
      if (!js.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {
        js = "javascript:" + js;
      }
      this.pendingJs = js;
    } else {
      this.pendingJs = null;
    }
  }

  /**
   * Same prefix rule as setPendingJs, but the script runs at once without touching pendingJs, and
   * an empty script is ignored.
   */
  public void runJs(String js) {
    if (!TextUtils.isEmpty(js)) {
      String script = js;
      if (!js.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {
        script = "javascript:" + js;
      }
      evaluateJs(webManager, script, null);
    }
  }

  /**
   * Reads the user's saved dashboard JSON and takes currencies from the first widget that has an
   * fxR argument. Only a widget with againstBy "0" and fxR "forex" updates them. Bad JSON or
   * failed casts leave both currencies as they were.
   */
  public void checkForexWidget() {
    String userId = AppUtils.getInstance().getUserId(getContext());
    String dashboardJson = AppUtils.getInstance().getDashboardPref(userId, getContext());
    List<WidgetData> list = null;
    if (!TextUtils.isEmpty(dashboardJson)) {
      Gson gson = new Gson();
      Type type = new TypeToken<List<WidgetData>>() {
      }.getType();
      try {
        list = gson.fromJson(dashboardJson, type);
      } catch (Exception e) {

      }
    }
    if (list != null) {
      for (WidgetData widget : list) {
        // 只处理第一个含有 fxR 参数的组件
        if (widget.getArgumentMap() != null && widget.getArgumentMap().containsKey("fxR")) {
          Map againstByArgument = null;
          Map forexArgument = null;
          try {
            againstByArgument = (Map) widget.getArgumentMap().get("againstBy");
            forexArgument = (Map) widget.getArgumentMap().get("fxR");
          } catch (Exception e) {

          }
          if (againstByArgument != null && !againstByArgument.isEmpty() && "0"
              .equals((String) againstByArgument.get("value"))) {
            if (forexArgument != null && !forexArgument.isEmpty()) {
              String forexArgumentString = null;
              try {
                forexArgumentString = (String) forexArgument.get("value");
              } catch (Exception ex) {
                Logger.error(TAG, Log.getStackTraceString(ex));
              }
              if ("forex".equals(forexArgumentString)) {
                readCurrencyArgs(widget);
              }
            }
          }
          // The loop stops at the first widget with fxR, whether or not it qualified.
          break;
        }
      }
    }
  }

  /**
   * Stores the request for uploadFile and maps its style to the menu index: "echeque" to 1,
   * "billpayment" to 2, anything else unchanged. A document already received through a "pdf" event
   * is uploaded at once; otherwise a PDF chooser opens.
   */
  public void setUploadStyle(String json) {
    uploadJson = json;
    JSONObject jsonObject = JSONObject.parseObject(json);
    jsonObject.getString("token");
    String type = jsonObject.getString("style");
    if("echeque".equals(type)) {
      getMainActivity().getBaseApplication().setMenuIndex(1);
    } else if("billpayment".equals(type)){
      getMainActivity().getBaseApplication().setMenuIndex(2);
    }
    if(!TextUtils.isEmpty(pdfPath)) {
      uploadFile(pdfPath);
    } else {
      AppUtils.getInstance().openFileChooser(this, "application/pdf");
    }
  }

  public void syncDeviceCookie(){
    if("0".equals("1")){
      String syncCookie = AppUtils.getInstance().getFcmToken(getContext());
      if(!TextUtils.isEmpty(syncCookie)) {
        copyToClipboard(syncCookie);
      }
    }
  }

  /**
   * Uploads a document for the request stored by setUploadStyle and shows the page's loading
   * indicator. The result always reaches the page as message 273, either from VssFileUploader or
   * posted directly below.
   */
  public void uploadFile(String filePath) {
    if (!TextUtils.isEmpty(uploadJson) && !TextUtils.isEmpty(filePath)) {
      webView.loadUrl("javascript:showLoading()");
      JSONObject jsonObject = JSONObject.parseObject(uploadJson);
      jsonObject.getString("language");
      jsonObject.getString("token");
      String vssToken = jsonObject.getString("vssToken");

      UpLoadImgFid upLoadImgFid = new UpLoadImgFid();
      // Each upload takes the next sequence number from ConfigStore.
      upLoadImgFid.setSeqNum(ConfigStore.getInstance().nextSeqNum());
      upLoadImgFid.setVssToken(vssToken);

      VssFileUploader uploader = null;

      // Only a ".pdf" or ".PDF" suffix is read from disk; any other path uploads the bytes
      // FileFromIntent saved as Base64, named after pdfName when it is set.
      if (filePath.endsWith(".pdf") || filePath.endsWith(".PDF")) {
        File file = new File(filePath);
        upLoadImgFid.setFileName(file.getName());
        uploader = VssFileUploader
            .create(getContext(), upLoadImgFid, file, mainHandler);
        uploader.upload();
      } else {
        // 非PDF文件：读取已保存的Base64内容后上传
        if (!TextUtils.isEmpty(pdfName)) {
          upLoadImgFid.setFileName(pdfName);
        }

        String jsonStr = FileFromIntent.getSavedFileBytes(getContext());
        byte[] data = null;
        if (jsonStr != null) {
          data = Base64.decode(jsonStr, Base64.NO_WRAP);
        }

        if (data != null && data.length > 0) {
          uploader = VssFileUploader.create(getContext(), upLoadImgFid, data, mainHandler);
          uploader.upload();
        } else {
          upLoadImgFid.setErrorCode("99");
          // Without bytes, a "99" result is posted straight to message 273 so the page still gets
          // a reply.
          Message.obtain(mainHandler, 273, upLoadImgFid).sendToTarget();
        }
      }

      // Cleared so a later setUploadStyle opens the chooser instead of resending the same
      // document.
      pdfPath = "";

    }
  }

  /**
   * Handles results of pickers and of returns from permission requests. For permission codes it
   * checks the permission again and, when it is granted, repeats the deferred action.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // A picked document is copied to a local file and then uploaded.
      case 4:
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
          uploadFile(FileUtil.copyUriToFile(getContext(), data.getData()));
        }
        break;
      case 4097:
      case 4098:
        if (PermissionUtils
            .isGranted(getContext(), Permissions.ACCESS_FINE_LOCATION.getPermission())
            || PermissionUtils
            .isGranted(getContext(), Permissions.ACCESS_COARSE_LOCATION.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.ACCESS_FINE_LOCATION.getPermission());
          initLocation();
        }
        break;
      case 4099:
        if (PermissionUtils.isGranted(getContext(),
            Permissions.CAMERA.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.CAMERA.getPermission());
          this.handleQrScan(qrJson);
        }
        break;
      case 4102:
        if (PermissionUtils
            .isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.READ_EXTERNAL_STORAGE.getPermission());
          setUploadStyle(uploadJson);
        }
        break;
      case 4103:
        if (PermissionUtils
            .isGranted(getContext(), Permissions.READ_CONTACTS.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.READ_CONTACTS.getPermission());
          new ContactsTask(getMainActivity(), mainAction).execute(new Boolean[]{false});
        } else {
          mainAction.sendContactsData("99", new ArrayList<>());
        }
        break;
      case 4112:
        if (PermissionUtils
            .isGranted(getContext(), Permissions.WRITE_CALENDAR.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.WRITE_CALENDAR.getPermission());
          if (calendarAction == 0) {
            validateCalendarEvent(pendingCalendarEvent);
          } else {
            deleteCalendarEvent(pendingCalendarEvent);
          }
        }
        break;
      case 4354:
        if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission());
          sharePicture(pendingShareJson);
        }
        break;
      case 4355:
        if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission());
          if(!TextUtils.isEmpty(pendingDownloadType)) {
            AppUtils.getInstance().shareFile(this, pendingDownloadUrl, pendingDownloadName, pendingDownloadType);
            pendingDownloadUrl = null;
            pendingDownloadName =null;
            pendingDownloadType = null;
          }
        }
        break;
      case 4356:
        if (PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission());
          shareQrCode(pendingQrShareJson, pendingShareType);
        }
        break;
      case 4357:
        if (PermissionUtils
            .isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.READ_EXTERNAL_STORAGE.getPermission());
          getMainActivity().openFilePicker("photo");
        } else {
          getMainActivity().sendSelectFileResult(this, "96", "", "", "", "", "", imagePath, "");
        }
        break;
      case 4611:
        if (PermissionUtils.isGranted(getContext(),
            Permissions.CAMERA.getPermission())) {
          PermissionUtils.recordPermissionRequest(getMainActivity(), Permissions.CAMERA.getPermission());
          getMainActivity().openFilePicker("camera");
        } else {
          getMainActivity().sendSelectFileResult(this, "96", "", "", "", "", "", imagePath, "");
        }
        break;
      case 4864:
        Uri result = null;
        if(data != null) {
          result = data.getData();
        }
        if(result != null) {
          // The file chooser callback gets the picked URI, or null on cancel; WebView expects an
          // answer in both cases before it can open another chooser.
          webManager.getFileChooserCallback().onReceiveValue(new Uri[]{result});
        } else {
          webManager.getFileChooserCallback().onReceiveValue(null);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Logger.debug(TAG, "onConfigurationChanged");
  }

  /**
   * Clears and destroys both WebViews, releases MainAction and unregisters the token receiver; the
   * try block logs the exception unregisterReceiver throws if the receiver was never registered.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.debug(TAG, "onDestroy");
    try {
      if (webView != null) {
        webView.clearCache(true);
        webView.clearHistory();
      }
      if (webManager != null) {
        webManager.destroyWebView();
      }
      if(etnetWebView != null) {
        etnetWebView.destroy();
      }
      if (mainAction != null) {
        mainAction.onDestroy();
        mainAction = null;
      }
      getContext().unregisterReceiver(fcmTokenReceiver);
    } catch (Exception ex) {
      Logger.error(TAG, Log.getStackTraceString(ex));
    }
  }

  /**
   * When the fragment becomes visible again it can show the teaching page for "home", start OCS if
   * no session or full-screen state is active, and reload the page once.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    Logger.debug(TAG, "onHiddenChanged.");
    if (!hidden) {
      if (getMainActivity().getFunctionInfo() != null) {
        FunctionInfoBean functionInfoBean = getMainActivity().getFunctionInfo();
        if ("home".equals(functionInfoBean.getCurrentFnId()) && !"N".equals(functionInfoBean.getIsShowTeachingPage())) {
            handleFunctionKey("home");
        }
      }
      if (!AppConstants.isEnabledFlag && !getMainActivity().isSessionFlag() && !getMainActivity().isFullscreenFlag()) {
        getMainActivity().initOcs();
      }
      AppConstants.isLoadedFlag = false;
      if (fromOcsJump) {
        AppConstants.isEnabledFlag = false;
      }
      // isEnabledFlag works as a one-shot skip: when it is false the reload is skipped once and
      // the flag is set again for the next time.
      if (AppConstants.isEnabledFlag) {
        setPendingJs("reloadAbk()");
        runPendingJs();
      } else {
        AppConstants.isEnabledFlag = true;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    this.resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.debug(TAG, "onResume():#1");
    this.resumed = true;
  }

  /**
   * Applies the same reload-or-skip rule as onHiddenChanged, but only while this fragment is the
   * current one; resumed stays false until onResume.
   */
  @Override
  public void onStart() {
    super.onStart();
    Logger.debug(TAG, "onStart()");
    resumed = false;
    if (getMainActivity().getCurrentFragment() instanceof MbkFragment) {
      if (fromOcsJump) {
        AppConstants.isEnabledFlag = false;
      }
      if (AppConstants.isEnabledFlag) {
        setPendingJs("reloadAbk()");
        runPendingJs();
      } else {
        AppConstants.isEnabledFlag = true;
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Runs background results on the main thread: 272 exit answer, 273 upload result, 274 teardown
   * of etnetWebView, 275 received token, 276 error page.
   */
  private class MainHandler extends Handler {
        private WeakReference<MbkFragment> host;

        public MainHandler(MbkFragment host) {
          this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
            case 272:
              // Only the exact text "true" from the page starts the exit dialog.
              if ("true".equals(host.get().jsReturnValue)) {
                host.get().exitApp();
              }
              break;

            case 273:
              UpLoadImgFid upLoadImgFid = (UpLoadImgFid) msg.obj;
              Logger.error(TAG,"upLoadImgFid.getVssReturnStr():"+upLoadImgFid.getVssReturnStr());
              String fileName = upLoadImgFid.getFileName();
              String vssReturnStr = upLoadImgFid.getVssReturnStr();
              String resultData = null;
              // A "99" error code sends returnCode "1" with an empty vssReturnStr; otherwise
              // "a.pdf" with vssReturnStr X gives
              // {"fileName":"a.pdf","vssReturnStr":"X","returnCode":"0"}.
              if ("99".equals(upLoadImgFid.getErrorCode())) {
                resultData = "{\"fileName\":\"" + fileName + "\",\"vssReturnStr\":\"\",\"returnCode\":\"1\"}";
              } else {
                resultData = "{\"fileName\":\"" + fileName + "\",\"vssReturnStr\":\"" + vssReturnStr + "\",\"returnCode\":\"0\"}";
              }
              host.get().mainAction.browseUploadChequeBack(resultData);
              host.get().getWebView().loadUrl("javascript:hideLoading()");
              break;

            case 274:
              // Stops and destroys the off-screen WebView once, then clears the field so a
              // repeated 274 finds nothing to destroy.
              if (etnetWebView != null) {
                etnetWebView.stopLoading();
                etnetWebView.destroy();
                etnetWebView = null;
              }
              Logger.debug(TAG, "destroy etnet weview");
              break;
            case 275:
              String tokenValue = (String) msg.getData().get("token");
              if(tokenValue != null) {
                saveDeviceToken(tokenValue);
              }
              break;
            case 276:
              webManager.showErrorPage();
              break;

            default:
              break;
          }
        }
      }

  /**
   * Receives the page's exitApp() result on WebView's JavaScript thread and hands it to
   * mainHandler, because exitApp shows a dialog and must run on the main thread.
   */
  private class ExitJsBridge {
        @JavascriptInterface
        public void returnValue(String value) {
          Logger.debug(TAG, "returnValue->" + value);
          jsReturnValue = value;
          mainHandler.sendEmptyMessage(272);
        }
      }

  /**
   * Stores "fcm_devicetoken_change" as "true" when the token is new or differs from the stored
   * one, keeping the previous token as "oldFcmToken"; an unchanged or empty token stores "false".
   * It then rebuilds the web parameters, creates a fresh etnetWebView, fetches the token that
   * leads to saveDeviceToken, and lets registerTokenIfNeeded decide on registration.
   */
  public void refreshFcmToken() {
        Logger.debug(TAG, "onFcmTokenRefresh #1");
        //判断deviceToken是否改变
        String refreshedToken = FirebaseInstanceId
            .getInstance().getToken();
        String localToken = SharedPreferencesUtil.getPreference("fcmToken", String.class);
        if (!TextUtils.isEmpty(refreshedToken)) {
          if (!TextUtils.isEmpty(localToken)) {
            if (refreshedToken.equals(localToken)) {
              //令牌信息不变化
              SharedPreferencesUtil.putPreference("fcm_devicetoken_change", "false");
            } else {
              //令牌信息变化
              SharedPreferencesUtil.putPreference("fcm_devicetoken_change", "true");
              SharedPreferencesUtil.putPreference("oldFcmToken", localToken);
              SharedPreferencesUtil.putPreference("fcmToken", refreshedToken);
            }
          } else {
            //初次注册
            SharedPreferencesUtil.putPreference("fcm_devicetoken_change", "true");
            SharedPreferencesUtil.putPreference("fcmToken", refreshedToken);
          }
        } else {
          SharedPreferencesUtil.putPreference("fcm_devicetoken_change", "false");
        }

        refreshWebManager();
        initEtnetWebView();
        fetchMbaToken();
        registerTokenIfNeeded();
      }

  /**
   * On phones "landscape" locks landscape and any other non-empty value locks portrait; tablets
   * and empty values keep the current orientation.
   */
  public void setOrientation(String function) {
        if (!function.isEmpty()) {
          if ("landscape".equals(function)) {
            if (!DeviceUtils.isTablet(getContext())) {
              getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
          } else {
            if (!DeviceUtils.isTablet(getContext())) {
              getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
          }
        }
      }

  /**
   * Marks the token as unregistered before sending, so the stored state stays "false" unless the
   * registration later succeeds.
   */
  public void registerTokenIfNeeded() {
        if (AppUtils.getInstance().isVersionChanged(getContext())
            || AppUtils.getInstance().isDeviceTokenChanged()
            || !AppUtils.getInstance().isTokenRegistered()
            || AppUtils.getInstance().isFcmDeviceTokenChanged()) {
          SharedPreferencesUtil.putPreference("token_register", "false");
          ServerApi.getInstance().registerDeviceToken(getContext());
        }
      }

  /**
   * Keeps the request's token for the scan result sent by update(), then opens the FPS scanner; an
   * empty request does nothing.
   */
  public void handleFpsQrCode(String json) {
        if(TextUtils.isEmpty(json)) {
          return;
        }
        FPSQRCodeBean bean = (FPSQRCodeBean) new Gson().fromJson(json, new TypeToken<FPSQRCodeBean>() {}.getType());
        bean.getLanguage();
        fpsToken = bean.getToken();
        getMainActivity().navigateTo("FPSQRCODE");
      }

  public void refreshWebManager() {
        if(webManager != null) {
          webManager.buildExtraParams();
        }
      }

  /**
   * Opens the camera or photo picker for a valid request, keeping its JSON in imagePath. A missing
   * permission is asked for under 4611 or 4357, and declining the explanation dialog sends "96".
   * An empty, unparsable or unknown-source request sends "99".
   */
  public void selectImage(final String json) {
        if(!TextUtils.isEmpty(json)) {
          SelectImageBean selectImageBean = ImageSelector.parseSelectImageBean(json);
          if(selectImageBean != null){
            imagePath = json;
            String sourceType = selectImageBean.getSourceType();
            if("camera".equals(sourceType)) {
              if (PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission())) {
                getMainActivity().openFilePicker("camera");
                return;
              }
              PermissionHelper
                  .requestPermissionWithDialog(this,
                      LanguageUtil.getLocalizedString(getContext(), R.string.request_camera_title),
                      LanguageUtil.getLocalizedString(getContext(), R.string.upload_request_camera_intro),
                      Permissions.CAMERA,
                      4611,
                      this, new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                          mainAction.returnSelectFileResult(webView, "96", "", "", "",
                              "", "", imagePath, "");
                        }
                      });
              return;
            }
            if("photo".equals(sourceType)){
              if (PermissionUtils.isGranted(getContext(), Permissions.READ_EXTERNAL_STORAGE.getPermission())) {
                getMainActivity().openFilePicker("photo");
                return;
              }
              PermissionHelper
                  .requestPermissionWithDialog(this,
                      LanguageUtil.getLocalizedString(getContext(), R.string.request_storage_title),
                      LanguageUtil.getLocalizedString(getContext(), R.string.upload_request_storage_intro),
                      Permissions.READ_EXTERNAL_STORAGE,
                      4357,
                      this, new DialogUtils.ClickCallback() {
                        @Override
                        public void invoke() {
                          mainAction.returnSelectFileResult(webView, "96", "", "", "",
                              "", "", imagePath, "");
                        }
                      });
              return;
            }
          }
        }
        mainAction.returnSelectFileResult(webView, "99", "", "", "",
            "", "", imagePath, "");
      }

      public void initEtnetWebView(){
        // Built on the application context and never attached to a layout, so it works off-screen
        // and does not hold the activity.
        etnetWebView = new WebView(getActivity().getApplicationContext());
        if (getMainActivity().getBaseApplication() != null && !getMainActivity().getBaseApplication().isHardwareAccelerationSupported()) {
          Logger.debug(TAG, "initEtnetWebview: close HardwareAccelerated");
          etnetWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Third-party cookies are enabled on Lollipop and later, so cookies from other hosts reach
        // this WebView too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          try {
            CookieManager.getInstance().setAcceptThirdPartyCookies(etnetWebView, true);
          } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
          }
        WebViewClient client = new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.debug(TAG, "etnet WebView:onPageFinished:" + url);

          }
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each navigation is loaded again inside the same off-screen view.
            view.loadUrl(url);
            Logger.debug(TAG, "etnet shouldOverrideUrlLoading:" + url);
            return super.shouldOverrideUrlLoading(view, url);
          }
        };
        etnetWebView.setWebViewClient(client);
      }

      /**
       * Routes an action string, compared without case. "mbaAction:", "appAction:" and
       * "abkAction:" go to the WebViewManager, a ".doabk" ending becomes callAbkDotdo('...') with
       * the text escaped, and anything else just hides the loading view. "abkAction:" and ".doabk"
       * actions also mark a full-screen flow unless a promotion is pending.
       */
      public void handleActionUrl(String js) {
        if(!TextUtils.isEmpty(js)) {
          if ((js.toLowerCase().startsWith("abkAction:"
              .toLowerCase()) || js.toLowerCase().endsWith(".doabk".toLowerCase()))
              && !promotionPending) {
            isFromFullScreenPage = true;
          }
          if (js.toLowerCase()
              .startsWith("mbaAction:".toLowerCase())
              || js.toLowerCase()
              .startsWith("appAction:".toLowerCase())
              || js.toLowerCase().startsWith("abkAction:".toLowerCase())) {
            webManager.handleAppAction(js);
          } else if (js.toLowerCase().endsWith(".doabk".toLowerCase())) {
            js = "callAbkDotdo('" + escapeJs(js) + "')";
            runJs(js);
          } else {
            getMainActivity().hideLoading();
          }
        }
      }

      /**
       * Only error code "000000" with a non-null token goes on, as message 275 with the token in
       * its Bundle; every failure callback is empty.
       */
      public void fetchMbaToken() {
        ServerApi.getInstance().fetchToken(getContext(), new CertCheckCallback() {
          @Override
          public void onResponse(String response) {
            try {
              tokenResult = JSON.parseObject(response, TokenResult.class);
            } catch (Exception e) {

            }
            if(tokenResult != null && "000000".equals(tokenResult.getErrorCode())) {
              if(tokenResult.getResult() != null && tokenResult.getResult().getToken() != null) {
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("token", tokenResult.getResult().getToken());
                Logger.debug(TAG, "mba token received");
                message.setData(data);
                message.what = 275;
                mainHandler.sendMessage(message);
              }
            }
          }

          @Override
          public void onError(Request request, Exception e) {

          }

          @Override
          public void onNonConnectNet(Exception e) {
          }

          @Override
          public void onCertMatchFail(Exception e) {
          }

          @Override
          public void onCertNonExist() {
          }
        });
      }

      /**
       * The setters mirror each value into the application so other screens read the same setting.
       */
      public void setSpeechLanguage (String language) {
        this.speechLanguage = language;
        getMainActivity().getBaseApplication().setLocaleCode(language);
      }
      public void setLanguage (String language) {
        this.language = language;
        getMainActivity().getBaseApplication().setLanguage(language);
      }
      public void setToken (String token) {
        this.token = token;
      }

  public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
      }

  /**
   * Shows the loading view, then loads the main page with any "fps_action.key" suffix from the
   * launching intent. An "other call app" event with an action key loads the action URL instead
   * and clears the event's type and data, so onAppReady does not handle it again.
   */
  public void loadMainUrl() {
        showLoadingView();
        String fpsUrl = getActivity().getIntent().getStringExtra("fps_action.key");
        if (!TextUtils.isEmpty(fpsUrl)) {
          webManager.loadUrl(getMainActivity().getBaseApplication().buildMainPageUrl() + fpsUrl);
        } else {
          if ("other call app".equals(AppEvent.getInstance().getType())) {
            String[] actionParams = getActionParams();
            if (actionParams != null && !TextUtils.isEmpty(actionParams[0])) {
              String actionUrl = actionParams[0];
              String actionData = actionParams[1];
              String url = getMainActivity().getBaseApplication().buildActionUrl(actionUrl, actionData);
              Logger.debug(TAG, "Other call App -> load main url: " + url);
              webManager.loadUrl(url);
              AppEvent.getInstance().setType(null);
              AppEvent.getInstance().setData(null);
              return;
            }
          }
          webManager.loadUrl(getMainActivity().getBaseApplication().buildMainPageUrl());
        }
      }

  /**
   * Reloads the plain main page, ignoring intent extras and AppEvent.
   */
  public void reloadMainUrl() {
        showLoadingView();
        webManager.loadUrl(getMainActivity().getBaseApplication().buildMainPageUrl());
      }

      /**
       * Loads a blank page through the manager.
       */
      public void pauseWeb(){
        webManager.loadBlankPage();
      }

      /**
       * Shows the loading layout in place of the WebView and starts its animation; hideLoadingView
       * reverses both.
       */
      public void showLoadingView(){
        contentLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        if(loadingAnimation != null) {
          loadingAnimation.start();
        }
      }

      /**
       * Same flow as handleBranchSearch but with the fund database and no location step; any
       * exception answers with an empty keyword and token, which reports "99".
       */
      public void handleFundSearch(String param) {
        try{
          final String keyword = JSON.parseObject(param).getString("keyword");
          final String token = JSON.parseObject(param).getString("token");
          if(TextUtils.isEmpty(keyword)) {
            sendFundInfo(keyword, token);
          } else {
            AppUtils.getInstance().updateFundDbConfig(getMainActivity(), AppUtils.getInstance().getAppConfig(), false, new CertCheckCallback() {
              @Override
              public void onResponse(String response) {
                sendFundInfo(keyword, token);
              }

              @Override
              public void onError(Request request, Exception e) {
                sendFundInfo(keyword, token);
              }

              @Override
              public void onNonConnectNet(Exception e) {
                sendFundInfo(keyword, token);
              }

              @Override
              public void onCertMatchFail(Exception e) {
                sendFundInfo(keyword, token);
              }

              @Override
              public void onCertNonExist() {
                sendFundInfo(keyword, token);
              }
            });
          }
        } catch(Exception e) {
          sendFundInfo("", "");
        }
      }

      public void hideLoadingView(){
        contentLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        if(loadingAnimation != null) {
          loadingAnimation.stop();
        }
      }

  /**
   * Fetches the promotion image for the saved language, then shares it through sharePicture.
   * pendingBitmap is cleared first so an earlier image is never reused. Every callback, success or
   * failure, hides the loading view on the UI thread and shares, and only a decoded success
   * supplies the image.
   */
  public void downloadBanner(final String json) {
    String url = "";
    switch (LanguageUtil.getSavedLanguage(getContext())) {
      case "en":
        url = "https://" + AppConstants.domainOverride + "/bank_main/CQ/img/Banner/Promotion/savedetails" + "/savedetails_en.jpg";
        break;
      case "zh_CN":
        url = "https://" + AppConstants.domainOverride + "/bank_main/CQ/img/Banner/Promotion/savedetails" + "/savedetails_sc.jpg";
        break;
      case "zh_TW":
        url = "https://" + AppConstants.domainOverride + "/bank_main/CQ/img/Banner/Promotion/savedetails" + "/savedetails_tc.jpg";
        break;
      default:
        break;
    }
    pendingBitmap = null;
    showWebLoading();
    HttpUtils.getRequest(getActivity(), url, false, new TokenListener(){
      @Override
      public void onStart() {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideWebLoading();
          }
        });
        sharePicture(json);
      }

      @Override
      public void onException(Exception e) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideWebLoading();
          }
        });
        sharePicture(json);
      }

      @Override
      public void onSuccess(Call call, Response response) {
        try {
          InputStream in = response.body().byteStream();
          pendingBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {

        } finally {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hideWebLoading();
            }
          });
          sharePicture(json);
        }
      }

      @Override
      public void onError(Request request, Exception e) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideWebLoading();
          }
        });
        sharePicture(json);
      }

      @Override
      public void onFailure(Exception e) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideWebLoading();
          }
        });
        sharePicture(json);
      }

    });
  }

      /**
       * Acts only for a "pdf" event while no menu index is chosen: it keeps the document path and
       * name and lets the user pick a menu, which sets index 1 or 2, the same values
       * setUploadStyle uses for "echeque" and "billpayment". When the page is ready the document
       * goes to it at once; otherwise onAppReady sends it because the index is no longer 0.
       */
      public void queryPdfIntent(){
        if ("pdf".equalsIgnoreCase(AppEvent.getInstance().getType()) && getMainActivity().getBaseApplication().getMenuIndex() == 0) {
          pdfPath = AppEvent.getInstance().getPdfPath();
          pdfName = AppEvent.getInstance().getPdfName();
          AppUtils.getInstance().showReceiveFileMenu(getContext(), getMainActivity().getWindow().getDecorView(), new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                  getMainActivity().getBaseApplication().setMenuIndex(1);
                  if(isReady()) {
                    getMainActivity().getBaseApplication().setMainFlag(false);
                    webManager.onSuccess();
                    AppEvent.getInstance().clearData();
                  }
                }
              }, new DialogUtils.ClickCallback() {
                @Override
                public void invoke() {
                  getMainActivity().getBaseApplication().setMenuIndex(2);
                  if(isReady()) {
                    getMainActivity().getBaseApplication().setMainFlag(false);
                    webManager.onSuccess();
                    AppEvent.getInstance().clearData();
                  }
                }
              });
        }
      }

  /**
   * 转义单引号字符串参数中的反斜杠和单引号，避免破坏拼接的 JS 语句
   */
  private static String escapeJs(String value) {
    // Null passes through unchanged, so a caller concatenating the result puts the text null into
    // the script.
    if (value == null) {
      return null;
    }
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again: a\b'c becomes a\\b\'c.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

}
