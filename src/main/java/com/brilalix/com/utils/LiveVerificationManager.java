/*
 * Drives two external verification flows for a web page, an ID flow through IdvFlowLauncher and a
 * live flow through LiveBuilder, and reports their outcomes back through MbkBridge. Each start
 * call first compares the held certificates with the domainList in an asset JSON config. When a
 * listed domain has no matching certificate, the call downloads certificates, posts an EventBus
 * message named by downloadSuccessAction and returns without starting the SDK. Otherwise it stores
 * its arguments in fields and hands the certificates to the SDK. handleActivityResult then reads
 * request and result codes and either continues a flow with those stored fields or sends a 00 or
 * 97 result to the fragment's web view. The single shared instance keeps this state between calls,
 * so startIdvCapture must run before startIdvCheckId, and startFrpLive before its continuation
 * result arrives.
 */
package com.brilalix.com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalsabex.libproject.api.LiveBuilder;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.webbridge.MbkBridge;
import com.nortato.DownloadCertManager;
import com.nortato.utils.BOCLFUtils;
import com.alrodor.sdklibrary.presenter.IdvFlowLauncher;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LiveVerificationManager {
    private static final String logTag               = "r";
    /**
     * Sent as the error code whenever an SDK returns a result code outside the handled success and
     * failure codes.
     */
    private static final String unknownErrorCode     = "DJ999";
    private static final String certErrorCode        = "DJ019";
    /**
     * Asset names read by getDomainList; each start method picks one through configFileName.
     */
    private static final String idvConfigFile        = "IDVConfig.json";
    private static final String frpConfigFile        = "FRPConfig.json";
    
    /**
     * Created on the first getInstance call and reused afterwards, so every field below is shared
     * by all flows.
     */
    private static LiveVerificationManager instance;
    private IdvFlowLauncher idvClient;
    private LiveBuilder liveBuilder;
    /**
     * Grows with every certificate downloaded or set and is never cleared; equal certificates are
     * added only once.
     */
    private        List<Certificate> certList = new ArrayList<>();
    /**
     * Starts true, is updated by a check-ID success result and is passed to startLiveForResult.
     */
    private        boolean           voiceEnabled = true;
    private        String            idvErrorCode;
    private        String            idvErrorMsg;
    private        String            frpErrorCode;
    private        String            frpErrorMsg;
    /**
     * The array handed to both SDKs and checked by isCertMissing; only setCertificates replaces
     * it.
     */
    private        Certificate[]     certificates;
    /**
     * Filled from a capture result or from startFrpLive arguments. It is included in every IDV
     * report and passed to startLiveForResult.
     */
    private        String            idvFid;
    private        String            idvSeqNum;
    private        String            frpFid;
    private        String            frpSeqNum;
    private        String            frpTransactionId;
    private        String            transactionId;
    private        String            idvExtraParam;
    private        String            frpExtraParam;
    private        String            idvDeviceInfo;
    private        String            frpDeviceInfo;
    private        String            idvSessionKey;
    private        String            idvLiveParam;
    private        String            idvSystemCode;
    private        String            idvChannel;
    private        String            idvIdType;
    private        String            idvLanguage;
    private        String            idvPhoneNumber;
    private        String            frpSessionKey;
    private        String            frpLiveParam;
    private        String            frpSystemCode;
    private        String            frpChannel;
    private        String            frpIdType;
    private        String            frpLanguage;
    private        String            checkIdSessionKey;
    private        String            checkIdTransactionId;
    private        String            checkIdSystemCode;
    private        String            checkIdChannel;
    private        String            checkIdIdType;
    private        String            checkIdLanguage;
    /**
     * Set by whichever start method ran last, together with downloadSuccessAction; getDomainList
     * and fetchCertificates read them.
     */
    private        String            configFileName;
    private        String            downloadSuccessAction;
    
    public static LiveVerificationManager getInstance() {
        if (instance == null) {
            synchronized (AppUtils.class) {
                if (instance == null) {
                    instance = new LiveVerificationManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * On success this merges the new certificates and posts an EventMessage keyed by successAction
     * with an empty payload. Every failure path only shows the network prompt and posts nothing.
     */
    private void downloadCertificates(Context context, List<String> list, String successAction) {
        // init runs before runTask on every download, and the list passed to runTask names the
        // domains to fetch.
        DownloadCertManager.init(context);
        DownloadCertManager.runTask(new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onComplete() {
            }
            
            @Override
            public void onCertsUntrusted() {
                AppUtils.getInstance().showNetworkPrompt(context, null);
            }
            
            @Override
            public void onCertNonExist() {
                AppUtils.getInstance().showNetworkPrompt(context, null);
            }
            
            @Override
            public void onCertsReady(List<Certificate> list) {
                // Merges into certList using equals, so repeated downloads do not add copies of
                // the same certificate.
                for (Certificate certificate : list) {
                    if (!LiveVerificationManager.this.certList.contains(certificate)) {
                        LiveVerificationManager.this.certList.add(certificate);
                    }
                }
                LiveVerificationManager liveVerificationManager = LiveVerificationManager.this;
                // The array then holds every certificate gathered so far, not only this batch, and
                // the posted event tells its listener that the download finished.
                liveVerificationManager.setCertificates(liveVerificationManager.certList);
                EventBus.getInstance().post(new EventMessage(successAction, ""));
            }
            
            @Override
            public void onFailure(Exception e) {
                AppUtils.getInstance().showNetworkPrompt(context, null);
            }
            
            @Override
            public void onError(Exception e) {
                AppUtils.getInstance().showNetworkPrompt(context, null);
            }
        }, list);
    }
    
    private boolean isCertMissing(List<String> list) {
        // Reads the array filled by setCertificates. An empty array counts as missing even when no
        // domains are configured.
        if (this.certificates.length == 0) {
            return true;
        }
        ArrayList commonNames = new ArrayList();
        for (Certificate certificate : certificates) {
            String name = ((X509Certificate) certificate).getSubjectDN().getName();
            // Takes the CN value up to the next comma or the end, e.g. "CN=host.example, O=Org" gives
            // "host.example". The comparison below is exact and case-sensitive.
            commonNames.add(BOCLFUtils.getCommonName(name));
        }
        // With no configured domains and a non-empty array, nothing is reported missing.
        if (list == null) {
            return false;
        }
        // Example: certificates with CNs a.example and b.example, checked against the list
        // a.example, c.example, return true at c.example.
        for (String domain : list) {
            if (!commonNames.contains(domain)) {
                return true;
            }
        }
        return false;
    }
    
    public List<String> getDomainList(Context context) {
        // Returns null when no start method has chosen a config file yet, when the asset text is
        // empty, or when the text has no non-empty domainList.
        if (TextUtils.isEmpty(configFileName)) {
            return null;
        }
        
        String readAsset = FileUtil.readAssetText(context, configFileName);
        if (!TextUtils.isEmpty(readAsset)) {
            String domainList = JSON.parseObject(readAsset).getString("domainList");
            if (!TextUtils.isEmpty(domainList)) {
                List<String> arrayList = new ArrayList<>();
                // Entries are split on commas without trimming, so "a.example, b.example" yields "
                // b.example" with a leading space, which the exact CN comparison in isCertMissing
                // does not match.
                for (String domain : domainList.split(",")) {
                    arrayList.add(domain);
                }
                return arrayList;
            }
        }
        return null;
    }
    
    public void startIdvCapture(Activity activity, String token, String transactionId, String systemCode, String channel, String idType, String language, String phoneNumber, String transactionType) {
        // Set before getDomainList and a possible fetchCertificates, which read these two fields.
        downloadSuccessAction = "key_download_idv_cers_success";
        configFileName = idvConfigFile;
        List<String> domainList = getDomainList(activity);
        // When certificates are missing and domains are known, only the download starts and this
        // call does nothing more. With no domains configured, the flow starts with whatever
        // certificates are held.
        if (isCertMissing(domainList)) {
            Logger.debug(logTag, "download idv certs");
            if (domainList != null && domainList.size() > 0) {
                fetchCertificates(activity, domainList);
                return;
            }
        }
        // A new launcher replaces any earlier one; startIdvCheckId and the 257 continuation use
        // this instance.
        idvClient = new IdvFlowLauncher();
        // Kept for handleActivityResult: the 257/258 result passes these to startTutorial, and
        // idvSessionKey with idvLanguage address every captureIDImage report.
        idvSessionKey = token;
        idvLiveParam = transactionId;
        idvSystemCode = systemCode;
        idvChannel = channel;
        idvIdType = idType;
        idvLanguage = language;
        idvPhoneNumber = phoneNumber;
        idvExtraParam = transactionType;
        // The package name is fixed. transactionId, systemCode and channel go straight to the SDK
        // together with the current certificate array.
        idvClient.startConfigCerts("com.brilalix.com", transactionId, systemCode, channel, this.certificates, activity);
    }
    
    public void startFrpLive(Activity activity, String token, String transactionId, String systemCode, String channel, String idType, String language, String phoneNumber, String idvSeqNum, String idvFid, String transactionType) {
        // Same certificate gate as startIdvCapture, but with the FRP config file and event name.
        downloadSuccessAction = "key_download_frp_cers_success";
        configFileName = frpConfigFile;
        List<String> domainList = getDomainList(activity);
        if (isCertMissing(domainList)) {
            Logger.debug(logTag, "download frp certs");
            if (domainList != null && domainList.size() > 0) {
                fetchCertificates(activity, domainList);
                return;
            }
        }
        // Replaced on each call; the 1283 continuation in handleActivityResult calls
        // startLiveForResult on this builder.
        this.liveBuilder = new LiveBuilder();
        frpSessionKey = token;
        frpLiveParam = transactionId;
        frpSystemCode = systemCode;
        frpChannel = channel;
        frpIdType = idType;
        frpLanguage = language;
        // The phoneNumber argument is stored as frpDeviceInfo and reaches startLiveForResult in
        // that position.
        frpDeviceInfo = phoneNumber;
        // The idvSeqNum and idvFid arguments go into the fields of those names, replacing any values
        // from an earlier capture result. startLiveForResult and later IDV reports read them from there.
        this.idvSeqNum = idvSeqNum;
        this.idvFid = idvFid;
        frpExtraParam = transactionType;
        liveBuilder.configCertsArray("com.brilalix.com", transactionId, systemCode, channel, this.certificates, activity);
    }
    
    /**
     * Reports the IDV / FRP SDK results back to the web page.
     */
    public void handleActivityResult(BaseFragment baseFragment, int requestCode, int resultCode, Intent intent) {
        // Request 257 with result 258 continues the ID flow, and request 1283 with result 1284
        // continues the live flow. Any other result for those two requests ends at the network
        // prompt at the bottom. Requests 260, 534 and 1280 carry final outcomes that are sent to
        // the page, and any other request code is ignored.
        if (requestCode != 257) {
            if (requestCode == 260) {
                // The 260, 534 and 1280 branches read extras straight from intent, so they expect
                // a non-null intent.
                this.idvFid = intent.getStringExtra("idvFID");
                this.idvSeqNum = intent.getStringExtra("idvSeqNum");
                this.transactionId = intent.getStringExtra("transactionUniqueID");
                // Missing capture values become empty strings, so the report maps never hold null
                // for these three keys; the 1280 branch has no such step.
                if (TextUtils.isEmpty(this.idvFid)) {
                    this.idvFid = "";
                }
                if (TextUtils.isEmpty(this.idvSeqNum)) {
                    this.idvSeqNum = "";
                }
                if (TextUtils.isEmpty(this.transactionId)) {
                    this.transactionId = "";
                }
                if (resultCode == 261) {
                    Logger.debug(logTag, "IDV capture ID success");
                    // Reports go only to an MbkFragment's web view; for any other fragment the
                    // result is dropped after logging.
                    if ((baseFragment instanceof MbkFragment)) {
                        HashMap hashMap = new HashMap();
                        hashMap.put("transID", this.transactionId);
                        hashMap.put("idvFID", this.idvFid);
                        hashMap.put("idvSeqNum", this.idvSeqNum);
                        // 00 marks success and 97 failure in every report. The session key and
                        // language come from the latest startIdvCapture.
                        MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "00", "captureIDImage", this.idvSessionKey, this.idvLanguage, "", hashMap);
                        return;
                    }
                    return;
                } else if (resultCode == 262) {
                    this.idvErrorCode = intent.getStringExtra("idvErrorCode");
                    this.idvErrorMsg = intent.getStringExtra("idvErrorMsg");
                    Logger.debug(logTag, "IDV capture ID failed, errorCode:" + this.idvErrorCode + "，errorMsg:" + this.idvErrorMsg);
                    if (!(baseFragment instanceof MbkFragment)) {
                        return;
                    }
                    HashMap hashMap2 = new HashMap();
                    hashMap2.put("transID", this.transactionId);
                    hashMap2.put("idvFID", this.idvFid);
                    hashMap2.put("idvSeqNum", this.idvSeqNum);
                    hashMap2.put("idvErrorCode", this.idvErrorCode);
                    hashMap2.put("idvErrorMsg", this.idvErrorMsg);
                    MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "97", "captureIDImage", this.idvSessionKey, this.idvLanguage, "", hashMap2);
                    return;
                } else {
                    // The SDK's own code and message are logged, but the report carries DJ999 and
                    // a fixed message instead.
                    this.idvErrorCode = intent.getStringExtra("idvErrorCode");
                    this.idvErrorMsg = intent.getStringExtra("idvErrorMsg");
                    Logger.debug(logTag, "Unknown Error：" + this.idvErrorCode + ",errorMsg:" + this.idvErrorMsg);
                    if (!(baseFragment instanceof MbkFragment)) {
                        return;
                    }
                    HashMap hashMap3 = new HashMap();
                    hashMap3.put("transID", this.transactionId);
                    hashMap3.put("idvFID", this.idvFid);
                    hashMap3.put("idvSeqNum", this.idvSeqNum);
                    hashMap3.put("idvErrorCode", unknownErrorCode);
                    hashMap3.put("idvErrorMsg", "MBA Error Msg: IDV return unknown error.");
                    MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "97", "captureIDImage", this.idvSessionKey, this.idvLanguage, "", hashMap3);
                    return;
                }
            } else if (requestCode == 534) {
                if (resultCode == 535) {
                    Logger.debug(logTag, "IDV check ID success");
                    // The default true applies when the extra is absent, and the stored value
                    // later feeds startLiveForResult.
                    voiceEnabled = intent.getBooleanExtra("voiceEnable", true);
                    if (!(baseFragment instanceof MbkFragment)) {
                        return;
                    }
                    HashMap hashMap4 = new HashMap();
                    // Check-ID reports reuse transactionId, idvFid and idvSeqNum from the last
                    // capture result or startFrpLive call, not values from this intent.
                    hashMap4.put("transID", this.transactionId);
                    hashMap4.put("idvFID", this.idvFid);
                    hashMap4.put("idvSeqNum", this.idvSeqNum);
                    MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "00", "checkID", this.checkIdSessionKey, this.checkIdLanguage, "", hashMap4);
                    return;
                }
                if (resultCode == 536) {
                    this.idvErrorMsg = intent.getStringExtra("idvErrorMsg");
                    this.idvErrorCode = intent.getStringExtra("idvErrorCode");
                    Logger.debug(logTag, "IDV check ID failed, errorCode:" + this.idvErrorCode + "，errorMsg:" + this.idvErrorMsg);
                    if (!(baseFragment instanceof MbkFragment)) {
                        return;
                    }
                    HashMap hashMap5 = new HashMap();
                    hashMap5.put("transID", this.transactionId);
                    hashMap5.put("idvFID", this.idvFid);
                    hashMap5.put("idvSeqNum", this.idvSeqNum);
                    hashMap5.put("idvErrorCode", this.idvErrorCode);
                    hashMap5.put("idvErrorMsg", this.idvErrorMsg);
                    MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "97", "checkID", this.checkIdSessionKey, this.checkIdLanguage, "", hashMap5);
                    return;
                } else {
                    this.idvErrorMsg = intent.getStringExtra("idvErrorMsg");
                    this.idvErrorCode = intent.getStringExtra("idvErrorCode");
                    Logger.debug(logTag, "IDV check ID failed, errorCode:" + this.idvErrorCode + "，errorMsg:" + this.idvErrorMsg);
                    if (!(baseFragment instanceof MbkFragment)) {
                        return;
                    }
                    HashMap hashMap6 = new HashMap();
                    hashMap6.put("transID", this.transactionId);
                    hashMap6.put("idvFID", this.idvFid);
                    hashMap6.put("idvSeqNum", this.idvSeqNum);
                    hashMap6.put("idvErrorCode", unknownErrorCode);
                    hashMap6.put("idvErrorMsg", "MBA Error Msg: IDV return unknown error.");
                    MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "97", "checkID", this.checkIdSessionKey, this.checkIdLanguage, "", hashMap6);
                    return;
                }
            } else if (requestCode == 1280) {
                // Stored without the empty-string substitution used for capture results, so a
                // missing extra stays null in the report.
                this.frpFid = intent.getStringExtra("frpFID2");
                this.frpSeqNum = intent.getStringExtra("frpSeqNum2");
                this.frpTransactionId = intent.getStringExtra("transactionUniqueID");
                if (resultCode == 1281) {
                    Logger.debug(logTag, "FRP live success");
                    if (!(baseFragment instanceof MbkFragment)) {
                        return;
                    }
                    HashMap hashMap7 = new HashMap();
                    hashMap7.put("transID", this.frpTransactionId);
                    hashMap7.put("frpFID", this.frpFid);
                    hashMap7.put("frpSeqNum", this.frpSeqNum);
                    MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "00", "startLivess", this.frpSessionKey, this.frpLanguage, "", hashMap7);
                    return;
                } else {
                    // Any result other than 1281 is reported as a failure with the SDK's own code
                    // and message; no unknown-error substitute is used here.
                    this.frpErrorCode = intent.getStringExtra("frpErrorCode");
                    this.frpErrorMsg = intent.getStringExtra("frpErrorMsg");
                    Logger.debug(logTag, "FRP live failed, errorCode:" + this.frpErrorCode + "，errorMsg:" + this.frpErrorMsg);
                    if (!(baseFragment instanceof MbkFragment)) {
                        return;
                    }
                    HashMap hashMap8 = new HashMap();
                    hashMap8.put("transID", this.frpTransactionId);
                    hashMap8.put("frpFID", this.frpFid);
                    hashMap8.put("frpSeqNum", this.frpSeqNum);
                    hashMap8.put("frpErrorCode", this.frpErrorCode);
                    hashMap8.put("frpErrorMsg", this.frpErrorMsg);
                    MbkBridge.sendCommonResultWithData(((MbkFragment) baseFragment).getWebView(), "97", "startLivess", this.frpSessionKey, this.frpLanguage, "", hashMap8);
                    return;
                }
            } else if (requestCode == 1283) {
                if (resultCode == 1284) {
                    Logger.debug(logTag, "FRP check cert success, startLive..");
                    // Combines the fields from startFrpLive with idvSeqNum, idvFid and
                    // voiceEnabled from earlier steps; the activity comes from the fragment.
                    liveBuilder.startLiveForResult("com.brilalix.com", this.frpLiveParam, this.frpExtraParam, this.frpSystemCode, this.frpChannel, this.idvSeqNum, this.idvFid, this.frpLanguage, this.frpIdType, this.frpDeviceInfo, "6.3.4", AppUtils.getInstance().getUuid(), "", this.voiceEnabled, baseFragment.getMainActivity());
                    return;
                }
            } else {
                return;
            }
        } else if (resultCode == 258) {
            Logger.debug(logTag, "IDV check cert success, start capturing ID image..");
            // Uses the fields stored by startIdvCapture, and idvClient must be the launcher
            // created there.
            idvClient.startTutorial("com.brilalix.com", this.idvLiveParam, this.idvExtraParam, this.idvSystemCode, this.idvChannel, this.idvLanguage, this.idvIdType, this.idvPhoneNumber, "6.3.4", AppUtils.getInstance().getUuid(), "", baseFragment.getMainActivity());
            return;
        }
        // Reached only for requests 257 and 1283 when their continuation result code did not
        // arrive.
        AppUtils.getInstance().showNetworkPrompt(baseFragment.getContext(), null);
    }
    
    public void setCertificates(List<Certificate> list) {
        // The array is rebuilt to the list's size, in the same order. An empty list leaves a
        // zero-length array, which isCertMissing treats as missing.
        this.certificates = new Certificate[list.size()];
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                this.certificates[i] = list.get(i);
                if (!this.certList.contains(list.get(i))) {
                    this.certList.add(list.get(i));
                }
                // Each entry is cast to X509Certificate to log its subject name.
                Logger.debug(logTag, "size:" + list.size() + "  certificates:" + ((X509Certificate) this.certificates[i]).getSubjectDN().getName());
            }
        }
    }
    
    /**
     * Needs idvClient from an earlier startIdvCapture. Arguments reach startCheckId in the order
     * transactionId, transactionType, systemCode, channel, language, idType, phoneNumber.
     * checkIdSessionKey and checkIdLanguage address the checkID reports.
     */
    public void startIdvCheckId(Activity activity, String token, String transactionId, String systemCode, String channel, String idType, String language, String phoneNumber, String transactionType) {
        // Unlike the other start methods, no certificate check runs here, and idvClient is reused
        // rather than created.
        checkIdSessionKey = token;
        checkIdTransactionId = transactionId;
        checkIdSystemCode = systemCode;
        checkIdChannel = channel;
        checkIdIdType = idType;
        checkIdLanguage = language;
        idvDeviceInfo = phoneNumber;
        idvClient.startCheckId("com.brilalix.com", transactionId, transactionType, systemCode, channel, language, idType, phoneNumber, "6.3.4", activity);
    }
    
    public void fetchCertificates(Context context, List<String> list) {
        // The event name comes from the latest start method and is null if none has run.
        downloadCertificates(context, list, downloadSuccessAction);
    }
}
