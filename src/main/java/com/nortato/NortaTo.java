/*
 * Runs a chain of startup checks for a host Activity and then sends it to one of two configured
 * pages. Launch stores the model's settings, sets up the trusted key store and pins the shared
 * HTTP client to it, and records whether the installed version name differs from the saved one. It
 * then runs the root check, network check, server version check, OS blacklist check and
 * certificate download, in that order. Each step starts the next from its success path, a dialog
 * button or a network callback. The appVersionChanged flag set at the start decides the last hop
 * through pageCallback: the provisioning page when the version changed, the home page otherwise.
 * Separate public methods run a single root, blacklist or version check and report to a callback
 * the caller supplies.
 */
package com.nortato;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.nortato.config.AppConfig;
import com.nortato.base.CertPinType;
import com.nortato.bean.BOCLFModel;
import com.nortato.callback.BlackListCheckCallback;
import com.nortato.callback.GoToPageCallback;
import com.nortato.callback.RootCheckCallback;
import com.nortato.callback.VersionCheckCallback;
import com.nortato.http.AppRequest;
import com.nortato.http.bean.CertificatePinningPath;
import com.nortato.http.callback.BOCLFBaseCallback;
import com.nortato.http.callback.BaseCallback;
import com.nortato.http.callback.JsonToObject;
import com.nortato.http.response.BaseResp;
import com.nortato.http.response.BlackListdataResp;
import com.nortato.http.response.CertificatePinningResp;
import com.nortato.http.response.VersionResp;
import com.nortato.okhttp.callback.Callback;
import com.nortato.okhttp.https.TrustedKeyStoreConfig;
import com.nortato.string.LangString;
import com.nortato.utils.BOCLFDialogUtils;
import com.nortato.utils.BOCLFLogUtil;
import com.nortato.utils.BOCLFNetUtil;
import com.nortato.utils.BOCLFRootUtils;
import com.nortato.utils.BOCLFSharedPreferencesUtils;
import com.nortato.utils.BOCLFUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 定义接入app相关参数
 *
 */
public class NortaTo {

    /**
     * Created eagerly, and getInstance hands out this one object, so every instance field below is
     * state shared by all launches in the process.
     */
    private static NortaTo instance = new NortaTo();
    /**
     * Static, so the value is shared by all callers no matter which instance they hold; it starts
     * as true until setBlockSelfSignedCert changes it.
     */
    private static boolean blockSelfSignedCert = true;

    private NortaTo() {
    }

    public static NortaTo getInstance() {
        return instance;
    }

    public static void setBlockSelfSignedCert(boolean blockSelfSignedCert) {
        NortaTo.blockSelfSignedCert = blockSelfSignedCert;
    }

    public static boolean getBlockSelfSignedCert() {
        return NortaTo.blockSelfSignedCert;
    }

    /**
     * Tag passed to every BOCLFLogUtil.d call in this class.
     */
    public static final String TAG = "NortaTo";

    /**
     * Null until the first Launch, which replaces it with a new empty set each time;
     * setCheckedDomains can swap in another set.
     */
    private HashSet<String> checkedDomains;

    /**
     * Launch calls TrustedKeyStoreConfig.setup before pinning the HTTP client to this same store,
     * so callers see the configured store once Launch has run.
     */
    public static final KeyStore getTrustedKeyStore() {
        return TrustedKeyStoreConfig.getTrustedKeyStore();
    }

    //设置是否打印log
    public void setCanLog(boolean isCanLog) {
        // Forwards to BOCLFLogUtil's static switch, which every log call in this class goes
        // through.
        BOCLFLogUtil.setCanLog(isCanLog);
    }

    // app版本是否改变
    private boolean appVersionChanged = true;
    // 用户选择的点击确认按钮跳转的首页
    private String mainPage;
    // provisioning 页面
    private String provisionPage;
    // app版本号
    private String appVersion;
    // 是否在黑名单中
    private boolean inBlackList;
    // 网络未连接且app版本未改变时，是否出现网络未连接弹窗
    private boolean checkNetWorkShowDialog = true;
    // 客户端上报root结果
    private String rootReportUrl = "";
    /**
     * Static, so it outlives a Launch. Once a report succeeds, later calls to reportRootErrorCode
     * in the same process skip the request. A failed report sets it back to false, so the next
     * root detection tries again.
     */
    private static boolean rootErrorReported = false;
    // 根据手机App版本是否改变跳转到首页（跳转到provisioning页面）
    private GoToPageCallback pageCallback = null;
    // 判断是否使用 html dialog
    private boolean useWebViewDialog = false;
    /**
     * Only checkRootStatus reads this; setCheckRoot(false) makes the launch flow go straight to
     * checkNetwork. The public checkRoot method ignores it.
     */
    private boolean checkRoot = true;
    /**
     * Only stored and returned by the two accessors below; null until setCertPinType is called.
     */
    private CertPinType certPinType;
    // 是否下载证书链列表
    private boolean downloadCertLists = true;

    //=========================页面处理=======================
    /**
     * 首页（provisioning页面）实现接口回调
     */
    private GoToPageCallback defaultPageCallback = new GoToPageCallback() {

        // Used when Launch is given a null callback; it opens mainPage by class name.
        @Override
        public void beforeToHome(Activity hostActivity) {
            // Does nothing when mainPage was never set, so the host activity stays open.
            gotoHomePage(hostActivity);
        }

        // Provisioning counterpart of beforeToHome; gotoNextPage picks it when the app version
        // changed.
        @Override
        public void beforeToProvision(Activity hostActivity) {
            // Does nothing when provisionPage is null.
            gotoProvision(hostActivity);
        }
    };


    // ===========================参数设置============================
    public void setCheckNetWorkShowDialog(boolean isShow) {
        // Read only when there is no network and the version is unchanged. True shows a one-button
        // notice before going home; false goes home at once.
        checkNetWorkShowDialog = isShow;
    }

    /**
     * Becomes true only in checkOsBlacklist when the server's isBlacklist value is "1"; it stays
     * false until then.
     */
    public boolean isInBlackList() {
        return this.inBlackList;
    }

    /**
     * Must be set before the flow reaches downloadCertificates. When false, that step skips
     * DownloadCertManager and goes straight to gotoNextPage.
     */
    public void setIsDownloadCertLists(boolean isDownloadCertLists) {
        this.downloadCertLists = isDownloadCertLists;
    }

    /**
     * Returns DownloadCertManager's static map, which fills in only after downloadCertificates has
     * run its task.
     */
    public Map<String, X509Certificate> getCertsMap() {
        return DownloadCertManager.getCertsMap();
    }

    /**
     * Also DownloadCertManager's static state; it reflects the most recent download task.
     */
    public List<String> getDownloadFailCertsDomain() {
        return DownloadCertManager.getDownloadFailCertsDomain();
    }

    /**
     * Only stored here; nothing in this class reads it apart from the getter.
     */
    public void setCertPinType(CertPinType pinType) {
        this.certPinType = pinType;
    }

    public CertPinType getCertPinType() {
        return this.certPinType;
    }

    /**
     * Set it before Launch, because checkRootStatus reads it at the start of the chain.
     */
    public void setCheckRoot(boolean checkRoot) {
        this.checkRoot = checkRoot;
    }

    /**
     * Launch calls this right after TrustedKeyStoreConfig.setup, so the store exists before any
     * check request goes through OkHttpUtils.
     */
    private void applyCertPinning() {
        OkHttpUtils.getInstance().pinToKeyStore(TrustedKeyStoreConfig.getTrustedKeyStore()); //use trusted key store
    }
    // ==========================启动入口======================================

    /**
     * 启动检查流程
     *
     * @param mModel    接入BOCHKLaunchFlow 的提供的属性配置
     * @param callback 用户属性配置完成后需要跳转的页面（首页或者provision页）的回调接口
     */
    public void Launch(BOCLFModel mModel, GoToPageCallback callback) {
        // A null model returns silently: no callback runs, no page opens, and the earlier launch's
        // state stays as it was.
        if (null == mModel) {
            return;
        }
        // A null callback falls back to defaultPageCallback, which opens the pages named in the
        // model by class name.
        pageCallback = (callback == null) ? defaultPageCallback : callback;
        // WebView dialogs are chosen only when both HTML strings are non-empty; with just one
        // given, the native dialogs stay in use.
        if (!TextUtils.isEmpty(mModel.getOneBtnHtml()) && !TextUtils.isEmpty(mModel.getTwoBtnHtml())) {
            useWebViewDialog = true;
            BOCLFDialogUtils.getInstance().setLocalHtml(mModel.getOneBtnHtml(), mModel.getTwoBtnHtml());
        }
        // The model must carry an Activity. It hosts every dialog, the page starts and the
        // preference and package lookups below.
        Activity context = mModel.getContext();
        // AppConfig.init runs before the next line, which reads AppConfig.preferencesName to open
        // the shared preferences.
        AppConfig.init(context, mModel);
        BOCLFSharedPreferencesUtils.init(context.getApplicationContext(), AppConfig.preferencesName);
        // A null page name keeps whatever an earlier Launch stored. A page left null makes the
        // matching goto method do nothing.
        if (mModel.getMainPage() != null) {
            mainPage = mModel.getMainPage();
        }
        if (mModel.getProvisionPage() != null) {
            provisionPage = mModel.getProvisionPage();
        }
        // May be null or empty; reportRootErrorCode then skips the report and only logs.
        rootReportUrl = mModel.getRootReportUrl();
        // Reset on each Launch, so domains recorded by a previous run are dropped.
        checkedDomains = new HashSet<String>();
        // Uses the application context so the key store setup holds no reference to the
        // short-lived activity.
        TrustedKeyStoreConfig.setup(context.getApplicationContext());
        //apply cert pinning settting to the OkHttpClient
        applyCertPinning();
        // 启动入口
        recordAppVersion(context);
        checkRootStatus(context); // 首先检查 root
    }

    // ==========================内部检查过程=================================
    /**
     * 记录app版本号，并与已保存的版本号比较
     *
     * @param hostActivity
     */
    private void recordAppVersion(Activity hostActivity) {
        // Reads the saved version through the preferences Launch has just initialised; this method
        // compares only and never writes the new version back.
        String appMycardVersion = BOCLFUtils.getAppVersionFromSp();
        PackageInfo info = null;
        try {
            // Looks up this app's own package with flags 0, which is enough to get versionName.
            info = hostActivity.getPackageManager().getPackageInfo(hostActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version name becomes the appVerNum sent by both version checks.
        appVersion = info.versionName; // 获取app版本号
        // Worked example: saved "1.2.0" and installed "1.2.1" give true; no saved value, as on a
        // first install, gives null and so true; equal strings give false.
        if (appMycardVersion == null || !appMycardVersion.equals(appVersion)) { // 比较已保存的版本号
            appVersionChanged = true;
        } else {
            appVersionChanged = false;
        }
    }


    /**
     * 检查root状态
     *
     * @param hostActivity
     */
    private void checkRootStatus(final Activity hostActivity) {
        // With the check off, a log line is the only trace and the chain moves on to network
        // checking.
        if (checkRoot) {
            // BOCLFRootUtils decides rootedness from the application context; the error code read
            // next says which check tripped.
            if (BOCLFRootUtils.checkRoot(hostActivity.getApplicationContext())) {
                String rootErorCode = BOCLFRootUtils.getRootErrorCode(hostActivity.getApplicationContext());
                // Wraps the code in parentheses so it can be appended to the prompt: a code X is
                // shown as "(X)".
                String tips = "(" + rootErorCode + ")";
                BOCLFLogUtil.d(TAG, "your device is root." + tips);
                // The report is sent before the dialog opens and does not wait for a reply; it is
                // skipped if it already succeeded or no URL was configured.
                reportRootErrorCode(hostActivity, rootReportUrl, rootErorCode);
                // If the activity is gone or finishing, no dialog is shown and the chain stops
                // here without reaching any page.
                if (null != hostActivity && !hostActivity.isFinishing()) {
                    // Three dialog styles are used: WebView HTML, the custom main dialog, and the
                    // plain system dialog. Each one continues to checkNetwork when confirmed, so a
                    // rooted device is warned but not stopped.
                    if (!useWebViewDialog) {
                        if (!BOCLFDialogUtils.getInstance().isCustomDialog()) {
                            BOCLFDialogUtils.getInstance().showWithOneBtn(hostActivity,
                                    null,
                                    LangString.root_prompt + " " + tips,
                                    LangString.common_affirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkNetwork(hostActivity);
                                        }
                                    });
                        } else {
                            BOCLFDialogUtils.getInstance().showMainDialogWithOne(hostActivity,
                                    null,
                                    LangString.root_prompt + " " + tips,
                                    LangString.common_affirm,
                                    new BOCLFDialogUtils.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            checkNetwork(hostActivity);
                                        }
                                    });
                        }
                    } else {
                        BOCLFDialogUtils.getInstance().showDialogOneBtnWithWebView(hostActivity,
                                LangString.root_prompt + " " + tips, LangString.common_affirm, new BOCLFDialogUtils.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        checkNetwork(hostActivity);
                                    }
                                });
                    }
                }
            } else {
                BOCLFLogUtil.d(TAG, "your device is not root.");
                // No root found, so the chain goes on without any dialog.
                checkNetwork(hostActivity);
            }
        } else {
            BOCLFLogUtil.d(TAG, "do not need check root.");
            checkNetwork(hostActivity);
        }
    }

    /**
     * 检查网络状态
     *
     * @param hostActivity
     */
    private void checkNetwork(final Activity hostActivity) {

        // With no active network, the outcome depends on appVersionChanged. A changed version must
        // retry or quit; an unchanged one may go home offline.
        if (!BOCLFNetUtil.activeNetworkIsAvailable(hostActivity)) {
            BOCLFLogUtil.d(TAG, "your network is not available.");
            // Changed version with no network: the server checks and provisioning cannot proceed,
            // so the user can only retry or quit.
            if (appVersionChanged) {
                // A dialog needs a live window; a finishing activity ends the chain here.
                if (null == hostActivity || hostActivity.isFinishing()) {
                    return;
                }
                if (!useWebViewDialog) {
                    if (!BOCLFDialogUtils.getInstance().isCustomDialog()) {
                        BOCLFDialogUtils.getInstance().showWithTwoBtn(hostActivity,
                                null,
                                LangString.network_prompt,
                                LangString.common_retry,
                                LangString.common_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry re-enters this method from the button, so each
                                        // press checks connectivity again and may open the same
                                        // dialog again.
                                        checkNetwork(hostActivity);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel ends the whole process instead of finishing one
                                        // activity.
                                        System.exit(0);
                                    }
                                });
                    } else {
                        BOCLFDialogUtils.getInstance().showMainDialogWithTwo(hostActivity,
                                null,
                                LangString.network_prompt,
                                LangString.common_retry,
                                LangString.common_cancel,
                                new BOCLFDialogUtils.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        checkNetwork(hostActivity);
                                    }
                                }, new BOCLFDialogUtils.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        System.exit(0);
                                    }
                                });
                    }
                } else {
                    // This helper takes its labels in cancel, retry order while the listeners stay
                    // retry then exit, the same reversal as the WebView call in checkAppVersion.
                    BOCLFDialogUtils.getInstance().showDialogTwoBtnWithWebView(hostActivity,
                            LangString.network_prompt,
                            LangString.common_cancel,
                            LangString.common_retry,
                            new BOCLFDialogUtils.OnClickListener() {
                                @Override
                                public void onClick() {
                                    checkNetwork(hostActivity);
                                }
                            }, new BOCLFDialogUtils.OnClickListener() {
                                @Override
                                public void onClick() {
                                    System.exit(0);
                                }
                            });
                }

            } else {
                // Unchanged version with no network: the version check, blacklist check and
                // certificate download are all skipped, and the user goes straight to the home
                // page.
                if (checkNetWorkShowDialog) {
                    if (!useWebViewDialog) {
                        if (null == hostActivity || hostActivity.isFinishing()) {
                            return;
                        }
                        if (!BOCLFDialogUtils.getInstance().isCustomDialog()) {
                            BOCLFDialogUtils.getInstance().showWithOneBtn(hostActivity,
                                    null,
                                    LangString.network_prompt,
                                    LangString.common_affirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // pageCallback is read when the button is tapped, not
                                            // when the dialog is built.
                                            pageCallback.beforeToHome(hostActivity);
                                        }
                                    });
                        } else {
                            BOCLFDialogUtils.getInstance().showMainDialogWithOne(hostActivity,
                                    null,
                                    LangString.network_prompt,
                                    LangString.common_affirm,
                                    new BOCLFDialogUtils.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            pageCallback.beforeToHome(hostActivity);
                                        }
                                    });
                        }
                    } else {
                        BOCLFDialogUtils.getInstance().showDialogOneBtnWithWebView(hostActivity,
                                LangString.network_prompt,
                                LangString.common_affirm,
                                new BOCLFDialogUtils.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        pageCallback.beforeToHome(hostActivity);
                                    }
                                });
                    }
                } else {
                    // Dialog turned off by setCheckNetWorkShowDialog(false): go home without
                    // notice.
                    pageCallback.beforeToHome(hostActivity);
                }
            }
        } else {
            BOCLFLogUtil.d(TAG, "your network is available.");
            // Online: the server checks start with the version check.
            checkAppVersion(hostActivity);
        }
    }

    /**
     * 检查app版本
     *
     * @param hostActivity
     */
    private void checkAppVersion(final Activity hostActivity) {
        // AOS marks the platform; appVerNum is the version name from recordAppVersion, so this
        // relies on Launch having run first.
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", "AOS");
        params.put("appVerNum", appVersion);
        // Asks the server to include the update text and button labels used in the dialogs below.
        params.put("needUpdateInfo", "Y"); // 是否需要升级说明
        AppRequest.checkVersion(hostActivity, params, new BaseCallback<VersionResp>(hostActivity, new JsonToObject<VersionResp>()) {
            // Kept per request, inside this anonymous callback. It starts true and turns false
            // only on an SSL failure.
            boolean isCertPinPassed = true;

            @Override
            public void onBefore(Request request) {
                BOCLFLogUtil.d(TAG, "checkVersion: " + request.url());
                super.onBefore(request);
            }

            @Override
            public void onError(Request request, Exception e) {
                // A handshake or peer verification failure counts as a pinning failure. The dialog
                // that follows opens AppConfig.defaultUpdateUrl and finishes the activity, so the
                // chain stops there.
                if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
                    isCertPinPassed = false;
                }

                // Any other error, such as a timeout, is treated as no update and moves on to the
                // blacklist check.
                if (isCertPinPassed) {
                    BOCLFLogUtil.d(TAG, "CheckVersion:OnError().but isCertPinPassed is true");
                    BOCLFLogUtil.d(TAG, e.getMessage());
                    checkOsBlacklist(hostActivity);
                } else {
                    BOCLFLogUtil.d(TAG, "CheckVersion:OnError().but isCertPinPassed is false");
                    showCertsFailedToUpdate(hostActivity);
                }
            }

            @Override
            public void onResponse(VersionResp response) {
                // The base callback handles the response first; the branches below then decide the
                // flow.
                super.onResponse(response);
                String isUpdate;
                String message;
                String dialogTwoTitle;
                String dialogOneTitle;
                String updateUrl;
                // An invalid or unusual reply goes to the last else branch and counts as no
                // update.
                if (isResponseValid(response)) {
                    isUpdate = response.getResult().getIsUpdate();
                    updateUrl = response.getResult().getUpdateUrl();
                    // "2" means a forced update. The only button opens the update URL and finishes
                    // the activity; no path leads on to the blacklist check.
                    if ("2".equals(isUpdate)) {
                        BOCLFLogUtil.d(TAG, "isUpdate = " + isUpdate + ".so you must force update.");
                        message = response.getResult().getForceUpdateInfo();
                        dialogOneTitle = response.getResult().getForceUpdateButtonText();
                        // A finishing activity returns here and stops the chain, the same as the
                        // other dialog guards.
                        if (null == hostActivity || hostActivity.isFinishing()) {
                            return;
                        }
                        if (!useWebViewDialog) {
                            if (!BOCLFDialogUtils.getInstance().isCustomDialog()) {
                                BOCLFDialogUtils.getInstance().showWithOneBtn(hostActivity,
                                        null,
                                        message,
                                        dialogOneTitle,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // updateUrl is assigned once in this branch, which
                                                // lets the listener capture it; an empty value falls
                                                // back to the default URL in openUrlAndExit.
                                                openUrlAndExit(hostActivity, updateUrl);
                                            }
                                        });
                            } else {
                                BOCLFDialogUtils.getInstance().showMainDialogWithOne(hostActivity,
                                        null,
                                        message,
                                        dialogOneTitle,
                                        new BOCLFDialogUtils.OnClickListener() {
                                            @Override
                                            public void onClick() {
                                                openUrlAndExit(hostActivity, updateUrl);
                                            }
                                        });
                            }
                        } else {
                            BOCLFDialogUtils.getInstance().showDialogOneBtnWithWebView(hostActivity,
                                    message,
                                    dialogOneTitle,
                                    new BOCLFDialogUtils.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            openUrlAndExit(hostActivity, updateUrl);
                                        }
                                    });
                        }
                    } else if ("1".equals(isUpdate)) {
                        BOCLFLogUtil.d(TAG, "isUpdate = " + isUpdate + ".so you should select update.");
                        message = response.getResult().getSoftUpdateInfo();
                        dialogOneTitle = response.getResult().getSoftUpdateLaterButtonText();
                        dialogTwoTitle = response.getResult().getSoftUpdateNowButtonText();
                        if (null == hostActivity || hostActivity.isFinishing()) {
                            return;
                        }
                        if (!useWebViewDialog) {
                            if (!BOCLFDialogUtils.getInstance().isCustomDialog()) {
                                BOCLFDialogUtils.getInstance().showWithTwoBtn(hostActivity,
                                        null,
                                        message,
                                        dialogTwoTitle,
                                        dialogOneTitle,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openUrlAndExit(hostActivity, updateUrl);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                checkOsBlacklist(hostActivity);
                                            }
                                        });
                            } else {
                                BOCLFDialogUtils.getInstance().showMainDialogWithTwo(hostActivity,
                                        null,
                                        message,
                                        dialogTwoTitle,
                                        dialogOneTitle,
                                        new BOCLFDialogUtils.OnClickListener() {
                                            @Override
                                            public void onClick() {
                                                openUrlAndExit(hostActivity, updateUrl);
                                            }
                                        }, new BOCLFDialogUtils.OnClickListener() {
                                            @Override
                                            public void onClick() {
                                                checkOsBlacklist(hostActivity);
                                            }
                                        });
                            }
                        } else {
                            // The WebView helper takes the later label first and the now label
                            // second, the reverse of the native two-button calls, while the
                            // listeners keep the same order.
                            BOCLFDialogUtils.getInstance().showDialogTwoBtnWithWebView(hostActivity,
                                    message,
                                    dialogOneTitle,
                                    dialogTwoTitle,
                                    new BOCLFDialogUtils.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            openUrlAndExit(hostActivity, updateUrl);
                                        }
                                    }, new BOCLFDialogUtils.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            checkOsBlacklist(hostActivity);
                                        }
                                    });
                        }
                    } else {
                        // Any other one-character value, such as "0" or an empty string, carries
                        // on without a dialog.
                        BOCLFLogUtil.d(TAG, "you don't need to update app.");
                        checkOsBlacklist(hostActivity);
                    }
                } else {
                    BOCLFLogUtil.d(TAG, "the response of check version is unusual,so you don't need to update app default.");
                    checkOsBlacklist(hostActivity);
                }
            }
        });
    }

    /**
     * 检查OS黑名单
     *
     * @param hostActivity
     */
    private void checkOsBlacklist(final Activity hostActivity) {
        // The OS release string, such as "13", is what the server compares against its blacklist.
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", "AOS");
        params.put("deviceVerNum", Build.VERSION.RELEASE); // 系统版本号
        AppRequest.checkBlackList(hostActivity, params, new BaseCallback<BlackListdataResp>(hostActivity, new JsonToObject<BlackListdataResp>()) {

            // A separate flag from the version check's, so a pin failure is judged per request.
            boolean isCertPinPassed = true;

            @Override
            public void onBefore(Request request) {
                BOCLFLogUtil.d(TAG, "checkOSBlacklist: " + request.url());
                super.onBefore(request);
            }

            @Override
            public void onError(Request request, Exception e) {
                // A pinning failure shows showCertsFailed, whose button still leads to
                // gotoNextPage. Any other error goes on to the certificate download, as a clean
                // result would.
                if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
                    isCertPinPassed = false;
                }
                if (isCertPinPassed) {
                    downloadCertificates(hostActivity);
                } else {
                    showCertsFailed(hostActivity);
                }
            }

            @Override
            public void onResponse(BlackListdataResp response) {
                // An invalid reply counts as not blacklisted, as the else branch logs.
                if (isResponseValid(response)) {
                    // Only the exact string "1" marks the OS as blacklisted.
                    if ("1".equals(response.getResult().getIsBlacklist())) {
                        inBlackList = true;
                    }
                    // A blacklisted OS gets a notice, but confirming it still continues to the
                    // certificate download, so launch is not blocked.
                    if (inBlackList) {
                        BOCLFLogUtil.d(TAG, "your system is in blacklist.");
                        // With no usable activity, neither the notice nor the download runs.
                        if (null != hostActivity && !hostActivity.isFinishing()) {
                            if (!useWebViewDialog) {
                                if (!BOCLFDialogUtils.getInstance().isCustomDialog()) {
                                    BOCLFDialogUtils.getInstance().showWithOneBtn(hostActivity,
                                            null,
                                            LangString.os_prompt,
                                            LangString.common_affirm,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    downloadCertificates(hostActivity);
                                                }
                                            });
                                } else {
                                    BOCLFDialogUtils.getInstance().showMainDialogWithOne(hostActivity,
                                            null,
                                            LangString.os_prompt,
                                            LangString.common_affirm,
                                            new BOCLFDialogUtils.OnClickListener() {
                                                @Override
                                                public void onClick() {
                                                    downloadCertificates(hostActivity);
                                                }
                                            });
                                }
                            } else {
                                BOCLFDialogUtils.getInstance().showDialogOneBtnWithWebView(hostActivity,
                                        LangString.os_prompt,
                                        LangString.common_affirm,
                                        new BOCLFDialogUtils.OnClickListener() {
                                            @Override
                                            public void onClick() {
                                                downloadCertificates(hostActivity);
                                            }
                                        });
                            }
                        }
                    } else {
                        BOCLFLogUtil.d(TAG, "your system is not in blacklist.");
                        downloadCertificates(hostActivity);
                    }
                } else {
                    BOCLFLogUtil.d(TAG, "the response of check OS blacklist is unusual,so your system is not in blacklist default.");
                    downloadCertificates(hostActivity);
                }
            }
        });
    }

    private void downloadCertificates(final Activity activity) {
        // This flag, set by setIsDownloadCertLists, decides whether the manager runs at all.
        if (downloadCertLists) {
            // init must run before runTask so the manager has a context to work with.
            DownloadCertManager.init(activity);

            // onCertsReady does nothing here; only the other callbacks move the flow on, each to a
            // page or to the failure dialog.
            DownloadCertManager.runTask(new DownloadCertManager.CertDownloadCallback() {

                @Override
                public void onCertsReady(List<Certificate> certs) {
                }

                @Override
                public void onCertsUntrusted() {
                    // Untrusted certificates get a dialog first; its button then calls
                    // gotoNextPage.
                    showCertsFailed(activity);
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed download, a missing certificate and an error each go to the next
                    // page without a dialog, so launch goes on anyway.
                    gotoNextPage(activity);
                }

                @Override
                public void onCertNonExist() {
                    gotoNextPage(activity);
                }

                @Override
                public void onError(Exception e) {
                    gotoNextPage(activity);
                }

                @Override
                public void onComplete() {
                    gotoNextPage(activity);
                }

            });
        } else {
            // Downloads turned off: route at once using appVersionChanged.
            gotoNextPage(activity);
        }
    }

    private void gotoNextPage(Activity hostActivity) {
        // Worked example: saved "1.0" and installed "1.1" send the user to provisioning; saved and
        // installed both "1.1" send them home.
        if (appVersionChanged) {
            pageCallback.beforeToProvision(hostActivity);
        } else {
            pageCallback.beforeToHome(hostActivity);
        }
    }

    /**
     * Protected, so only this package or a subclass can swap in a different set.
     */
    protected void setCheckedDomains(HashSet<String> checkedDomains) {
        this.checkedDomains = checkedDomains;
    }

    /**
     * Returns the field itself, so callers change the same set the class holds.
     */
    public HashSet<String> getCheckedDomains() {
        return this.checkedDomains;
    }

    // ===========================跳转页面=======================================
    // 跳转mainActivity
    public void gotoHomePage(Activity hostActivity) {
        // The class name must be a fully qualified Activity class in this app, since it is
        // resolved against the application context.
        if (null != this.mainPage) {

            Intent mIntent = new Intent();
            mIntent.setClassName(hostActivity.getApplicationContext(), mainPage);
            hostActivity.startActivity(mIntent);
            // Cancels any running certificate download and clears pageCallback before the launcher
            // activity finishes, so no late callback routes a second time through the old
            // callback.
            onDestory();
            hostActivity.finish();
        }
    }

    // 跳转provisioningActivity
    public void gotoProvision(Activity hostActivity) {
        // Mirrors gotoHomePage: a null provisionPage leaves the user on the host activity.
        if (null != this.provisionPage) {
            Intent mIntent = new Intent();
            mIntent.setClassName(hostActivity.getApplicationContext(), provisionPage);
            hostActivity.startActivity(mIntent);
            onDestory();
            hostActivity.finish();
        }
    }

    //=========server request=============
    private void reportRootErrorCode(Context context, String url, String rootErrorCode) {

        // Skips when a report has already succeeded in this process, or when the URL is null or
        // empty, as it is before any Launch.
        if (rootErrorReported || null == url || "".equals(url)) {
            BOCLFLogUtil.d(TAG, "report root error code error.#1");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The only field sent is the code from BOCLFRootUtils.getRootErrorCode.
        params.put("rootErrorCode", rootErrorCode);
        AppRequest.reportRootErrorCode(context, url, params, new Callback<String>() {

            @Override
            public String parseNetworkResponse(Response response) throws IOException {
                // The body is returned as raw text; nothing here parses it, and onResponse only
                // logs.
                return parseResponseBody(response);
            }

            public String parseResponseBody(Response response) throws IOException {
                // string() reads the whole body into memory and consumes it, so it can be read
                // only once.
                return response.body().string();
            }

            @Override
            public void onResponse(String response) {
                BOCLFLogUtil.d(TAG, "report root error code success.");
                // Any reply that arrives here counts as success, whatever the body says.
                rootErrorReported = true;
            }

            @Override
            public void onError(Request request, Exception e) {
                BOCLFLogUtil.d(TAG, "report root error code error.#2");
                // Cleared so the next root detection in this process tries again.
                rootErrorReported = false;
            }
        });

    }

    /**
     * Called by every method that leaves the launcher page. A later Launch sets pageCallback
     * again.
     */
    public void onDestory() {
        DownloadCertManager.cancelTask();
        this.pageCallback = null;
    }

    //=======================check root status===========================

    public String getRootErrorCode(Context context) {

        // Same lookup as the launch flow, through the application context; it does not check
        // whether the device is rooted first.
        return BOCLFRootUtils.getRootErrorCode(context.getApplicationContext());
    }

    //=============================check blacklist===============================
    public void checkOSBlacklist(Context context, final BlackListCheckCallback callback) {
        // Same parameters as the internal blacklist check, but sent with a BOCLFBaseCallback that
        // reports to the caller rather than driving the launch flow.
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", "AOS");
        params.put("deviceVerNum", Build.VERSION.RELEASE); // 系统版本号
        // Each override lets the base class act first, then passes the event on, so any dialogs
        // the base shows come before the caller's handler.
        BOCLFBaseCallback<BlackListdataResp> baseCallback = new BOCLFBaseCallback<BlackListdataResp>(context, new JsonToObject<BlackListdataResp>()) {
            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                // callback.onError fires only when super.onError has left isOtherError true.
                if (isOtherError) {
                    callback.onError(request, e);
                }
            }

            @Override
            public void onResponse(BlackListdataResp response) {
                super.onResponse(response);
                callback.onResponse(response);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                callback.onNonConnectNet(e);
            }

            @Override
            public void onNonConnectNetAfterDialog() {
                super.onNonConnectNetAfterDialog();
                callback.onNonConnectNetAfterDialog();
            }

            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                callback.onCertMatchFail(e);
            }

            @Override
            public void onCertMatchFailAfterClickDialog() {
                super.onCertMatchFailAfterClickDialog();
                callback.onCertMatchFailAfterClickDialog();
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                callback.onCertNonExist();
            }

            @Override
            public void onCertNonExistAfterClickDialog() {
                super.onCertNonExistAfterClickDialog();
                callback.onCertNonExistAfterClickDialog();
            }
        };
        // Must be called before the request is sent. The caller's three flags choose whether the
        // base shows the cert mismatch, cert missing and no network dialogs, in the order
        // setShowDialog takes them.
        baseCallback.setShowDialog(callback.isCertMatchFailDialog(), callback.isCertNonExistDialog(), callback.isNonConnectNetDialog());
        AppRequest.checkBlackList(context, params, baseCallback);
    }

    //=============================check root===============================
    public void checkRoot(Context context, RootCheckCallback callback) {

        // Ignores the checkRoot setting and shows no dialog; the result goes only to the callback.
        if (BOCLFRootUtils.checkRoot(context.getApplicationContext())) {
            String rootErorCode = BOCLFRootUtils.getRootErrorCode(context.getApplicationContext());
            String tips = "(" + rootErorCode + ")";
            BOCLFLogUtil.d(TAG, "your device is root." + tips);
            // Uses the URL stored by the last Launch; before any Launch it is empty and the report
            // is skipped.
            reportRootErrorCode(context, rootReportUrl, rootErorCode);
            callback.isRoot();
        } else {
            callback.isNoRoot();
        }
    }

    //============================check version===============================
    public void checkVersion(Context context, final VersionCheckCallback callback) {
        // appVersion is filled by recordAppVersion during Launch, so call this after Launch.
        // Unlike the internal check, it does not ask for update info.
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", "AOS");
        params.put("appVerNum", appVersion);
        BOCLFBaseCallback<VersionResp> baseCallBack = new BOCLFBaseCallback<VersionResp>(context, new JsonToObject<VersionResp>()) {
            @Override
            public void onError(Request request, Exception e) {
                super.onError(request, e);
                // Only errors the base class marks as other reach callback.onError; the rest
                // arrive through the specific methods below.
                if (isOtherError) {
                    callback.onError(request, e);
                }
            }

            @Override
            public void onResponse(VersionResp response) {
                super.onResponse(response);
                callback.onResponse(response);
            }

            @Override
            public void onNonConnectNet(Exception e) {
                super.onNonConnectNet(e);
                callback.onNonConnectNet(e);
            }

            @Override
            public void onNonConnectNetAfterDialog() {
                super.onNonConnectNetAfterDialog();
                callback.onNonConnectNetAfterDialog();
            }

            @Override
            public void onCertMatchFail(Exception e) {
                super.onCertMatchFail(e);
                callback.onCertMatchFail(e);
            }

            @Override
            public void onCertMatchFailAfterClickDialog() {
                super.onCertMatchFailAfterClickDialog();
                callback.onCertMatchFailAfterClickDialog();
            }

            @Override
            public void onCertNonExist() {
                super.onCertNonExist();
                callback.onCertNonExist();
            }

            @Override
            public void onCertNonExistAfterClickDialog() {
                super.onCertNonExistAfterClickDialog();
                callback.onCertNonExistAfterClickDialog();
            }
        };
        // Set before checkVersion sends the request, as in checkOSBlacklist.
        baseCallBack.setShowDialog(callback.isCertMatchFailDialog(), callback.isCertNonExistDialog(), callback.isNonConnectNetDialog());
        AppRequest.checkVersion(context, params, baseCallBack);
    }

    //--------------------------DialogUtils--------------

    private void openUpdateUrl(Activity hostActivity){
        // Always opens the default URL; used after a pinning failure, when the server's URL could
        // not be fetched.
        Uri uri = Uri.parse(AppConfig.defaultUpdateUrl);
        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        // Cleans up before finishing, as the page-leaving methods do.
        onDestory();
        hostActivity.finish();
    }

    private void openUrlAndExit(Activity hostActivity, String url){
        // Null or empty falls back to AppConfig.defaultUpdateUrl, so the button always opens
        // something.
        if (TextUtils.isEmpty(url)){
            url = AppConfig.defaultUpdateUrl;
        }
        Uri uri = Uri.parse(url);
        // ACTION_VIEW lets the system choose which app handles the URL.
        hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        onDestory();
        hostActivity.finish();
    }

    /**
     * Every variant continues to gotoNextPage when confirmed, so untrusted or unreachable
     * certificates do not stop launch.
     */
    private void showCertsFailed(final Activity hostActivity){
        if (!useWebViewDialog) {
            // Returns without any dialog or navigation when the activity is gone.
            if (null == hostActivity || hostActivity.isFinishing()) {
                return;
            }
            if (!BOCLFDialogUtils.getInstance().isCustomDialog()){
                BOCLFDialogUtils.getInstance().showWithOneBtn(hostActivity,
                        null,
                        LangString.certs_failed,
                        LangString.common_affirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoNextPage(hostActivity);
                            }
                        });
            } else {
                BOCLFDialogUtils.getInstance().showMainDialogWithOne(hostActivity,
                        null,
                        LangString.certs_failed,
                        LangString.common_affirm,
                        new BOCLFDialogUtils.OnClickListener() {
                            @Override
                            public void onClick() {
                                gotoNextPage(hostActivity);
                            }
                        });
            }
        } else {
            BOCLFDialogUtils.getInstance().showDialogOneBtnWithWebView(hostActivity,
                    LangString.certs_failed,
                    LangString.common_affirm,
                    new BOCLFDialogUtils.OnClickListener() {
                        @Override
                        public void onClick() {
                            gotoNextPage(hostActivity);
                        }
                    });
        }
    }

    /**
     * Each dialog variant leads to openUpdateUrl, which finishes the activity, so the launch flow
     * ends there.
     */
    private void showCertsFailedToUpdate(final Activity hostActivity){
        if (!useWebViewDialog) {
            if (!BOCLFDialogUtils.getInstance().isCustomDialog()){
                BOCLFDialogUtils.getInstance().showWithOneBtn(hostActivity,
                        null,
                        LangString.certs_failed_toupdate,
                        LangString.common_affirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openUpdateUrl(hostActivity);
                            }
                        });
            } else {
                BOCLFDialogUtils.getInstance().showMainDialogWithOne(hostActivity,
                        null,
                        LangString.certs_failed_toupdate,
                        LangString.common_affirm,
                        new BOCLFDialogUtils.OnClickListener() {
                            @Override
                            public void onClick() {
                                openUpdateUrl(hostActivity);
                            }
                        });
            }
        } else {
            BOCLFDialogUtils.getInstance().showDialogOneBtnWithWebView(hostActivity,
                    LangString.certs_failed_toupdate,
                    LangString.common_affirm,
                    new BOCLFDialogUtils.OnClickListener() {
                        @Override
                        public void onClick() {
                            openUpdateUrl(hostActivity);
                        }
                    });
        }
    }

    /**
     * Runs generic checks, then extra checks for each response type; any failed rule returns false
     * and the caller falls back to its default path.
     */
    private boolean isResponseValid(BaseResp response) {
        String errorcode = "";
        String errorMsg = "";
        if (response == null) {
            return false;
        }
        errorcode = response.getErrorCode();
        if (errorcode == null) {
            return false;
        }
        // Only the exact code "000000" passes; any other code, including a longer one, fails here.
        if (!errorcode.equals("000000")) {
            return false;
        }
        if (errorcode.length() > 6 || errorcode.length() == 0) {
            return false;
        }
        errorMsg = response.getErrorMessage();
        // A null message fails even when the code is "000000".
        if (errorMsg == null) {
            return false;
        } else if (errorMsg.length() > 300) {
            return false;
        }
        if (response instanceof VersionResp) {
            String isUpdate = ((VersionResp) response).getResult().getIsUpdate();
            // At most one character: "2" passes, "10" fails, and "" passes, which the caller then
            // treats as no update.
            if (isUpdate == null || isUpdate.length() > 1) {
                return false;
            }
        }

        if (response instanceof BlackListdataResp) {
            String isBlacklist = ((BlackListdataResp) response).getResult().getIsBlacklist();
            // Same length rule as isUpdate: "1" passes, "11" fails.
            if (isBlacklist == null || isBlacklist.length() > 1) {
                return false;
            }
        }

        if (response instanceof CertificatePinningResp) {
            String bankId;
            CertificatePinningResp certResponse = (CertificatePinningResp) response;
            if (null == certResponse.getResult()) {
                return false;
            }
            List<CertificatePinningPath> paths = certResponse.getResult().getResult();
            // A null or empty path list makes the whole reply invalid.
            if (null == paths || paths.isEmpty()) {
                return false;
            }

            for (int i = 0; i < paths.size(); i++) {
                CertificatePinningPath item = paths.get(i);
                String domain = item.getDomain();
                // A null domain or path is allowed; only too-long values fail, for example a
                // 101-character domain.
                if (domain != null && domain.length() > 100) {
                    return false;
                }
                String certPath = item.getPath();
                if (certPath != null && certPath.length() > 300) {
                    return false;
                }
            }
            bankId = certResponse.getResult().getBankId();
            // bankId must be present and at most three characters, so "12" passes and "1234"
            // fails.
            if (bankId == null || bankId.length() > 3) {
                return false;
            }
        }
        return true;
    }

}
