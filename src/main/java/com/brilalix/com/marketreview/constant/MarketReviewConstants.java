/*
 * Shared string keys, content-type values, filter names and numeric settings for the market review
 * screens. VIDEO, TEXT and ARTICLE are compared with entry types when DynamicsAdapter picks a
 * thumbnail.
 */
package com.brilalix.com.marketreview.constant;

public class MarketReviewConstants {

    public static final String HOUSE_VIEW_DAILY = "house_view_daily";
    public static final String HOUSE_VIEW_WEEKLY = "house_view_weekly";
    public static final String FX_DAILY = "fx_daily";
    public static final String FX_WEEKLY = "fx_weekly";
    public static final String STOCKS = "Stocks";
    public static final String WARRANTS = "Warrants";
    public static final String FUNDS = "Funds";

    public static final String MARKET_DYNAMICS_KEY = "market_dynamics_key";

    public static final String MARKET_CATEGORY_KEY = "market_category_key";

    public static final String BUNDLE_KEY = "bundle_key";

    public static final String FILTER_ONLY_VIDEO = "filter_only_video";
    public static final String FILTER_ONLY_TEXT = "filter_only_text";
    public static final String FILTER_ONLY_ARTICLE = "filter_only_article";

    /**
     * These are compared with equals, which is case-sensitive, so an entry type must match the
     * exact lower-case value.
     */
    public static final String VIDEO = "video";
    public static final String TEXT = "text";
    public static final String ARTICLE = "article";

    public static final String MARKET_REVIEW_CATEGORY = "market_review_category";
    public static final String MARKET_REVIEW = "market_review";

    /**
     * Unlike the other members this is not final. Any code can change it at runtime, and the
     * change is seen throughout the process.
     */
    public static boolean IS_ENABLED = false;

    public static final double SCALE_FACTOR  = 1.8;

    public static final int FIRST_TAB = 1;
    public static final int SECOND_TAB = 2;

    public static final int MAX_ITEMS = 99;

    /**
     * It begins with an ampersand, so it only forms a valid query parameter after a URL that
     * already has one, such as a URL built on CHART_URL_PATH, whose query begins with chart=.
     */
    public static final String TOKEN_PARAM = "&token=";
    public static final String CHART_URL_PATH = "/bochkfxwidget/simplechart?chart=";

}
