/*
 * Holds the app's shared configuration as public static fields. Most are final strings and numbers
 * that other classes read as URL paths, query-parameter names, storage-file names, action and
 * function codes, request codes and timeouts. The non-final fields act as process-wide mutable
 * state that any class can read and reassign. Class initialization runs the field initializers in
 * declaration order, including the domainUrl lookup through BOCLFUtils, and then the static block
 * at the end, which sets isTestModeEnabled and isTestFlag. Final String and primitive fields with
 * literal values are compile-time constants that Java copies into the classes using them, so
 * changing one needs those classes recompiled. Non-final fields are read at run time.
 */
package com.brilalix.com.constants;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nortato.utils.BOCLFUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide constants and configuration values.
 * <p>
 * This class centralizes application constants including:
 * - Environment names
 * - URL paths and domains
 * - Request codes and permissions
 * - File storage keys
 * - Core business constants
 */
public class AppConstants {

    // ==================== Environment Configuration ====================

    public static boolean isNonProdEnv = !"prod".equals("prod");
    /**
     * Non-final, so other code may replace it at run time. It has no leading slash, so it reads as
     * a two-level path relative to whatever base directory it is joined to.
     */
    public static String pictureFolderName = "EXAMPLEBANK/Picture";

    // ==================== Domain Configuration ====================

    public static String domainUrl = TextUtils.isEmpty(BOCLFUtils.getDomainFromValidUrl("https://m.examplebank.example")) ? ""
            : BOCLFUtils.getDomainFromValidUrl("https://m.examplebank.example");
    /**
     * domainUrl above is computed once, during class initialization. It calls
     * BOCLFUtils.getDomainFromValidUrl on the fixed URL and falls back to "" when the result is
     * null or empty, since TextUtils.isEmpty checks both. If that call throws, initialization
     * fails with ExceptionInInitializerError, and every later use of AppConstants throws
     * NoClassDefFoundError. domainCache, domainOverride and urlCache start empty and are
     * non-final, so their values come from whatever other code writes at run time.
     */
    public static String domainCache = "";
    /**
     * Shared by every reader in the process with no synchronization here, so a write on one thread
     * is not guaranteed to be seen promptly by another.
     */
    public static String domainOverride = "";

    // ==================== URL Configuration ====================

    public static String urlCache = "";
    /**
     * In milliseconds, so 10000 is 10 seconds. Unlike the final timeout constants further down,
     * this one is non-final and can be changed at run time.
     */
    public static long timeoutMillis = 10000;
    /** Local error pages */
    public static final String errorNoReceivedAsset = "file:///android_asset/html/error_noreceived";
    public static final String errorNoReceivedEnPage = "file:///android_asset/html/error_noreceived_en.html";
    public static final String errorNoReceivedZhsPage = "file:///android_asset/html/error_noreceived_zhs.html";
    public static final String errorNoReceivedZhtPage = "file:///android_asset/html/error_noreceived_zht.html";

    // ==================== URL Path Constants ====================

    public static final String mainIndexPath = "/main17/index.jsp";
    public static final String updateStatusAndLangPath = "/main17/api/updStatusAndLang.do";
    public static final String queuingBranchesPath = "/main17/api/queuing/branches.do";
    public static final String favPromoQuantityPath = "/main17/getFavPromoQuantity.do";
    public static final String myTicketPath = "/main17/counterService/getMyTicket.do";
    public static final String fullScreenPromotionPath = "/main17/api/getFullScreenPromotion.do";
    public static final String displayIntervalPath = "/examplebank_main/CQ/json/DisplayInterval.json";
    /**
     * This path is non-final, unlike its neighbours, so other code may point the menu lookup
     * elsewhere at run time.
     */
    public static String menuUrlPath = "/examplebank_main/MenuUrl.json";
    public static final String pushPagePath = "/main17Push.html";
    /**
     * This path already carries a query string, which is why extra parameters such as
     * actionKeyParam begin with '&' and not '?'. abkPortalPath + actionKeyParam + "x" gives
     * /abk.portal.doabk?isMbaApp=Y&deviceView=M&actionKey=x. It also begins with BANKING_DOMAIN,
     * so any URL built from it contains that marker.
     */
    public static final String abkPortalPath = "/abk.portal.doabk?isMbaApp=Y&deviceView=M";
    /**
     * The three image paths differ only in the language suffix: en, tc or sc.
     */
    public static final String saveDetailsEnImage = "/savedetails_en.jpg";
    public static final String saveDetailsTcImage = "/savedetails_tc.jpg";
    public static final String saveDetailsScImage = "/savedetails_sc.jpg";
    public static final String registerDeviceTokenPath = "/main17/api/registerDeviceToken.do";
    public static final String getAppConfigPath = "/main17/api/getAppConfig.do";
    public static final String eqrTra01Path = "/examplebank_main/CQ/json/EQRTRA01.json";
    public static final String saveDeviceTokenMainPath = "/content/examplebankmob/save_device_token.php";
    public static final String saveDeviceTokenPartnerPath = "/content/partnerbankmob/save_device_token.php";
    /**
     * This path ends with "bankId=", so a bank id must be appended. For example, appending BANK_ID
     * gives /main17/instantTicket/getBranchesTicketInfo.do?bankId=012.
     */
    public static final String branchesTicketInfoPath = "/main17/instantTicket/getBranchesTicketInfo.do?bankId=";
    public static final String getToken1Path = "/main17/api/getToken1.do";
    /**
     * The leading '&' means it only works after a URL that already has a '?' query.
     * fpsRegisterActionParam further down is exactly this string followed by "abkFPSRegister".
     */
    public static final String actionKeyParam = "&actionKey=";
    public static final String aosRetryPath = "/aos', {retryType:'N'}";
    public static final String appTokenPath = "/main17/api/app/appToken";

    public static final String echequeReceivePath = "'echeque/receive";
    public static final String echequeBillpaymentPath = "'echeque/billpayment";
    /**
     * Six '0' characters held as text, so String.equals matches only that exact string. "0" or
     * "00000" would not match.
     */
    public static final String zeroCodeSix = "000000";

    // ==================== Feature Flags ====================

    public static final boolean isEnabledByDefault = true;
    /**
     * Non-final, and it starts equal to the final isEnabledByDefault. Reassigning it leaves
     * isEnabledByDefault unchanged.
     */
    public static boolean isEnabledFlag = true;
    public static boolean isTestModeEnabled;
    public static boolean isTestFlag;

    // App state flags shared by the screens and bridges.
    public static boolean isActiveFlag = false;
    /**
     * Each of these flags, like isActiveFlag above, starts false, except isVisibleFlag, which
     * starts true. Each is a single static value for the whole process, so a write by one screen
     * changes what every other reader sees.
     */
    public static boolean isDefaultFlag = false;
    public static boolean isFirstLaunchFlag = false;
    public static boolean isHiddenFlag = false;
    public static boolean isLoadedFlag = false;
    public static boolean isPendingFlag = false;
    public static boolean isReadyFlag = false;
    public static boolean isRunningFlag = false;
    public static boolean isVisibleFlag = true;
    /** Web pages are served from the downloaded web cache when it has them. */
    public static boolean webCacheEnabled = true;
    /**
     * Upper-case like a constant but not final, so its value can change after class
     * initialization.
     */
    public static boolean LOCAL_RESOURCE_ENABLED = true;
    public static final String BANK_ID = "012";
    /** Every mobile-banking (MBK) page URL contains this. */
    public static final String BANKING_DOMAIN = "/abk.portal.doabk";
    /** Every MBA page URL contains this. */
    public static final String MBA_DOMAIN = "/main17/";
    /**
     * This "1" is the same text as oneCode, codeOne, defaultFlagValue, enabledValue and
     * pushNotifOn. They compare equal by equals, but editing one of them does not change the
     * others.
     */
    public static final String oneString = "1";
    public static final int intZero = 0;
    public static final int intOne = 1;
    public static final int intMinusOne = -1;


    // ==================== Environment Constants ====================

    public static final String envParam = "env";
    /**
     * isNonProdEnv above compares the literal "prod" with "prod", so it evaluates to false at
     * class load. It stays false until other code reassigns it. These environment names are lower
     * case, and String.equals is case-sensitive.
     */
    public static final String devEnv = "dev";
    public static final String sitEnv = "sit";
    public static final String uatEnv = "uat";
    public static final String prodEnv = "prod";

    /**
     * Same text as BANK_ID, "012". The two are separate fields, so changing one leaves the other
     * as written.
     */
    public static final String code012 = "012";
    public static final String code039 = "039";
    public static final String appPropertiesName = "AppProperties";
    public static final String langParam = "lang";
    public static final String bankIdParam = "bankId";
    public static final String bundleIdParam = "bundleId";
    public static final String deviceIdParam = "deviceId";
    public static final String isPreviewParam = "isPreview";
    public static final String userIdParam = "userId";
    public static final String checkQueueParam = "checkQueue";
    public static final String tktRefNoParam = "tktRefNo";

    // ==================== File System Constants ====================

    /** File marker to prevent media scanner from scanning directories */
    public static final String noMediaMarker = ".nomedia";

    // ==================== Channel Sources ====================

    /** WeChat channel identifier */
    public static final String weixinChannel = "weixin";
    /** Facebook channel identifier */
    public static final String facebookChannel = "facebook";
    /** Messenger channel identifier */
    public static final String messengerChannel = "messenger";
    /** WhatsApp channel identifier */
    public static final String whatsappChannel = "whatsapp";
    /** LINE channel identifier */
    public static final String lineChannel = "line";
    /** Email channel identifier */
    public static final String emailChannel = "email";
    /** Local channel identifier */
    public static final String localChannel = "local";
    /** Other channel identifier */
    public static final String otherChannel = "other";

    // ==================== Size Constants ====================

    public static final int maxBufferSize = 32 * 1024;
    /**
     * 1000 * 1024 is 1,024,000, which is 24,576 below 1024 * 1024. maxBufferSize above is 32 *
     * 1024, or 32,768. Both int products are far below Integer.MAX_VALUE, so no overflow occurs.
     */
    public static final int maxFileSize = 1000 * 1024;
    public static final int modeTwo = 2;
    public static final int modeSix = 6;
    public static final int modeFour = 4;
    /**
     * 0x1200 is 4608, 0x1201 is 4609 and 0x1202 is 4610. These three are consecutive and distinct
     * from every request code in this class and from notificationRequestCode, which is 0x1300, or
     * 4864.
     */
    public static final int resultCode4608 = 0x1200;
    public static final int resultCode4609 = 0x1201;
    public static final int resultCode4610 = 0x1202;
    public static final String appConfigNameKey = "app_config.name";

    // ==================== URL Scheme Constants ====================

    /**
     * Represents the HTTPS protocol prefix "https://"
     */
    public static final String httpsPrefix = "https://";

    /**
     * Represents the HTTP protocol prefix "http://"
     */
    public static final String httpPrefix = "http://";

    /**
     * JavaScript protocol prefix "javascript:"
     */
    public static final String javascriptPrefix = "javascript:";
    /**
     * 0x110 through 0x114 are 272 through 276, and 0x116 is 278; no field here holds 277. The
     * decimal requestCode279, 280, 281 and 288 further down follow on, so all request codes in
     * this class are distinct. A new one should avoid these values.
     */
    public static final int requestCode272 = 0x110;
    public static final int requestCode273 = 0x111;
    public static final int requestCode274 = 0x112;
    public static final int requestCode275 = 0x113;
    public static final int requestCode276 = 0x114;
    public static final int requestCode278 = 0x116;
    public static final String hklfConfigFileName = "HKLFConfig.json";
    public static final String langCodeCn = "CN";
    public static final String langCodeTw = "TW";
    public static final String langCodeEn = "EN";
    public static final String appNameParam = "appname";
    public static final String uuidParam = "uuid";
    public static final String platformParam = "platform";
    /**
     * Same text as aosPlatformName. aosLabel is "AOS" in upper case, and equals treats the two as
     * different unless equalsIgnoreCase is used.
     */
    public static final String aosValue = "aos";
    public static final String osVersionParam = "os_version";
    public static final String languageParam = "language";
    public static final String bundleIdLowerParam = "bundleid";
    public static final String deviceModelParam = "deviceModel";
    public static final String aosLabel = "AOS";
    public static final String deviceVerNumParam = "deviceVerNum";
    public static final String appVerNumParam = "appVerNum";
    public static final String deviceParam = "device";
    public static final String aosPlatformName = "aos";
    public static final String statusParam = "status";
    public static final String langIdParam = "langId";
    public static final String projectNameParam = "projectName";
    public static final String appVersionParam = "appVersion";
    public static final String checkDeviceModelParam = "checkDeviceModel";
    /**
     * These action names are exact, case-sensitive strings. Wherever one is sent or matched, any
     * change to its spelling or case changes the text that has to agree on both sides.
     */
    public static final String registrationRequestAction = "registrationRequest";
    public static final String returnChallengeAction = "returnChallenge";
    public static final String postRegistrationAction = "postRegistration";
    public static final String getFioIdAction = "getFioId";
    public static final String goToAuthPageAction = "goToAuthenticationPage";
    public static final String goToAuthV2Action = "goToAuthenticationV2";
    public static final String postDeregistrationAction = "postDeregistration";
    public static final String isFingerprintChangedAction = "isFingerPrintChanged";
    public static final String postAuthV2Action = "postAuthenticationV2";
    public static final String requestInitCinAction = "requestInitRegistrationCIN";
    public static final String requestInitProcessAction = "requestInitRegistrationProcess";
    public static final String requestOtpResultAction = "requestOTPResult";
    public static final String requestFinishRegistrationAction = "requestFinishRegistration";
    public static final String requestDeRegSoftTokenAction = "requestDeRegistrationSoftToken";
    public static final String updateViewDateAction = "updateViewDate";
    public static final String checkSoftTokenInfoAction = "checkSoftTokenInfo";
    public static final String requestSetFingerprintFlagAction = "requestSetFingerprintFlag";
    public static final String checkIsRegisteredAction = "checkIsRegistered";
    public static final String checkDeviceModelAction = "checkDeviceModel";
    public static final String checkIsSupportFaceIdAction = "checkIsSupportFaceID";
    public static final String checkIsSupportFingerprintAction = "checkIsSupportFingerprint";
    /**
     * 0x1300 is 4864, which sits outside both the request-code range 272–288 and the result codes
     * 4608–4610.
     */
    public static final int notificationRequestCode = 0x1300;
    public static final String notificationIdKey = "NOTIFICATION_ID";
    public static final String isMobileAppParam = "isMobileApp";
    public static final String deviceViewParam = "deviceView";
    public static final String terminalTypeT = "T";
    public static final String terminalTypeM = "M";
    public static final String aosVersionParam = "aosVersion";
    public static final String deviceTokenParam = "deviceToken";
    public static final String oldDeviceTokenParam = "oldDeviceToken";
    public static final String fcmTokenParam = "fcmToken";
    public static final String oldFcmTokenParam = "oldFcmToken";
    public static final String appIndexParam = "appIndex";
    public static final String appIdParam = "appId";
    /**
     * Same text as platformParam. platFormKey further down differs in the case of one letter, so
     * equals treats them as different keys.
     */
    public static final String platformKey = "platform";
    public static final String pushNotificationStatusKey = "pushNotificationStatus";
    public static final String tokenKey = "token";
    public static final String devicetokenChangeAction = "devicetoken_change";
    public static final String fcmDevicetokenChangeAction = "fcm_devicetoken_change";
    public static final String tokenRegisterAction = "token_register";
    public static final String platFormKey = "platForm";
    public static final String fontScaleKey = "fontScale";
    public static final String gcmChannel = "GCM";
    public static final String oldDeviceTokenKey = "oldDeviceToken";
    public static final String newDeviceTokenParam = "newDeviceToken";
    /**
     * Same text as codeTwo, "2". Both are strings, so they compare by equals and not numerically.
     */
    public static final String terminalTypeTwo = "2";
    public static final String deviceTypeParam = "deviceType";
    public static final String fixedCode001 = "001";
    /**
     * This is a file name with an extension. branchDbName, "BranchDB", is a separate identifier,
     * and the two are not interchangeable.
     */
    public static final String branchDbFile = "boc_branch.db";

    // ==================== Numeric Values ====================

    public static final String numericCodeValue = "YOUR_SENDER_ID";

    // ==================== Timeout Values ====================

    /** 5 seconds */
    public static final long timeout5Seconds = 5000;
    /** 15 seconds */
    public static final long timeout15Seconds = 15000;
    /** 15 seconds */
    public static final long timeout15SecondsAlt = 15000;
    /** 7 minutes */
    public static final long timeout7Minutes = 7 * 60 * 1000;
    /** 4 seconds */
    public static final long timeout4Seconds = 4000;

    // ==================== Fund Database ====================

    public static final String fundDbVersionKey = "fund_db_version";
    /** Filename for fund database */
    public static final String fundDbFile = "fund.db";

    // ==================== ETNet URL ====================

    public static final String etnetUrlKey = "etnet_url_key";
    public static final String etnetName = "ETNet";
    /**
     * Each watchlist prefix ends with '=', so a value appended directly forms a name=value pair.
     * For example, watchlistPrefix + "x" gives watchlist=x.
     */
    public static final String watchlistPrefix = "watchlist=";
    public static final String watchlistAsPrefix = "boci_watchlist_AS=";
    public static final String watchlistHkTmpPrefix = "boci_watchlist_HK_TMP=";
    public static final String watchlistAsTmpPrefix = "boci_watchlist_AS_TMP=";
    /**
     * These three scales start at 0f and are non-final, so any non-zero value comes from other
     * code at run time. isScaleEnabled below starts true.
     */
    public static float defaultScaleA = 0;
    public static float defaultScaleB = 0;
    public static float defaultScaleC = 0;
    public static boolean isScaleEnabled = true;
    public static final String appConfigFileName = "AppConfig.json";
    /**
     * Non-final and starting at "N", so it carries state that other code may overwrite, not a
     * fixed code.
     */
    public static String langCodeStateValue = "N";
    /**
     * One key per language: SC, TC and EN, matching the three-language pattern used for the error
     * pages and terms documents.
     */
    public static final String fristTncSc = "fristTNC_SC";
    public static final String fristTncTc = "fristTNC_TC";
    public static final String fristTncEn = "fristTNC_EN";
    /**
     * "0" to "4" as text, so String.equals matches only these exact one-character strings. "00"
     * (successCode00) does not equal codeZero.
     */
    public static final String codeZero = "0";
    public static final String codeOne = "1";
    public static final String codeTwo = "2";
    public static final String codeThree = "3";
    public static final String codeFour = "4";
    public static final String showExitMsgKey = "showExitMsg";
    public static final String loadInitDataKey = "loadInitData";
    /**
     * Storage key names end in ".key". The branch_* names below follow the same pattern and differ
     * only in the middle segment.
     */
    public static final String ebannerKeyFile = "ebanner.key";
    public static final String sharePicKeyFile = "share_pic_key.key";
    public static final String branchRegionIdKeyFile = "branch_region_id.key";
    public static final String branchDistrictIdKeyFile = "branch_district_id.key";
    public static final String branchBranchKeyFile = "branch_branch.key";
    public static final String branchBranchIdKeyFile = "branch_branch_id.key";
    public static final String checkSoftTokenInfoOfflineAction = "checkSoftTokenInfoOffline";
    public static final String registrationDateKey = "registrationDate";
    public static final String lastViewDateKey = "lastViewDate";

    // ==================== Brand Prefixes ====================

    public static final String mainBrandPrefix = "boc";
    /**
     * A short brand code paired with mainBrandPrefix. The two prefixes share no leading
     * characters, so neither is a prefix of the other.
     */
    public static final String partnerBrandPrefix = "cyb";
    /**
     * These three start with an underscore, so they read as suffixes to be joined after another
     * string. They end in en, cn and tw, matching the EN, CN and TW language codes above.
     */
    public static final String noticeKeyNameEn = "_notice_keyname_en";
    public static final String noticeKeyNameCn = "_notice_keyname_cn";
    public static final String noticeKeyNameTw = "_notice_keyname_tw";

    // ==================== DAM (Digital Asset Management) Paths ====================

    /** Base path for DAM document MBS resources */
    public static final String damDocumentMbsPath = "/dam/document/mbs";
    /**
     * Like damDocumentMbsPath, this starts with '/' and has no trailing slash. Joining it to a
     * document name such as mobileTokenTermsEn, which starts with '/', gives exactly one
     * separator.
     */
    public static final String partnerPath = "/partnerbank";
    /** Mobile token terms document for English version */
    public static final String mobileTokenTermsEn = "/mobiletoken_terms_en.html";
    /** Mobile token terms document for Traditional Chinese version */
    public static final String mobileTokenTermsTc = "/mobiletoken_terms_tc.html";
    /** Mobile token terms document for Simplified Chinese version */
    public static final String mobileTokenTermsSc = "/mobiletoken_terms_sc.html";

    /**
     * Same text as mbkFunction, "MBK", further down.
     */
    public static final String mbkCode = "MBK";

    /** Response key */
    public static final String responseKey = "response";
    /** Transaction existence flag key */
    public static final String hasTransactionKey = "hasTransaction";
    /** Error key */
    public static final String errorKey = "error";

    public static final String oneCode = "1";
    /**
     * Two characters, so it differs from codeZero ("0"). The code strings 97, 98 and 99 below are
     * also compared as text, not as numbers.
     */
    public static final String successCode00 = "00";
    /** Code 97 identifier */
    public static final String code97 = "97";
    /** Code 99 identifier */
    public static final String code99 = "99";
    /** Code 98 identifier */
    public static final String code98 = "98";
    /** Device is rooted */
    public static final String rootedStatus = "rooted";

    /** Unrooted and in blacklist */
    public static final String unrootedInBlacklistStatus = "unrooted|inblacklist";

    /** Unrooted and not in blacklist */
    public static final String unrootedNotInBlacklistStatus = "unrooted|notinblacklist";

    /**
     * Paired with fundDbVersionKey above. Each names the stored version of its own database, whose
     * files are branchDbFile and fundDbFile.
     */
    public static final String branchDbVersionKey = "branch_db_version";
    /**
     * Same "1" as oneString, enabledValue and pushNotifOn. pushNotifOff is "0", matching codeZero.
     */
    public static final String defaultFlagValue = "1";

    // ==================== Intent and Action Keys ====================

    public static final String fileByteArrayKey = "FILE_BYTE_ARRAY";
    public static final String keyFileFromIntent = "KEY_FILE_FROM_INTENT";
    public static final String iflyResultKeyFile = "ifly_result.key";
    /**
     * Plain int literals, unlike the hex request codes. optionOne to optionThree further down hold
     * the same 1, 2 and 3 in separate fields.
     */
    public static final int typeOne = 1;
    public static final int typeTwo = 2;
    /**
     * The three action prefixes each end with ':' and start with different words, so none of them
     * is a prefix of another.
     */
    public static final String abkActionPrefix = "abkAction:";
    public static final String mbaActionPrefix = "mbaAction:";
    public static final String appActionPrefix = "appAction:";
    public static final String promotionDetailAction = "promotionDetail";
    public static final String activityDetailAction = "activityDetail";
    public static final String pdfType = "pdf";
    public static final String pushTag = "push";
    public static final String otherCallAppTag = "other call app";
    public static final String showLastFragmentTag = "show last fragment and finish";
    public static final String promotionActionTag = "promotion action";
    /**
     * The %26, %3a and %2f escapes encode '&', ':' and '/', so the nested callback URL's
     * separators do not act as delimiters in the outer URI's query. The partner and mortgage
     * variants follow the same pattern and change only the scheme and the source name.
     */
    public static final String personalLoanCallbackMain = "com.examplebank.ploan://callback/launch?source=examplebank%26callback_url=examplebank%3a%2f%2fcallback%2flaunch";
    public static final String personalLoanCallbackPartner = "com.examplebank.ploan://callback/launch?source=partnerbank%26callback_url=partnerbank%3a%2f%2fcallback%2flaunch";
    public static final String mortgageCallbackMain = "examplebankmortgage://callback/launch?source=examplebank%26callback_url=examplebank%3a%2f%2fcallback%2flaunch";
    public static final String mortgageCallbackPartner = "partnerbankmortgage://callback/launch?source=partnerbank%26callback_url=partnerbank%3a%2f%2fcallback%2flaunch";
    /**
     * Function codes are upper-case strings, and several equal service names further down. For
     * example, banknotesReservationService and banknotesReservationFunction are both
     * "BANKNOTESRESERVATION", and queuingService and queuingFunction are both "QUEUING".
     */
    public static final String newPersonalLoanFunction = "NEWPERSONALLOAN";
    public static final String newMortgageFunction = "NEWMORTGAGE";
    public static final String electronicWalletFunction = "ELECTRONICWALLET";
    public static final String pushNotifStatusKey = "pushNotifStatus";
    public static final String pushNotifOn = "1";
    public static final String pushNotifOff = "0";
    /**
     * A complete JavaScript call expression that needs no arguments. This differs from the %s
     * templates at callAbkActionScript and decryptTspDataScript, which must go through
     * String.format first.
     */
    public static final String pushMsgSetUnreadScript = "pushMsgSetUnread()";
    public static final String branchBranchCodeKeyFile = "branch_branch_code.key";
    public static final String branchServiceTypeKeyFile = "branch_service_type.key";
    public static final String branchFeatureKeyFile = "branch_feature.key";
    public static final String branchIsMainPageKeyFile = "branch_is_main_page.key";
    public static final String branchSelectedKeyFile = "branch_selected.key";
    public static final String branchBackIdKeyFile = "branch_back_id.key";
    /**
     * Compare with the function codes below. onlineQueuingService "ONLINEQUEUING" is not equal to
     * queuingFunction "QUEUING".
     */
    public static final String onlineQueuingService = "ONLINEQUEUING";
    public static final String queuingService = "QUEUING";
    public static final String banknotesReservationService = "BANKNOTESRESERVATION";
    public static final String atmCentreService = "ATM_CENTRE";
    public static final String nearbyBranchService = "NEARBYBRANCH";
    public static final String demonstrationService = "DEMONSTRATION";
    public static final String notificationShowTimeKey = "NotificationShowTime";
    public static final String branchDbName = "BranchDB";
    public static final String preSettingMenuKey = "PreSettingMenu";
    public static final String fundDbName = "FundDb";
    public static final String newMobileBankingFunction = "NEWMOBILEBANKING";
    public static final String instantTicketFunction = "INSTANTTICKET";
    public static final String myQueuingFunction = "MYQUEUING";
    public static final String queuingFunction = "QUEUING";
    public static final String banknotesReservationFunction = "BANKNOTESRESERVATION";
    public static final String sendFeedbackFunction = "SENDFEEDBACK";
    public static final String tktRefNoKey = "tktRefNo";
    public static final String portraitOrientation = "portrait";
    public static final String landscapeOrientation = "landscape";
    public static final String userIdPreferenceKey = "preference_user_id_key";
    /**
     * Equals actionKeyParam followed by "abkFPSRegister", so it is only valid when appended to a
     * URL that already has a query string, such as abkPortalPath.
     */
    public static final String fpsRegisterActionParam = "&actionKey=abkFPSRegister";
    public static final String fpsShowRegisterKeyFile = "fps_showregister.key";
    public static final String enabledValue = "1";
    /**
     * A String.format template with two placeholders. String.format(actionKeyDataFormat, "a", "b")
     * gives "&actionKey=a&actionData=b". The arguments are inserted as given, so any URL encoding
     * must be applied before the call.
     */
    public static final String actionKeyDataFormat = "&actionKey=%s&actionData=%s";
    public static final String actionKeyParamName = "actionKey";
    public static final String actionDataParamName = "actionData";
    /**
     * A String.format template that puts both arguments inside single-quoted JavaScript string
     * literals. String.format(callAbkActionScript, "a", "b") gives callAbkAction('a','b').
     */
    public static final String callAbkActionScript = "callAbkAction('%s','%s')";
    public static final String decryptTspDataScript = "decryptTspData('%s')";
    public static final String utf8Charset = "UTF-8";
    public static final String fundTncFlagKeyFile = "fundTNCflag.key";
    public static final String onlineChatKeyFile = "onlinechat.key";
    public static final String loginStatusKeyFile = "login_status.key";
    public static final String onlineChatLangKeyFile = "onlinechat_lang.key";
    public static final String onlineChatFromKeyFile = "onlinechat_from.key";
    /**
     * The logout and login values are lower-case words stored as text, for example under
     * loginStatusKeyFile.
     */
    public static final String logoutStatus = "logout";
    public static final String loginStatus = "login";
    public static final String callAbkToOpenVruAction = "callABKToOpenVRU";
    /**
     * The cameraPermission value has the same text as cameraSource further down. The two fields
     * serve separate groups of names.
     */
    public static final String cameraPermission = "camera";
    public static final String microphonePermission = "microphone";
    public static final String readStoragePermission = "read_storage";
    public static final String writeStoragePermission = "write_storage";
    public static final String canShowCommonFunctionKey = "can_show_commonfunction_sp_key";
    public static final String ebannerFromLeftMenuKey = "ebanner_from_leftmenu";
    public static final String formIdKey = "formID";
    public static final String updateLanguageAndPushLangKey = "update_languageAndPush_lang";
    public static final String dataPolicyFunction = "DATAPOLICY";
    public static final String homeFunction = "HOME";
    public static final String forexKey = "forex";
    public static final String hkdCurrency = "HKD";
    public static final String hasDataCopyKey = "hasDataCopy";
    public static final String urlParamsKeyFile = "urlparams.key";
    public static final String abkPageKeyFile = "abkpage.key";
    public static final String goBackParamsKeyFile = "gobackparams.key";
    public static final int optionOne = 1;
    public static final int optionTwo = 2;
    public static final int optionThree = 3;
    public static final String cameraSource = "camera";
    public static final String photoSource = "photo";
    public static final String fpsActionKeyFile = "fps_action.key";
    public static final String scanQrCodeFunction = "SCANQRCODE";
    public static final String fpsQrCodeFunction = "FPSQRCODE";
    public static final String pdfViewerFunction = "PDFVIEWER";
    public static final String atmQrCodeFunction = "ATMQRCODE";
    public static final String fpsIntroPageFunction = "FPSINTROPAGE";
    public static final String fpsPromotionFunction = "FPSPROMOTION";
    public static final String idvCheckIdFunction = "IDV_CHECK_ID";
    public static final String idvCaptureFunction = "IDV_CAPTUEE";
    public static final String idvVideoFunction = "IDV_VIDEO";
    public static final String idvShowPicFunction = "IDV_SHOW_PIC";
    public static final String flagAudoInMbk = "flag_audo_in_mbk";
    public static final String flagAudoInBranch = "flag_audo_in_branch";
    public static final String flagAudoInBranchList = "flag_audo_in_branchlist";
    public static final String flagAudoInLeftMenu = "flag_audo_in_leftmenu";
    public static final String isSupportedKeyFile = "is_supported.key";
    public static final String isOpenExoSystemMethodKeyFile = "is_openexosystem_method.key";
    public static final String channelKeyFile = "channel.key";
    public static final String curDateKeyFile = "cur_date.key";
    /**
     * This suffix also appears inside BANKING_DOMAIN ("/abk.portal.doabk"), so any URL containing
     * BANKING_DOMAIN also contains it.
     */
    public static final String doAbkSuffix = ".doabk";
    public static final String showPromotionTimeKeyFile = "show_promotion_time.key";
    public static final String homeKey = "home";
    public static final String functionKeyFile = "function.key";
    public static final String exchangeKey = "exchange";
    public static final String preMainMenuFileName = "PreMainMenu.json";
    public static final String topSearchKeywordsFileName = "TopSearchKeywords.json";
    public static final String actionWhiteListFileName = "actionWhiteList.json";
    public static final String functionCountKey = "sp_function_count_key";
    public static final String functionHideRedPointKey = "sp_function_hide_redpoint_key";
    public static final String typeFirstLevel = "type_first_level";
    public static final String typeSecondLevel = "type_second_level";
    public static final String typeThirdLevel = "type_thrid_level";
    public static final String commonFunctionIdKey = "common_function_id";
    public static final String loadMenuPath = "/loadMenu.jsonabk";
    /**
     * Written in decimal, unlike the hex request codes above. Its value 279 follows requestCode278
     * (0x116) without colliding with it.
     */
    public static final int requestCode279 = 279;
    public static final String mbkFunction = "MBK";
    public static final String mbaFunction = "MBA";
    public static final String onlineChatFunction = "ONLINECHAT";
    public static final String branchFunction = "BRANCH";
    public static final String branchListFunction = "BRANCHLIST";
    public static final String showTeachImageFunction = "SHOWTEACHIMAGE";
    public static final String showPromImageFunction = "SHOWPROMIMAGE";
    public static final String notFoundIdFunction = "NOTFOUNDID";
    public static final String qrCodeOrderFunction = "QRCODE_ORDER";
    public static final String marketReviewListFunction = "MARKET_REVIEW_LIST";
    public static final String marketVideoReviewFunction = "MARKET_VIDEO_REVIEW";
    public static final String marketReviewArticleFunction = "MARKET_REVIEW_ARTICLE";
    public static final String marketForeignExchangeFunction = "MARKET__FOREIGN_EXCHANGE";
    public static final String commentaryFunction = "COMMENTARY";
    public static final String frontSide = "front";
    public static final String frontPreview = "front_preview";
    public static final String backPreview = "back_preview";
    public static final String screenShotOnAction = "screenShotOn";
    public static final String screenShotOffAction = "screenShotOff";
    public static final String scanQrCodePageName = "ScanQRCodePage";
    /**
     * Pairs with isGoogleReachable below, which starts false until other code sets it.
     */
    public static final String googleUrl = "https://www.google.com";
    public static final int requestCode280 = 280;
    public static final String zyzbjFunction = "ZYZBJ";
    public static final String overlayPermission = "OVERLAY";
    public static final String closeLeftMenuAction = "closeLeftMenu";
    public static final String requestPermissionAction = "requestPermission";
    public static final String onRequestPermissionsResultAction = "onRequestPermissionsResult";
    public static final String receivePushNotificationAction = "recievePushNotification";
    public static final String updateLanguageAction = "updateLanguage";
    public static final int requestCode281 = 281;
    /**
     * 288 stands apart from the consecutive 279–281 and from the hex codes 272–278.
     */
    public static final int requestCode288 = 288;
    public static final String fileCacheDir = "FILE_CACHE";
    public static final String idvConfigFileName = "IDVConfig.json";
    public static final String frpConfigFileName = "FRPConfig.json";
    public static final String captureImageExtraKey = "CaptureImageExtra";
    public static final String frpErrorKey = "frpError";
    /**
     * The notification names come in enter/exit pairs. The runtime flags isIdvCapturing and
     * isFrpCapturing below both start false.
     */
    public static final String idvEnterCaptureImageNotification = "IDVEnterCaptureImageNotification";
    public static final String idvExitCaptureImageNotification = "IDVExitCaptureImageNotification";
    public static final String frpEnterCaptureImageNotification = "FRPEnterCaptureImageNotification";
    public static final String frpExitCaptureImageNotification = "FRPExitCaptureImageNotification";
    public static final String indexKey = "index";

    // ==================== Runtime State ====================

    public static boolean canShowCommonFunction = true;
    /**
     * Runtime state that starts at the values shown. Each field is a single static value for the
     * whole process.
     */
    public static boolean isEbannerFromLeftMenu = true;
    public static boolean isMenuLoaded = false;
    public static boolean isIdvCapturing = false;
    public static boolean isFrpCapturing = false;
    /**
     * A single ArrayList created at class load and shared by every user of this class. ArrayList
     * is not synchronized, so callers on more than one thread have to coordinate access
     * themselves. The field is non-final, so it can also be replaced with another list.
     */
    public static List<Bitmap> capturedBitmaps = new ArrayList<>();
    public static boolean isGoogleReachable = false;
    public static boolean isOverlayShown = false;
    public static boolean isScreenShotAllowed = true;
    public static boolean isScanQrCodePageShown = false;

    // Both flags are derived from the build value "1"
    static {
        // The switch value is the literal "1", so case "1" always matches and isTestModeEnabled
        // becomes true. The "0"/default branch runs only if the literal is changed. Before this
        // block runs, the field holds Java's default false.
        switch ("1") {
            case "1":
                isTestModeEnabled = true;
                break;
            case "0":
            default:
                isTestModeEnabled = false;
                break;
        }
        // This switch is the same as the one above but sets isTestFlag, which also ends up true
        // with the literal "1".
        switch ("1") {
            case "1":
                isTestFlag = true;
                break;
            case "0":
            default:
                isTestFlag = false;
                break;
        }
    }

}
