/*
 * Holds build-wide constants: package and build variant, version, environment, app identifiers,
 * service hosts, relative JSON and image paths, a retry limit and string flags. Every member is a
 * static final primitive or String set to a literal, so each is a compile-time constant that the
 * compiler copies into the code that reads it; changing a value means recompiling those readers.
 */
package com.brilalix.com;

/**
 * Build config.
 */

public final class BuildInfo {

    public static final String packageName = "com.brilalix.com";
    public static final String buildType = "release";
    public static final String flavor = "bankProd";
    /**
     * Being a constant false, any branch guarded by it can be removed by the compiler.
     */
    public static final boolean debugMode = false;
    public static final int versionCode = 178;
    public static final String versionName = "6.3.4";
    public static final String envName = "prod";
    public static final String appId = "YOUR_APP_ID";
    public static final String wechatAppId = "YOUR_WECHAT_APP_ID";
    public static final String brilalixMobileUrl = "https://m.bank.example";
    public static final String brilalixWebUrl = "https://www.bank.example";
    public static final String serviceId = "YOUR_SERVICE_ID";
    public static final String vssUploadUrl = "https://vss.bank.example/VSS/FileUpload";
    public static final String etnetBaseUrl = "https://quotes01.market.example";
    public static final String mdsBaseUrl = "https://mds1a.trkd-hs.com";
    public static final String mbaHost = "mba.bank.example";
    /**
     * These paths start with a slash and name no host.
     */
    public static final String appConfigPath = "/bank_main/CQ/json/AppConfig.json";
    public static final String bbaGuidePath = "/bank_main/CQ/json/BBAGuide.json";
    public static final String topSearchPath = "/bank_main/CQ/json/TopSearchKeywords.json";
    public static final String savedDetailsPath = "/bank_main/CQ/img/Banner/Promotion/savedetails";
    public static final String foreignExchangePath = "/bank_main/CQ/json/ForeignExchange.json";
    public static final String marketDynamicsPath = "/bank_main/CQ/json/MarketDynamics.json";
    public static final String marketProspectPath = "/bank_main/CQ/json/MarketProspect.json";
    public static final String preMainMenuPath = "/bank_main/CQ/json/PreMainMenu.json";
    public static final int maxRetry = 10;
    /**
     * The flag constants hold the strings "1" and "0", not booleans or ints, so compare them with
     * equals, since a string built at run time is not the same object as these literals.
     */
    public static final String oneFlag3 = "1";
    public static final String zeroFlag2 = "0";
    public static final String oneFlag2 = "1";
    public static final String zeroFlag = "0";
    public static final String oneFlag = "1";
    public static final String emptyValue = "";
    public static final String zeroFlag3 = "0";
}
