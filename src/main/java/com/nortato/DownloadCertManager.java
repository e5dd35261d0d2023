package com.nortato;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nortato.base.CertPinType;
import com.nortato.http.AppRequest;
import com.nortato.http.bean.CertificatePinning;
import com.nortato.http.bean.CertificatePinningPath;
import com.nortato.okhttp.https.TrustedKeyStoreConfig;
import com.nortato.utils.BOCLFLogUtil;
import com.nortato.utils.BOCLFUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * described: download cert and update TrustedKeyStoreConfig
 */
public class DownloadCertManager {
    /**
     * All state is static and shared across callers. Starting a task of one kind cancels the
     * unfinished task of that kind.
     */
    private static final String logTag = DownloadCertManager.class.getSimpleName();

    private static Context appContext = null;
    /**
     * Holds the server list domains plus local cert CNs. It stays null until a cert list has been
     * received.
     */
    private static Set<String> validDomains;				// domain cn set
    /**
     * Keys are the wildcard domains from the server list. A value turns true once that domain's
     * cert has been downloaded.
     */
    private static HashMap<String, Boolean> domainDownloadSucceeded;		// HashMap(domain, downloadSucceeded) record series of url are valid (by domain cn) or not (in downloadAllCerts&DownloadCertsByUrls)
    private static CertificatePinning certPinning = null;
    /**
     * Holds downloaded certs, keyed by cert file name. Each download task adds to what is held.
     * It may be null.
     */
    private static Map<String, X509Certificate> downloadedCerts;
    private static DownloadCertListTask certListTask;
    private static DownloadCertsForUrlTask certsForUrlTask;
    private static DownloadCertsByUrlsTask certsByUrlsTask;

    /**
     * Shared by all tasks; each task constructor replaces it.
     */
    private static CertDownloadCallback callback;
    private static List<String> pendingUrls;
    /**
     * Set only when the list overload of runTask had to download the cert list first.
     */
    private static boolean runTaskPending;

    private static List<Certificate> localCertificates;
    private static List<Certificate> downloadedCertificates;
    
    //region public
    /**
     * 過Url來先搵返個Domain、搜尋該url domain 係咪包含在 cert list JSON Data Item
     * 如果有，再去搵返個 domain group 成功下載個 cert?
     *
     * @param url 需要搜尋的 Url
     * @param ignoreDownloadStatus true means if url inluced in cert list, we don't care about it hasbeen downloaded or not; false means we shall scan the returned downloaded status of that domain from "domainDownloadSucceeded" objest
     * @return is domain in cert list JSON
     *          True - url domain 包含在 cert list JSON
     *          False - not included
     */
    private static final boolean matchDomainInServerCertList(String url, boolean ignoreDownloadStatus) {
        // The "#1" or "#0" suffix tells the two callers apart in the logs.
        String funcName = "scanUrlDomainIncludedInServerCertList#" + (ignoreDownloadStatus? "1":"0");
        if (domainDownloadSucceeded == null) {
            BOCLFLogUtil.w(logTag, funcName+": domainToIsDownloadSucceededHM cannot be null");
            return false;
        }

        if (url == null) {
            BOCLFLogUtil.e(logTag, funcName+": url is null");
            return false;
        }

        String domain = BOCLFUtils.getDomainFromValidUrl(url);

        if (domain != null) {
            // The first wildcard that matches decides the answer. HashMap order is unspecified, so
            // when several wildcards match, which one is used is not fixed.
            for (String cn : domainDownloadSucceeded.keySet()) {
                String regcn = BOCLFUtils.wildcardToRegex(cn);
                if (domain.matches(regcn)) {
                    BOCLFLogUtil.i(logTag, funcName+": domain \"" + domain + "\" matches wildcard \"" + regcn + "\"");
                    if (ignoreDownloadStatus)
                        return true;		//true means "in list"
                    else
                        return domainDownloadSucceeded.get(cn).booleanValue();
                }
                else {
                    BOCLFLogUtil.d(logTag, funcName+": domain \"" + domain + "\" does not match wildcard \"" + regcn + "\"");
                }
            }
            BOCLFLogUtil.e(logTag, funcName+": domain \"" + domain + "\" is not included in cert list");
            return false;
        }
        else {
            BOCLFLogUtil.e(logTag, funcName+": domain is invalid; url->"+url);
        }

        //不在cert list內
        return false;
    }

    /**
     * 過Url來先搵返個Domain、搜尋該url domain 係咪包含在 local certs
     *
     * @param url 需要搜尋的 Url
     * @return is domain in local certs
     *          True - url domain 包含在 local certs
     *          False - not included
     */
    private static final boolean isUrlDomainIncludedInLocalCertList(String url) {

        if (TrustedKeyStoreConfig.getCNFromLocalCerts() == null) {
            BOCLFLogUtil.w(logTag, "isUrlDomainIncludedInLocalCertList: No certs in local (TrustedKeyStoreConfig.getCNFromLocalCerts() is null)");
            return false;
        }

        if (url == null) {
            BOCLFLogUtil.e(logTag, "isUrlDomainIncludedInLocalCertList: url is null.so download all certs");
            return false;
        }

        String domain = BOCLFUtils.getDomainFromValidUrl(url);
        Set<String> localDomains = TrustedKeyStoreConfig.getCNFromLocalCerts();

        if (domain != null) {
            for (String cn : localDomains) {
                String regcn = BOCLFUtils.wildcardToRegex(cn);
                if (domain.matches(regcn)) {
                    BOCLFLogUtil.i(logTag, "isUrlDomainIncludedInLocalCertList: domain \"" + domain + "\" matches wildcard \"" + regcn + "\"");
                    //true means "in list"
                    return true;
                }
                else {
                    BOCLFLogUtil.d(logTag, "isUrlDomainIncludedInLocalCertList: domain \"" + domain + "\" does not match wildcard \"" + regcn + "\"");
                }
            }

            BOCLFLogUtil.e(logTag, "isUrlDomainIncludedInLocalCertList: domain \"" + domain + "\" is not included in local cert list");
        }
        else {
            BOCLFLogUtil.e(logTag, "isUrlDomainIncludedInLocalCertList: domain is invalid; url->"+url);
        }

        //不在cert list內
        return false;
    }

    /**
     * 過Url來先搵返個Domain、抓出該url domain 的 local certs
     *
     * @param url 需要搜尋的 Url
     * @return  Cert
     */
    private static HashMap<String, Certificate> getCertsFromLocalCertList(String url) {

        if (TrustedKeyStoreConfig.getCNFromLocalCerts() == null) {
            BOCLFLogUtil.w(logTag, "getCertFormLocalCertList: No certs in local (TrustedKeyStoreConfig.getCNFromLocalCerts() is null)");
            return null;
        }

        if (url == null) {
            BOCLFLogUtil.e(logTag, "getCertFormLocalCertList: url is null.so download all certs");
            return null;
        }

        String domain = BOCLFUtils.getDomainFromValidUrl(url);
        Set<String> localDomains = TrustedKeyStoreConfig.getCNFromLocalCerts();

        if (domain != null) {
            for (String cn : localDomains) {
                String regcn = BOCLFUtils.wildcardToRegex(cn);
                if (domain.matches(regcn)) {
                    BOCLFLogUtil.i(logTag, "getCertFormLocalCertList: domain \"" + domain + "\" matches wildcard \"" + regcn + "\"");
                    return TrustedKeyStoreConfig.getLocalCerts().get(cn);
                }
                else {
                    BOCLFLogUtil.d(logTag, "getCertFormLocalCertList: domain \"" + domain + "\" does not match wildcard \"" + regcn + "\"");
                }
            }

            BOCLFLogUtil.e(logTag, "getCertFormLocalCertList: domain \"" + domain + "\" is not included in local cert list");
        }
        else {
            BOCLFLogUtil.e(logTag, "getCertFormLocalCertList: domain is invalid; url->"+url);
        }

        //不在cert list內
        return null;
    }

    /**
     * run DownloadCertListTask
     */
    private static void runDownloadCertListTask(CertDownloadCallback callback) {
        cancelDownloadCertListTask();

        certListTask = new DownloadCertListTask(callback);
        certListTask.execute();
    }

    /**
     * Adds a task's downloaded certs to downloadedCerts, keeping the ones earlier tasks brought, so
     * getCertsMap() and getCertsForUrl find both.
     */
    private static void keepDownloadedCerts(Map<String, X509Certificate> result) {
        Map<String, X509Certificate> merged = new HashMap<String, X509Certificate>();
        if (downloadedCerts != null)
            merged.putAll(downloadedCerts);
        merged.putAll(result);
        downloadedCerts = merged;
    }

    /**
     * 更新KeyStore[Manager]
     *
     * @param certNameToCertMap
     * @return always false
     */
    private static final boolean updateKeystores(Map<String, X509Certificate> certNameToCertMap) {
        // With TrustAllCerts the trusted key store is left unchanged.
        CertPinType type = NortaTo.getInstance().getCertPinType();
        String certPinTypeStr = type != null ? type.getValue() : null;

        if (CertPinType.TrustAllCerts.getValue().equals(certPinTypeStr)) {
            BOCLFLogUtil.d(logTag, "you trust all certs.so you don't need to update keystore");
            return false;
        }

        if (certNameToCertMap != null && certNameToCertMap.size() > 0) {
            boolean updateStatus = TrustedKeyStoreConfig.insert(appContext, certNameToCertMap);
            if (updateStatus) {
                //更新OkHttpClient
                OkHttpUtils.getInstance().pinToKeyStore(TrustedKeyStoreConfig.getTrustedKeyStore());
            }
        }
        else {
            BOCLFLogUtil.e(logTag, "updateKeystores: certNameToCertMap cannot be null");
        }
        // This method always returns false, and callers in this class ignore the value.
        return false;
    }

    /**
     * 取消 DownloadCertListTask
     */
    public static void cancelDownloadCertListTask() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the callback gets
        // no result from this task.
        if (certListTask != null && certListTask.getStatus() != AsyncTask.Status.FINISHED)
            certListTask.cancel(true);
    }

    public static void cancelTask() {
        cancelAllDownloads();
    }

    /**
     * check is the domain in valid domain certificate list
     *
     * @param domain domain cn
     * @return is the domain valid
     *          - true means is the domain in valid domain certificate list
     *          - false means no
     */
    public static final boolean checkDomainValid(String domain) {
        if (validDomains == null) {
            BOCLFLogUtil.w(logTag, "checkDomainValid: validDomainSet cannot be null");
            return false;
        }

        if (domain == null) {
            BOCLFLogUtil.e(logTag, "checkDomainValid: domain is null");
            return false;
        }

        // validDomains holds the server list domains plus local cert CNs, each matched as a
        // wildcard.
        for (String cn : validDomains) {
            String regcn = BOCLFUtils.wildcardToRegex(cn);
            if (domain.matches(regcn)) {
                BOCLFLogUtil.i(logTag, "checkDomainValid: domain \"" + domain + "\" matches wildcard \"" + regcn + "\"");
                return true;
            }
            else {
                BOCLFLogUtil.d(logTag, "checkDomainValid: domain \"" + domain + "\" does not match wildcard \"" + regcn + "\"");
            }
        }
        BOCLFLogUtil.e(logTag, "checkDomainValid: domain \"" + domain + "\" is invalid");
        return false;
    }

    /**
     * 取得特定 Url else empty list;若 cert 下載成功則返回該 cert , logically -> call 完同url的runTask後再call
     *
     * @param url: url to download cert
     * @return Cert
     */

    private static List<Certificate> getCertsForUrl(String url) {
        List<Certificate> list = new ArrayList<Certificate>();

        // Only domains marked as downloaded in domainDownloadSucceeded are searched. The
        // certificate CN is matched against the domain as a wildcard.
        if(isUrlCertDownloaded(url)) {
            String domain = BOCLFUtils.getDomainFromValidUrl(url);

            if(downloadedCerts != null && downloadedCerts.keySet() != null) {
                for (String keystr : downloadedCerts.keySet()) {
                    String subject = downloadedCerts.get(keystr).getSubjectDN().getName();
                    // the CN may be the last part of the subject
                    String cn = BOCLFUtils.getCommonName(subject);

                    if (!TextUtils.isEmpty(domain) && domain.matches(BOCLFUtils.wildcardToRegex(cn))) {
                        list.add(downloadedCerts.get(keystr));
                    }
                }
            }
        }

        return list;
    }

    /**
     * download all certs from cert address
     */
    private static void runDownloadAllCertsTask(CertDownloadCallback callback) {
        // When the list arrives, DownloadCertListTask.onPostExecute calls this method again.
        if (!isCertListDownloaded()) {
            BOCLFLogUtil.e(logTag, "runDownloadAllCertsTask: certificatesList cannot be null; calling runDownloadCertListTask to get certificatesList");
            runDownloadCertListTask(callback);
            return;
        }

        cancelDownloadCertsForUrlTask();

        // A null url makes the task download every entry in the list.
        certsForUrlTask = new DownloadCertsForUrlTask(null, callback);
        certsForUrlTask.execute();
    }

    /**
     * 搜尋該url domain 係咪包含在 cert list JSON Data Item
     *
     * @param url
     *        需要搜尋的 Url
     * @return
     */
    private static final boolean isUrlDomainInServerCertList(String url) {
        return matchDomainInServerCertList(url, true);
    }

    /**
     * 搜尋該url domain 係咪已經成功下載
     *
     * @param url
     * @return
     */
    private static final boolean isUrlCertDownloaded(String url) {
        return matchDomainInServerCertList(url, false);
    }



    /**
     * 取得經過 download cert 取得的 Cert Map
     *
     * @return certMap(cert name,cert)
     */
    public static Map<String, X509Certificate> getCertsMap() {
        // This is null until a download succeeds.
        return downloadedCerts;
    }

    /**
     * 取得 download cert 失敗 的 domain 名稱
     *
     * @return an empty lis if no fail domain.
     */
    public static List<String> getDownloadFailCertsDomain() {
        // Each listed domain counts as failed from the time the list arrives until its cert
        // downloads.
        List<String> failDomains = new ArrayList<String>();
        if (domainDownloadSucceeded != null) {
            for (String domain : domainDownloadSucceeded.keySet())
                if (domainDownloadSucceeded.get(domain) == false)
                    failDomains.add(domain);
        }

        return failDomains;
    }

    public static void init(Context appContext) {
        // The application context is kept so that this static field does not hold an Activity.
        DownloadCertManager.appContext = appContext.getApplicationContext();
    }

    /**
     * is certificate addressList JSON Data has been downloaded
     *
     * @return is certificate addressList JSON Data has been downloaded
     *          True - downloaded
     *          False - is not downloaded
     */
    public static final boolean isCertListDownloaded() {
        // certPinning is set only when a list download succeeds and is never cleared here, so the
        // list is fetched once per process.
        return certPinning != null;
    }

    //endregion


    //region private
    private static void cancelDownloadCertsByUrlsTask() {
        if (certsByUrlsTask != null && certsByUrlsTask.getStatus() != AsyncTask.Status.FINISHED)
            certsByUrlsTask.cancel(true);
    }

    private static void cancelDownloadCertsForUrlTask() {
        if (certsForUrlTask != null && certsForUrlTask.getStatus() != AsyncTask.Status.FINISHED)
            certsForUrlTask.cancel(true);
    }

    private static void cancelAllDownloads() {
        cancelDownloadCertListTask();
        cancelDownloadCertsForUrlTask();
        cancelDownloadCertsByUrlsTask();

        // The next task constructor sets the callback again.
        callback = null;
    }
    //endregion

    /**
     * run task to deal with cert operation; if no certificatesList exists, then call DownloadCertListTask
     */
    public static void runTask(CertDownloadCallback callback) {
        BOCLFLogUtil.d(logTag, "redirect to no specific domain runTask...");
        // A null url means download all certs.
        runTask(null, callback);
    }

    /**
     * Each call resets pendingUrls and localCertificates, which are static and shared with running
     * tasks. The order is: add https where missing, serve URLs from local certs, make sure the
     * cert list is present, take certs already downloaded, then download the rest in one
     * DownloadCertsByUrlsTask.
     */
    public static void runTask(CertDownloadCallback callback, List<String> urls) {
        pendingUrls = new ArrayList<String>();
        localCertificates = new ArrayList<Certificate>();

        if(urls != null && urls.size() > 0) {
            for (String url : urls) {
                if(!BOCLFUtils.isUrlStartsWithHTTPS(url)) {
                    pendingUrls.add(BOCLFUtils.appendHTTPS(url));
                } else {
                    pendingUrls.add(url);
                }
            }
        }

        if (pendingUrls.size() == 0) {
            callback.onCertsReady(localCertificates);
            callback.onComplete();
            return;
        }

        if(pendingUrls != null && pendingUrls.size() > 0) {
            //check minority urls are from local certs
            Map<String, Certificate> tmpLocalCertsTxtFileMap = new HashMap<>();
            for (Iterator<String> iter = pendingUrls.iterator(); iter.hasNext();) {
                String url = iter.next();
                // URLs covered by a local cert are removed through the iterator, which allows
                // removal during the loop. Their certs are merged by key, so repeated domains add
                // one entry per key.
                if (isUrlDomainIncludedInLocalCertList(url)) {
                    tmpLocalCertsTxtFileMap.putAll(getCertsFromLocalCertList(url));
                    iter.remove();
                }
            }

            if (!tmpLocalCertsTxtFileMap.isEmpty()) {
                for (String key : tmpLocalCertsTxtFileMap.keySet()) {
                    localCertificates.add(tmpLocalCertsTxtFileMap.get(key));
                }
            }

            //all urls are from local certs
            if (pendingUrls.size() == 0) {
                BOCLFLogUtil.v(logTag, "=================================================");
                BOCLFLogUtil.v(logTag, "urls matches local cert domain; no need to call download cert list & certs");
                BOCLFLogUtil.v(logTag, "=================================================");
                // callback must not be null; every path of this method calls it directly.
                callback.onCertsReady(localCertificates);
                callback.onComplete();
                return;
            }
        }

        // Reset here and read later by DownloadCertsByUrlsTask.onPostExecute when it builds the
        // final list.
        downloadedCertificates = new ArrayList<Certificate>();

        //make sure the left over are downloaded from https://xxxx
        if(pendingUrls != null && pendingUrls.size() > 0) {
            //check cert list first
            if (!isCertListDownloaded()) {
                BOCLFLogUtil.v(logTag, "=================================================");
                BOCLFLogUtil.v(logTag, "downloading cert list...");
                BOCLFLogUtil.v(logTag, "=================================================");
                // runTaskPending defers this request. The list task runs, then a download of every
                // cert, and then DownloadCertsForUrlTask.onPostExecute calls runTask(callback,
                // pendingUrls) again with the URLs still left here.
                runTaskPending = true;
                cancelDownloadCertListTask();
                certListTask = new DownloadCertListTask(callback);
                certListTask.execute();
                return;
            }

            //check left overs are empty
            boolean allUrlsAreInServerDomain = true;
            // A single URL in neither the local nor the server list aborts the whole batch with
            // onCertNonExist. URLs whose certs are already downloaded are moved out of pendingUrls
            // here.
            for (Iterator<String> iter = pendingUrls.iterator(); iter.hasNext(); ) {
                String url = iter.next();
                if (!isUrlDomainInServerCertList(url)) {
                    BOCLFLogUtil.v(logTag, "=================================================");
                    BOCLFLogUtil.v(logTag, "url" + url + "is not included in both local & server cert list.so will call onCertNonExist method.");
                    BOCLFLogUtil.v(logTag, "=================================================");
                    allUrlsAreInServerDomain = false;
                    break;
                }

                if (isUrlCertDownloaded(url)) {
                    downloadedCertificates.addAll(getCertsForUrl(url));
                    iter.remove();
                }
            }

            if (!allUrlsAreInServerDomain) {
                callback.onCertNonExist();
                return;
            }

            //if no left urls to be downloaded , means all urls needed are are finished
            if (pendingUrls.size() == 0) {
                // The combined list has local certs first, then downloaded certs.
                List<Certificate> returnList = new ArrayList<Certificate>();
                if (localCertificates != null && localCertificates.size() > 0) {
                    returnList.addAll(localCertificates);
                }
                if (downloadedCertificates != null && downloadedCertificates.size() > 0) {
                    returnList.addAll(downloadedCertificates);
                }
                callback.onCertsReady(returnList);
                callback.onComplete();
                return;
            }

            //download certs
            if (pendingUrls != null && pendingUrls.size() > 0) {
                BOCLFLogUtil.v(logTag, "=================================================");
                BOCLFLogUtil.v(logTag, "downloading certs from cert list...");
                BOCLFLogUtil.v(logTag, "=================================================");
                cancelDownloadCertsByUrlsTask();

                // The task keeps a reference to pendingUrls itself and walks it again in
                // onPostExecute.
                certsByUrlsTask = new DownloadCertsByUrlsTask(pendingUrls, callback);
                certsByUrlsTask.execute();
            }
        }
    }

    /**
     * run task to deal with cert operation; if no certificatesList exists, then call DownloadCertListTask
     *
     * @param url the url to download cert; null means download all certs
     */
    public static void runTask(String url, CertDownloadCallback callback) {
        // A null url never matches a local cert, so it goes on to the list check and a download of
        // all certs. A local match ends with onComplete only; no onCertsReady is sent, unlike
        // the list overload.
        if (isUrlDomainIncludedInLocalCertList(url)) {
            BOCLFLogUtil.v(logTag, "=================================================");
            BOCLFLogUtil.v(logTag, "url matches local cert domain; no need to call download cert list & certs");
            BOCLFLogUtil.v(logTag, "=================================================");
            callback.onComplete();
            return;
        }

        runTaskPending = false;

        //check cert list first
        if (!isCertListDownloaded()) {
            BOCLFLogUtil.v(logTag, "=================================================");
            BOCLFLogUtil.v(logTag, "downloading cert list...");
            BOCLFLogUtil.v(logTag, "=================================================");
            cancelDownloadCertListTask();

            certListTask = new DownloadCertListTask(callback);
            certListTask.execute();
            return;
        }

        //url domain is NOT in cert list -> onward execution shall be aborted
        if(url != null && !isUrlDomainInServerCertList(url)) {
            //the execution shall be aborted
            BOCLFLogUtil.i(logTag, "url [" + url + "] domain is not valid -> showing Data Not Received dialog; ");
            callback.onCertNonExist();
            return;
        }

        // A null url always reads as not downloaded here, so it reaches the download-all task.
        if (isUrlCertDownloaded(url)) {
            BOCLFLogUtil.v(logTag, "=================================================");
            BOCLFLogUtil.v(logTag, "Cert list and certs have already been downloaded");
            BOCLFLogUtil.v(logTag, "=================================================");
            callback.onComplete();
            return;
        }


        //let us download cert(s)..
        //url canbe empty -> download all certs
        if (!isUrlCertDownloaded(url)) {
            BOCLFLogUtil.v(logTag, "=================================================");
            BOCLFLogUtil.v(logTag, url==null?"downloading ALL certs from cert list...":"downloading cert matching url:["+url+"] from cert list...");
            BOCLFLogUtil.v(logTag, "=================================================");

            cancelDownloadCertsForUrlTask();

            // A url whose domain matches no list entry leaves certPathsToDownload null, so this
            // task then downloads every cert in the list, as a null url does.
            certsForUrlTask = new DownloadCertsForUrlTask(url, callback);
            certsForUrlTask.execute();
        }
    }

    //region interface
    public interface CertDownloadCallback {
        //task is finished and no error
        public void onComplete();

        //cert list is finished download, and there is error (cert list is empty)
        public void onError(Exception in);

        //certificates collected for the requested urls
        public void onCertsReady(List<Certificate> certificateList);

        //cert list or certs failed to download
        public void onFailure(Exception in);

        //cert list is NOT trusted
        public void onCertsUntrusted();

        //current url not found in cert list
        public void onCertNonExist();
    }
    //endregion

    //region Asynctask
    //to download certificatesList JSON
    static class DownloadCertListTask extends AsyncTask<Void, Void, CertificatePinning> {
        /**
         * These flags are written in doInBackground and read in onPostExecute. AsyncTask makes
         * writes from the background step visible to onPostExecute.
         */
        private boolean certTrusted = true;
        private boolean listError = false;

        public DownloadCertListTask(CertDownloadCallback callback) {
            // The constructor overwrites the shared static callback, so every later report goes to
            // the callback of the newest task.
            DownloadCertManager.callback = callback;
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected CertificatePinning doInBackground(Void... params) {
            try {
                // SSL peer or handshake failures are reported as onCertsUntrusted. Any other
                // exception is reported as onFailure.
                return AppRequest.getCertificatesListJson(appContext);
            } catch (SSLPeerUnverifiedException | SSLHandshakeException e1) {
                certTrusted = false;
            } catch (Exception e) {
                BOCLFLogUtil.e(logTag, "get cert list failed!");
                listError = true;
            }

            return null;
        }

        /**
         * <p>Runs on the UI thread before {@link #doInBackground}.</p>
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(CertificatePinning result) {
            super.onPostExecute(result);

            // A trust failure is checked before the result.
            if(!certTrusted) {
                callback.onCertsUntrusted();
                return;
            }

            if (result != null && !listError) {
                certPinning = result;

                // The map is created once and then reused. Each list download sets every listed
                // domain back to false.
                if (domainDownloadSucceeded == null)
                    domainDownloadSucceeded = new HashMap<String, Boolean>();

                if (certPinning.getResult() != null) {
                    validDomains = new HashSet<String>();
                    for (CertificatePinningPath info : certPinning.getResult()) {
                        if (info != null && info.getDomain() != null) {
                            validDomains.add(info.getDomain());
                            domainDownloadSucceeded.put(info.getDomain(), new Boolean(false));
                            BOCLFLogUtil.i(logTag, "DownloadCertListTask DownloadCertListTask: validDomainSet & domainToIsDownloadSucceededHM added->" + info.getDomain());
                        }
                    }

                    // Local cert CNs go into validDomains only, not into domainDownloadSucceeded,
                    // so they never show up as failed downloads.
                    if (TrustedKeyStoreConfig.getCNFromLocalCerts() != null) {
                        for (String s : TrustedKeyStoreConfig.getCNFromLocalCerts()) {
                            if (s != null) {
                                validDomains.add(s);
                                BOCLFLogUtil.i(logTag, "DownloadCertListTask DownloadCertListTask: validDomainSet added local cert cn->" + s);
                            }
                        }
                    }

                    // On success this chains straight into downloading every cert in the list. The
                    // caller's final callback comes from that task.
                    runDownloadAllCertsTask(callback);
                }
                else {
                    BOCLFLogUtil.w(logTag, "cert list is empty");
                    // certPinning stays set, so isCertListDownloaded() returns true while
                    // checkDomainValid rejects every domain.
                    validDomains = new HashSet<String>();
                    callback.onError(new Exception("cert list is empty"));
                }

            }
            else {
                BOCLFLogUtil.e(logTag, "cannot download cert list; fail to download cert / cert list is null");
                callback.onFailure(new Exception("failed in downloading cert list"));
            }
        }
    }

    // to download the cert(s) for a url, or all certs
    static class DownloadCertsForUrlTask extends AsyncTask<Void, Void, Map<String, X509Certificate>> {
        private boolean certTrusted = true;

        private List<CertificatePinningPath> certPathsToDownload;

        /**
         * If the lookup throws before anything matches, certPathsToDownload stays null and
         * doInBackground downloads every entry.
         */
        public DownloadCertsForUrlTask(String url, CertDownloadCallback callback) {
            DownloadCertManager.callback = callback;
            certPathsToDownload = null;

            try {
                //certPathsToDownload = null means download all
                if (url != null && certPinning != null && certPinning.getResult() != null) {
                    String domain = BOCLFUtils.getDomainFromValidUrl(url);

                    if (domain != null && certPinning.getResult().size() > 0) {
                        // Every entry whose wildcard matches the domain is collected, so one url
                        // can lead to several certs.
                        for (Iterator<CertificatePinningPath> iter = certPinning.getResult().iterator(); iter.hasNext(); ) {
                            CertificatePinningPath info = iter.next();
                            String cn = info.getDomain();
                            String regcn = BOCLFUtils.wildcardToRegex(cn);
                            if (domain.matches(regcn)) {
                                BOCLFLogUtil.i(logTag, "DownloadCertsTask: domain \"" + domain + "\" matches wildcard \"" + regcn + "\"; add to download map");

                                if (certPathsToDownload == null)
                                    certPathsToDownload = new ArrayList<CertificatePinningPath>();

                                certPathsToDownload.add(info);
                            }
                            else {
                                BOCLFLogUtil.d(logTag, "DownloadCertsTask: domain \"" + domain + "\" does not match wildcard \"" + regcn + "\"");
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                BOCLFLogUtil.e(logTag, "cannot get cert address to download; download all instead");
            }
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Map<String, X509Certificate> doInBackground(Void... params) {
            Map<String, X509Certificate> resultMap = new HashMap<String, X509Certificate>();

            // This branch is all-or-nothing. The first cert that fails to download or has no
            // usable name drops the whole result to null, and no domain is marked as downloaded.
            if (certPathsToDownload != null) {
                Set<String> downloadSuccessDomain = new HashSet<String>();
                X509Certificate cert = null;
                String certName = null;

                for (CertificatePinningPath certAddress : certPathsToDownload) {
                    boolean downloadStatus = true;
                    
                    try {
                        cert  = AppRequest.getCertificateByPath(appContext, certAddress.getPath());
                        if(cert == null)
                            downloadStatus = false;
                    } catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
                        certTrusted = false;
                        downloadStatus = false;
                    } catch (Exception e) {
                        BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #1 got exception->"+e.getMessage());
                        downloadStatus = false;
                    }

                    try {
                        // The cert name is the file name without its extension. For
                        // "/certs/abc.cer", lastIndexOf("/") is 6 and lastIndexOf(".") is 10,
                        // giving substring(7, 10) = "abc". For "/a.b/c" the end index 2 comes
                        // before the start index 5, substring throws, and the download counts as
                        // failed.
                        certName = certAddress.getPath().substring(certAddress.getPath().lastIndexOf("/") + 1, certAddress.getPath().lastIndexOf("."));

                        // For a path like "/certs/.cer", start and end are both 7, so the name is
                        // empty.
                        if ("".equals(certName))
                            downloadStatus = false;

                    } catch (Exception e) {
                        BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #1 cannot grab cert name from cert path");
                        downloadStatus = false;
                    }

                    if(downloadStatus) {
                        // Results are keyed by file name, so two entries with the same file name
                        // keep only the last cert.
                        resultMap.put(certName, cert);
                        downloadSuccessDomain.add(certAddress.getDomain());
                        BOCLFLogUtil.i(logTag, "DownloadCertsTask doInBackground: #1 resultMap added->" + certName);
                    } else {
                        BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #1 download single cert Fail for certName->" + certName);

                        resultMap = null;
                        downloadSuccessDomain = null;
                        break;
                    }
                }

                if (downloadSuccessDomain != null) {
                    for (String domain : downloadSuccessDomain) {
                        domainDownloadSucceeded.put(domain, new Boolean(true));
                        BOCLFLogUtil.i(logTag, "DownloadCertsTask doInBackground: #1 updated map with domain->" + domain);
                    }
                }

                return resultMap;
            }
            else if (certPinning != null && certPinning.getResult() != null && certPinning.getResult().size() > 0) {
                Map<String, String> certDomainToCertNameMap = new HashMap<String, String>();
                Map<String, Boolean> certDomainToCertDownloadedMap = new HashMap<String, Boolean>();
                if (domainDownloadSucceeded != null)
                    certDomainToCertDownloadedMap.putAll(certDomainToCertDownloadedMap);

                for (CertificatePinningPath cert : certPinning.getResult()) {
                    boolean downloadStatus = false;

                    try {
                        if (cert != null && cert.getDomain() != null && cert.getPath() != null) {
                            String certName = null;
                            try {
                                certName = cert.getPath().substring(cert.getPath().lastIndexOf("/") + 1, cert.getPath().lastIndexOf("."));
                            } catch (Exception e) {
                                //if origin cert address cannot make up a certName -> just let it be null , nextline will handle
                                BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #2 cannot grab cert name from cert path");
                            }

                            BOCLFLogUtil.d(logTag, "DownloadCertsTask doInBackground: set certName into certNameToCertMap->" + certName);

                            X509Certificate x509Certificate = AppRequest.getCertificateByPath(appContext, cert.getPath());
                            // A cert counts only when it has both a name and a downloaded
                            // certificate.
                            downloadStatus = (certName != null) && (x509Certificate != null);

                            if (downloadStatus) {
                                resultMap.put(certName, x509Certificate);
                                certDomainToCertNameMap.put(cert.getDomain(), certName);

                                BOCLFLogUtil.i(logTag, "DownloadCertsTask doInBackground: #2 resultMap added->" + certName);

                                // Only domains already in the list are updated; no new keys are
                                // added here.
                                if (domainDownloadSucceeded.containsKey(cert.getDomain())) {
                                    domainDownloadSucceeded.put(cert.getDomain(), true);
                                    BOCLFLogUtil.i(logTag, "DownloadCertsTask doInBackground: #2 updated map with domain->" + cert.getDomain());
                                }
                            } else {
                                BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #2 download cert fail for domain->" + cert.getDomain());

                                if (domainDownloadSucceeded.containsKey(cert.getDomain())) {
                                    domainDownloadSucceeded.put(cert.getDomain(), false);
                                    BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #2 set DownloadSucceededMap to false for domain->" + cert.getDomain());
                                }

                                // When a domain has several entries and a later one fails, the
                                // cert already stored for that domain is dropped as well. For
                                // entries a.cer (ok) then b.cer (failed) for one domain, "a" is
                                // removed and the domain is set to false. Only the last stored
                                // name per domain is tracked.
                                if (certDomainToCertNameMap.containsKey(cert.getDomain()) && resultMap.containsKey(certDomainToCertNameMap.get(cert.getDomain()))) {
                                    BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #2 remove domain->" + certDomainToCertNameMap.get(cert.getDomain()) + " in resultMap");

                                    resultMap.remove(certDomainToCertNameMap.get(cert.getDomain()));
                                    certDomainToCertNameMap.remove(cert.getDomain());
                                }
                            }

                        } else {
                            BOCLFLogUtil.w(logTag, "DownloadCertsTask doInBackground: #2 certAddress is not completed");
                        }
                    } catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
                        certTrusted = false;
                    } catch (Exception e) {
                        BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #2 got exception->"+e.getMessage());
                    }
                }

                // When no cert in the list could be downloaded, the result is null, which is
                // reported as onFailure.
                return resultMap.isEmpty() ? null : resultMap;


            }
            else if (certPinning != null && certPinning.getResult() != null && certPinning.getResult().size() == 0) {
                // An empty list gives an empty map, which onPostExecute treats as success.
                BOCLFLogUtil.w(logTag, "DownloadCertsTask doInBackground: No certs needed to be downloaded (certificatesList.getResult.size == 0)");
                return new HashMap<String, X509Certificate>();
            }
            else {
                BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: certificatesList / certificatesList.getResult is empty");
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Map<String, X509Certificate> result) {
            super.onPostExecute(result);

            // A trust failure takes precedence over any result, including certs that did download
            // before it.
            if(!certTrusted) {
                callback.onCertsUntrusted();
                return;
            }

            if (result != null) {
                keepDownloadedCerts(result);
                updateKeystores(result);

                // A pending list-overload request takes over here. This method calls
                // runTask(callback, pendingUrls) instead of onComplete, so onComplete is
                // not called here for that request.
                if(!runTaskPending) {
                    callback.onComplete();
                } else {
                    runTaskPending = false;
                    runTask(callback, pendingUrls);
                    return;
                }

            } else {
                BOCLFLogUtil.d(logTag, "DownloadCertsTask onPostExecute: resultMap returned is empty;");
                callback.onFailure(new Exception("failed in downloading certs"));
            }
        }
    }


    // to download the certs for a list of urls
    static class DownloadCertsByUrlsTask extends AsyncTask<Void, Void, Map<String, X509Certificate>> {
        private boolean certTrusted = true;

        private List<CertificatePinningPath> certPathsToDownload;

        /**
         * Matching entries from all urls go into one list, so an entry matched by two urls is
         * downloaded twice under the same key. If nothing matches, doInBackground returns null and
         * the caller gets onFailure; this task never falls back to downloading everything.
         */
        public DownloadCertsByUrlsTask(List<String> urls, CertDownloadCallback callback) {
            DownloadCertManager.callback = callback;

            certPathsToDownload = null;
            try {
                if (urls != null && certPinning != null && certPinning.getResult() != null) {
                    for (String url : urls) {
                        String domain = BOCLFUtils.getDomainFromValidUrl(url);

                        if (domain != null && certPinning.getResult().size() > 0) {
                            for (Iterator<CertificatePinningPath> iter = certPinning.getResult().iterator(); iter.hasNext(); ) {
                                CertificatePinningPath info = iter.next();
                                String cn = info.getDomain();
                                String regcn = BOCLFUtils.wildcardToRegex(cn);
                                if (domain.matches(regcn)) {
                                    BOCLFLogUtil.i(logTag, "DownloadCertsTask: domain \"" + domain + "\" matches wildcard \"" + regcn + "\"; add to download map");

                                    if (certPathsToDownload == null)
                                        certPathsToDownload = new ArrayList<CertificatePinningPath>();

                                    certPathsToDownload.add(info);
                                } else {
                                    BOCLFLogUtil.d(logTag, "DownloadCertsTask: domain \"" + domain + "\" does not match wildcard \"" + regcn + "\"");
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                BOCLFLogUtil.e(logTag, "cannot get cert address to download; download all instead");
            }
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Map<String, X509Certificate> doInBackground(Void... params) {
            Map<String, X509Certificate> resultMap = new HashMap<String, X509Certificate>();

            if (certPathsToDownload != null) {
                Set<String> downloadSuccessDomain = new HashSet<String>();
                X509Certificate cert = null;
                String certName = null;

                for (CertificatePinningPath certAddress : certPathsToDownload) {
                    boolean downloadStatus = true;

                    try {
                        cert  = AppRequest.getCertificateByPath(appContext, certAddress.getPath());
                        if(cert == null)
                            downloadStatus = false;
                    } catch (SSLPeerUnverifiedException | SSLHandshakeException e) {
                        certTrusted = false;
                        downloadStatus = false;
                    } catch (Exception e) {
                        BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #1 got exception->"+e.getMessage());
                        downloadStatus = false;
                    }

                    try {
                        certName = certAddress.getPath().substring(certAddress.getPath().lastIndexOf("/") + 1, certAddress.getPath().lastIndexOf("."));

                        if ("".equals(certName))
                            downloadStatus = false;

                    } catch (Exception e) {
                        BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #1 cannot grab cert name from cert path");
                        downloadStatus = false;
                    }

                    if(downloadStatus) {
                        resultMap.put(certName, cert);
                        downloadSuccessDomain.add(certAddress.getDomain());
                        BOCLFLogUtil.i(logTag, "DownloadCertsTask doInBackground: #1 resultMap added->" + certName);
                    } else {
                        BOCLFLogUtil.e(logTag, "DownloadCertsTask doInBackground: #1 download single cert Fail for certName->" + certName);

                        resultMap = null;
                        downloadSuccessDomain = null;
                        break;
                    }
                }

                if (downloadSuccessDomain != null) {
                    for (String domain : downloadSuccessDomain) {
                        domainDownloadSucceeded.put(domain, new Boolean(true));
                        BOCLFLogUtil.i(logTag, "DownloadCertsTask doInBackground: #1 updated map with domain->" + domain);
                    }
                }

                return resultMap;
            }

            // With no matching entries the result is null, which is reported as onFailure.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Map<String, X509Certificate> result) {
            super.onPostExecute(result);

            if(!certTrusted) {
                callback.onCertsUntrusted();
                return;
            }

            if (result != null) {
                keepDownloadedCerts(result);
                updateKeystores(result);

                // This local list hides the static field of the same name. The field is reached
                // below through the class name.
                List<Certificate> downloadedCerts = new ArrayList<Certificate>();

                //collect all downloaded certs if available
                for (String url : pendingUrls) {
                    downloadedCerts.addAll(getCertsForUrl(url));
                }

                // The order is local certs, then certs already downloaded before this task, then
                // this batch.
                List<Certificate> returnCerts = new ArrayList<Certificate>();
                if(localCertificates != null && !localCertificates.isEmpty()) {
                    returnCerts.addAll(localCertificates);
                }

                if(DownloadCertManager.downloadedCertificates != null && !DownloadCertManager.downloadedCertificates.isEmpty()) {
                    returnCerts.addAll(DownloadCertManager.downloadedCertificates);
                }

                if(!downloadedCerts.isEmpty()) {
                    returnCerts.addAll(downloadedCerts);
                }


                callback.onCertsReady(returnCerts);
                callback.onComplete();
            } else {
                BOCLFLogUtil.d(logTag, "DownloadCertsTask onPostExecute: resultMap returned is empty;");
                callback.onFailure(new Exception("failed in downloading certs"));
            }
        }
    }
    //endregion
}
