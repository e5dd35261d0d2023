/*
 * Holds, in one shared instance, the market review data already fetched: two video-config beans
 * and a prospect bean, each holding per-language lists. Every query first copies the saved
 * language's list out of each bean, then searches, filters, converts or ranks those copies; the
 * beans themselves are not changed. filterList builds category lists and applyFilter hands that
 * result to the registered ResultListener. getTopConfigsByCategory picks up to five video entries,
 * and the find and getItemType methods look up one id across the sources in a fixed order.
 * setLoaded(true) notifies the OnLoadedListener, and clearData drops the data and the instance so
 * the next getInstance starts empty.
 */
package com.brilalix.com.marketreview.cache;

import android.content.Context;
import android.text.TextUtils;

import com.brilalix.com.marketreview.bean.ForeignExchangeBean;
import com.brilalix.com.marketreview.bean.MarketProspect;
import com.brilalix.com.marketreview.bean.MarketProspectBean;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoBean;
import com.brilalix.com.marketreview.bean.MarketReviewHasVideoConfig;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarketReviewCache {

    /**
     * Created lazily by getInstance and set back to null by clearData, after which the next
     * getInstance call builds a new object with no listener, callback, key or tag.
     */
    private static MarketReviewCache instance;
    /**
     * Searched before secondaryVideoBean in every lookup; while it is null the derived primary
     * list is null and that source is skipped.
     */
    private MarketReviewHasVideoBean primaryVideoBean;
    private MarketReviewHasVideoBean secondaryVideoBean;
    /**
     * Source of the prospect entries; while it is null getProspects returns null rather than an
     * empty list.
     */
    private MarketProspectBean prospectBean;
    /**
     * Written only by setLoaded and reset by clearData; within this class only isLoaded reads it.
     */
    private boolean loaded;
    private String cacheKey;
    private String cacheTag;

    /**
     * Receives the list built by applyFilter; while it is null, applyFilter builds nothing.
     */
    public ResultListener listener;
    private OnLoadedListener callback;

    public interface ResultListener {
        void onResult(List<Object> filterList);
    }

    public interface OnLoadedListener {
        void onLoaded();
    }

    /**
     * Creates the instance on first use and returns that same object on later calls until
     * clearData sets the field back to null.
     */
    public static MarketReviewCache getInstance() {
        if (instance == null) {
            instance = new MarketReviewCache();
        }
        return instance;
    }

    public void setPrimaryVideoBean(Context context, MarketReviewHasVideoBean primaryVideoBean) {
        this.primaryVideoBean = primaryVideoBean;
    }

    public void setProspectBean(MarketProspectBean prospectBean) {
        this.prospectBean = prospectBean;
    }

    public void setSecondaryVideoBean(MarketReviewHasVideoBean secondaryVideoBean) {
        this.secondaryVideoBean = secondaryVideoBean;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setCallback(OnLoadedListener callback) {
        this.callback = callback;
    }

    /**
     * Stored for callers only; no query in this class reads cacheKey or cacheTag.
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * The callback fires on every call with true, even if the cache was already loaded, and never
     * on false; it runs synchronously before this method returns.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        if (loaded) {
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }

    public MarketReviewHasVideoBean getPrimaryVideoBean() {
        return primaryVideoBean;
    }

    /**
     * Searches the primary list before the secondary one, so when both hold the same id the
     * primary entry wins; returns null when neither source has it or nothing is loaded. The lists
     * are rebuilt for the saved language on each call, so an id that exists only in another
     * language's list is not found.
     */
    public MarketReviewHasVideoConfig findConfigById(Context context, String id) {
        List<MarketReviewHasVideoConfig> primaryMarketReviewHasVideos = getPrimaryConfigList(context);
        List<MarketReviewHasVideoConfig> secondaryMarketReviewHasVideos = getSecondaryConfigList(context);
        if (primaryMarketReviewHasVideos != null && primaryMarketReviewHasVideos.size() > 0) {
            for (MarketReviewHasVideoConfig marketReviewHasVideo : primaryMarketReviewHasVideos) {
                if (marketReviewHasVideo.getId().equals(id)) {
                    return marketReviewHasVideo;
                }
            }
        }
        if (secondaryMarketReviewHasVideos != null && secondaryMarketReviewHasVideos.size() > 0) {
            for (MarketReviewHasVideoConfig marketReviewHasVideo : secondaryMarketReviewHasVideos) {
                if (marketReviewHasVideo.getId().equals(id)) {
                    return marketReviewHasVideo;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan of the current-language prospects; returns null when prospectBean is unset or
     * the id is absent.
     */
    public MarketProspect findProspectById(Context context, String id) {
        List<MarketProspect> prospects = getProspects(context);
        if (prospects != null && prospects.size() > 0) {
            for (MarketProspect prospect : prospects) {
                if (prospect.getId().equals(id)) {
                    return prospect;
                }
            }
        }
        return null;
    }

    /**
     * Builds the list only when a listener is set, then delivers it synchronously on the calling
     * thread.
     */
    public void applyFilter(Context context, String category, boolean isVideo, boolean isAll, String filter) {
        if (listener != null) {
            listener.onResult(filterList(context,category, isVideo, isAll, filter));
        }
    }

    public void setCacheTag(String cacheTag) {
        this.cacheTag = cacheTag;
    }

    public MarketReviewHasVideoBean getSecondaryVideoBean() {
        return secondaryVideoBean;
    }

    /**
     * Chooses a source by the two flags: isVideo with isAll gives converted ForeignExchangeBean
     * rows from all three sources, isVideo alone gives raw configs from both config sources, and
     * no isVideo gives raw primary configs only, with isAll ignored. The filter string matters
     * only in the first and last of these branches. The result is always a new list, empty rather
     * than null when nothing matches.
     */
    public List<Object> filterList(Context context, String category, boolean isVideo, boolean isAll, String filter) {
        List<Object> filterList = new ArrayList<Object>();
        filterList.clear();

        if (isVideo) {
            if (isAll) {
                List<ForeignExchangeBean> list = getForeignExchangeList(context, filter);
                if (list != null && list.size() > 0) {
                    for (ForeignExchangeBean object : list) {
                        // Rows with an empty category are kept whatever category is asked for;
                        // prospects always get an empty category in buildForeignExchangeList, so
                        // every prospect passes this test. Other rows match case-insensitively,
                        // e.g. a stored "Forex" matches a requested "forex".
                        if (!TextUtils.isEmpty(object.getCategory())) {
                            if (object.getCategory().equalsIgnoreCase(category)) {
                                filterList.add(object);
                            }
                        } else {
                            filterList.add(object);
                        }
                    }
                }
            } else {
                // Here category is the receiver of equalsIgnoreCase, so it must not be null; a
                // config whose category is null simply fails the match.
                List<MarketReviewHasVideoConfig> primaryVideoList = getPrimaryConfigList(context);
                List<MarketReviewHasVideoConfig> secondaryVideoList = getSecondaryConfigList(context);
                if (primaryVideoList != null && primaryVideoList.size() > 0) {
                    for (MarketReviewHasVideoConfig config : primaryVideoList) {
                        if (category.equalsIgnoreCase(config.getCategory())) {
                            filterList.add(config);
                        }
                    }
                }
                if (secondaryVideoList != null && secondaryVideoList.size() > 0) {
                    for (MarketReviewHasVideoConfig config : secondaryVideoList) {
                        if (category.equalsIgnoreCase(config.getCategory())) {
                            filterList.add(config);
                        }
                    }
                }
            }
        } else {
            List<MarketReviewHasVideoConfig> primaryVideoList = getPrimaryConfigList(context);
            if (primaryVideoList != null && primaryVideoList.size() > 0) {
                for (MarketReviewHasVideoConfig config : primaryVideoList) {
                    // With filter "filter_only_video" only configs with a non-empty video URL
                    // pass; any other filter, null included, keeps every config of the category.
                    if (category.equalsIgnoreCase(config.getCategory()) && (!"filter_only_video".equals(filter) || !TextUtils.isEmpty(config.getVideoURL()))) {
                        filterList.add(config);
                    }
                }
            }
        }
        // sorting
        Collections.sort(filterList, Collections.reverseOrder());

        // The list was sorted just above in the reverse of its elements' natural order, which
        // needs the elements to be Comparable; each branch adds only one element type.
        return filterList;
    }

    /**
     * Collects configs of the requested category that have a non-empty video URL from both
     * sources, primary first, sorts them in reverse natural order and keeps the leading entries.
     * Returns an empty list, never null, when nothing is loaded or nothing matches.
     */
    public List<MarketReviewHasVideoConfig> getTopConfigsByCategory(Context context, String category) {
        List<MarketReviewHasVideoConfig> primaryVideoList = getPrimaryConfigList(context);
        List<MarketReviewHasVideoConfig> secondaryVideoList = getSecondaryConfigList(context);

        List<MarketReviewHasVideoConfig> list = new ArrayList<MarketReviewHasVideoConfig>();
        list.clear();

        if (primaryVideoList != null && primaryVideoList.size() > 0) {
            for (MarketReviewHasVideoConfig config : primaryVideoList) {
                if (category.equalsIgnoreCase(config.getCategory()) && !TextUtils.isEmpty(config.getVideoURL())) {
                    list.add(config);
                }
            }
        }
        if (secondaryVideoList != null && secondaryVideoList.size() > 0) {
            for (MarketReviewHasVideoConfig config : secondaryVideoList) {
                if (category.equalsIgnoreCase(config.getCategory()) && !TextUtils.isEmpty(config.getVideoURL())) {
                    list.add(config);
                }
            }
        }
        // sorting
        Collections.sort(list, Collections.reverseOrder());


        // keep at most the first five sorted entries
        List<MarketReviewHasVideoConfig> resultList = new ArrayList<MarketReviewHasVideoConfig>();
        resultList.clear();
        // Example: seven matches sort to positions 0 to 6 and positions 0 to 4 are copied; three
        // matches are copied whole.
        if (list.size() <= 5) {
            resultList.addAll(list);
        } else {
            for (int i = 0; i < 5; i++) {
                resultList.add(list.get(i));
            }
        }
        return resultList;
    }

    public MarketProspectBean getProspectBean() {
        return prospectBean;
    }

    /**
     * Classifies an id by where it is first found: primary configs, then secondary configs, then
     * prospects. A config gives the article type when its video URL is empty and the video-review
     * type otherwise, and a prospect gives the foreign-exchange type. An id found nowhere,
     * including any id while nothing is loaded, falls back to the list type. Example: an id
     * present only among prospects returns "MARKET__FOREIGN_EXCHANGE". The id must not be null,
     * since it is the receiver of equals.
     */
    public String getItemType(Context context, String id) {
        List<MarketReviewHasVideoConfig> primaryVideoList = getPrimaryConfigList(context);
        if (primaryVideoList != null && primaryVideoList.size() > 0) {
            for (MarketReviewHasVideoConfig config : primaryVideoList) {
                if (id.equals(config.getId())) {
                    return TextUtils.isEmpty(config.getVideoURL()) ? "MARKET_REVIEW_ARTICLE" : "MARKET_VIDEO_REVIEW";
                }
            }
        }
        List<MarketReviewHasVideoConfig> secondaryVideoList = getSecondaryConfigList(context);
        if (secondaryVideoList != null && secondaryVideoList.size() > 0) {
            for (MarketReviewHasVideoConfig config : secondaryVideoList) {
                if (id.equals(config.getId())) {
                    return TextUtils.isEmpty(config.getVideoURL()) ? "MARKET_REVIEW_ARTICLE" : "MARKET_VIDEO_REVIEW";
                }
            }
        }
        List<MarketProspect> prospects = getProspects(context);
        if (prospects != null && prospects.size() > 0) {
            for (MarketProspect prospect : prospects) {
                if (id.equals(prospect.getId())) {
                    return "MARKET__FOREIGN_EXCHANGE";
                }
            }
        }
        return "MARKET_REVIEW_LIST";
    }

    /**
     * Returns null only when all three sources are unset; if any one is set, the unset ones are
     * skipped and the result may still be an empty list.
     */
    private List<ForeignExchangeBean> getForeignExchangeList(Context context, String filter) {
        List<MarketReviewHasVideoConfig> primaryVideoList = getPrimaryConfigList(context);
        List<MarketProspect> prospects = getProspects(context);
        List<MarketReviewHasVideoConfig> secondaryVideoList = getSecondaryConfigList(context);

        if (primaryVideoList == null && secondaryVideoList == null && prospects == null) {
            return null;
        }
        return buildForeignExchangeList(context, primaryVideoList, secondaryVideoList, prospects, filter);
    }

    /**
     * Converts configs and prospects into ForeignExchangeBean rows in one of three modes picked by
     * filter, then sorts the rows in reverse natural order. Prospects become "text" rows with
     * empty category and thumbnail that carry the PDF link. Configs become "video" or "article"
     * rows depending on whether their video URL is empty, and carry their sorting date as the row
     * date.
     */
    private List<ForeignExchangeBean> buildForeignExchangeList(Context context, List<MarketReviewHasVideoConfig> primaryVideoList,
                                                               List<MarketReviewHasVideoConfig> secondaryVideoList, List<MarketProspect> prospects, String filter) {

        List<ForeignExchangeBean> list = new ArrayList<ForeignExchangeBean>();
        list.clear();

        // Video mode: only configs with a video URL, primary before secondary; prospects are left
        // out.
        if ("filter_only_video".equals(filter)) {
            if (primaryVideoList != null && primaryVideoList.size() > 0) {
                for (MarketReviewHasVideoConfig config : primaryVideoList) {
                    if (TextUtils.isEmpty(config.getVideoURL())) {
                        continue;
                    }
                    ForeignExchangeBean bean = new ForeignExchangeBean();
                    bean.setCategory(config.getCategory());
                    bean.setListViewThumbnail(config.getListViewThumbnail());
                    bean.setId(config.getId());
                    bean.setType("video");
                    bean.setTitle(config.getTitleText());
                    bean.setDate(config.getSortingDate());
                    list.add(bean);
                }
            }

            if (secondaryVideoList != null && secondaryVideoList.size() > 0) {
                for (MarketReviewHasVideoConfig config : secondaryVideoList) {
                    if (TextUtils.isEmpty(config.getVideoURL())) {
                        continue;
                    }
                    ForeignExchangeBean bean = new ForeignExchangeBean();
                    bean.setCategory(config.getCategory());
                    bean.setListViewThumbnail(config.getListViewThumbnail());
                    bean.setId(config.getId());
                    bean.setType("video");
                    bean.setTitle(config.getTitleText());
                    bean.setDate(config.getSortingDate());
                    list.add(bean);
                }
            }
        } else if ("filter_only_text".equals(filter) || "filter_only_article".equals(filter)) {
            // both filters add every prospect and every config without a video URL, from each
            // source that has data
            if (prospects != null && prospects.size() > 0) {
                for (MarketProspect prospect : prospects) {
                    ForeignExchangeBean bean = new ForeignExchangeBean();
                    bean.setCategory("");
                    bean.setListViewThumbnail("");
                    bean.setId(prospect.getId());
                    bean.setPdfLink(prospect.getPdfLink());
                    bean.setDate(prospect.getSortingDate());
                    bean.setType("text");
                    bean.setTitle(prospect.getTitleText());
                    list.add(bean);
                }
            }
            if (primaryVideoList != null && primaryVideoList.size() > 0) {
                for (MarketReviewHasVideoConfig config : primaryVideoList) {
                    if (TextUtils.isEmpty(config.getVideoURL())) {
                        ForeignExchangeBean bean = new ForeignExchangeBean();
                        bean.setCategory(config.getCategory());
                        bean.setId(config.getId());
                        bean.setType("article");
                        bean.setTitle(config.getTitleText());
                        bean.setDate(config.getSortingDate());
                        bean.setPdfRemark(config.getPdfRemark());
                        list.add(bean);
                    }
                }
            }

            if (secondaryVideoList != null && secondaryVideoList.size() > 0) {
                for (MarketReviewHasVideoConfig config : secondaryVideoList) {
                    if (TextUtils.isEmpty(config.getVideoURL())) {
                        ForeignExchangeBean bean = new ForeignExchangeBean();
                        bean.setCategory(config.getCategory());
                        bean.setId(config.getId());
                        bean.setListViewThumbnail(config.getListViewThumbnail());
                        bean.setType("article");
                        bean.setTitle(config.getTitleText());
                        bean.setDate(config.getSortingDate());
                        bean.setPdfRemark(config.getPdfRemark());
                        list.add(bean);
                    }
                }
            }
        } else {
            // Catch-all mode for any other filter, null included: every prospect and every config,
            // each typed by whether its video URL is empty.
            if (prospects != null && prospects.size() > 0) {
                for (MarketProspect prospect : prospects) {
                    ForeignExchangeBean bean = new ForeignExchangeBean();
                    bean.setCategory("");
                    bean.setListViewThumbnail("");
                    bean.setId(prospect.getId());
                    bean.setPdfLink(prospect.getPdfLink());
                    bean.setDate(prospect.getSortingDate());
                    bean.setType("text");
                    bean.setTitle(prospect.getTitleText());
                    list.add(bean);
                }
            }

            if (primaryVideoList != null && primaryVideoList.size() > 0) {
                for (MarketReviewHasVideoConfig config : primaryVideoList) {
                    ForeignExchangeBean bean = new ForeignExchangeBean();
                    bean.setCategory(config.getCategory());
                    bean.setListViewThumbnail(config.getListViewThumbnail());
                    bean.setId(config.getId());
                    // Type is decided per config; e.g. an empty video URL gives "article" and a
                    // non-empty one gives "video".
                    bean.setType(TextUtils.isEmpty(config.getVideoURL()) ? "article" : "video");
                    bean.setTitle(config.getTitleText());
                    bean.setPdfRemark(config.getPdfRemark());
                    bean.setDate(config.getSortingDate());
                    list.add(bean);
                }
            }

            if (secondaryVideoList != null && secondaryVideoList.size() > 0) {
                for (MarketReviewHasVideoConfig config : secondaryVideoList) {
                    ForeignExchangeBean bean = new ForeignExchangeBean();
                    bean.setCategory(config.getCategory());
                    bean.setListViewThumbnail(config.getListViewThumbnail());
                    bean.setId(config.getId());
                    bean.setType(TextUtils.isEmpty(config.getVideoURL()) ? "article" : "video");
                    bean.setTitle(config.getTitleText());
                    bean.setPdfRemark(config.getPdfRemark());
                    bean.setDate(config.getSortingDate());
                    list.add(bean);
                }
            }
        }

        // Collections.sort is stable, so the insertion order (prospects, then primary, then
        // secondary) decides the order only among rows that compare equal.
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    /**
     * Returns a new list holding the current-language prospects, so callers can add or remove
     * entries without touching the bean's own lists. Saved language "en" maps to En_US, "zh_TW" to
     * Zh_HK and "zh_CN" to Zh_CN; any other value gives an empty list, while an unset bean gives
     * null.
     */
    public List<MarketProspect> getProspects(Context context) {
        MarketProspectBean bean = getProspectBean();
        if (bean == null) {
            return null;
        }
        List<MarketProspect> prospectList = new ArrayList<MarketProspect>();
        prospectList.clear();
        String language = LanguageUtil.getSavedLanguage(context);
        switch (language) {
            case "en":
                prospectList.addAll(bean.getResult().getEn_US());
                break;
            case "zh_TW":
                prospectList.addAll(bean.getResult().getZh_HK());
                break;
            case "zh_CN":
                prospectList.addAll(bean.getResult().getZh_CN());
                break;
        }
        return prospectList;
    }

    /**
     * Same language mapping and copying as getProspects, applied to the primary bean; returns null
     * only when no primary bean is set.
     */
    private List<MarketReviewHasVideoConfig> getPrimaryConfigList(Context context) {
        MarketReviewHasVideoBean bean = getPrimaryVideoBean();
        if (bean == null) {
            return null;
        }
        List<MarketReviewHasVideoConfig> videoList = new ArrayList<MarketReviewHasVideoConfig>();
        videoList.clear();
        String language = LanguageUtil.getSavedLanguage(context);
        switch (language) {
            case "en":
                videoList.addAll(bean.getResult().getEn_US());
                break;
            case "zh_TW":
                videoList.addAll(bean.getResult().getZh_HK());
                break;
            case "zh_CN":
                videoList.addAll(bean.getResult().getZh_CN());
                break;
        }
        return videoList;
    }

    /**
     * Same language mapping and copying as getProspects, applied to the secondary bean; returns
     * null only when no secondary bean is set.
     */
    private List<MarketReviewHasVideoConfig> getSecondaryConfigList(Context context) {
        MarketReviewHasVideoBean bean = getSecondaryVideoBean();
        if (bean == null) {
            return null;
        }
        List<MarketReviewHasVideoConfig> videoList = new ArrayList<MarketReviewHasVideoConfig>();
        videoList.clear();
        String language = LanguageUtil.getSavedLanguage(context);
        switch (language) {
            case "en":
                videoList.addAll(bean.getResult().getEn_US());
                break;
            case "zh_TW":
                videoList.addAll(bean.getResult().getZh_HK());
                break;
            case "zh_CN":
                videoList.addAll(bean.getResult().getZh_CN());
                break;
        }
        return videoList;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getCacheTag() {
        return cacheTag;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Drops the loaded data and the singleton but leaves listener, callback, cacheKey and cacheTag
     * on this object; callers still holding it keep those, while getInstance hands out a fresh
     * empty one. Setting loaded to false here does not notify the callback.
     */
    public void clearData() {
        Logger.debug("destroyMarketData", "destroy Market Data...");
        secondaryVideoBean = null;
        primaryVideoBean = null;
        prospectBean = null;
        loaded = false;
        instance = null;
    }
}
