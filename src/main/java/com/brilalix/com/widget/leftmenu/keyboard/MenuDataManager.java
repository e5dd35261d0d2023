/*
 * Holds the left menu's data on one shared instance. It loads the menu definition and the top
 * search keywords from a downloaded file, or from a bundled asset when no file exists, picks the
 * list for the saved language, and builds a three-level tree by path prefix. Per-function click
 * counts and red-point flags are kept through SharedPreferencesUtil and pruned against the current
 * config ids. When AppConstants.isPendingFlag is set, a synthetic first-level node receives copies
 * of the most-clicked leaves. Search history lives in its own preferences file as a comma-joined
 * string, newest first.
 */
package com.brilalix.com.widget.leftmenu.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.R;
import com.brilalix.com.bean.PreMainMenu;
import com.brilalix.com.bean.PreMainMenuConfig;
import com.brilalix.com.bean.PreMainMenuLang;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.FileUtil;
import com.brilalix.com.utils.FileStorage;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.widget.leftmenu.bean.FunctionClickCount;
import com.brilalix.com.widget.leftmenu.bean.FunctionsClickCountBean;
import com.brilalix.com.widget.leftmenu.bean.FunctionsRedPointBean;
import com.brilalix.com.widget.leftmenu.bean.KeyWord;
import com.brilalix.com.widget.leftmenu.bean.SearchKeyWordBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuDataManager {
    /**
     * Cached keyword bean, filled lazily by loadSearchKeyWords or replaced by
     * setSearchKeyWordBean. It is reparsed from storage only while it is null or has no result.
     */
    private SearchKeyWordBean searchKeyWordBean;
    /**
     * Cached parsed menu, reparsed by loadPreMainMenu only while it is null or has no result. Its
     * config objects are the same nodes that getMenuTree links and mutates.
     */
    private PreMainMenu preMainMenu;
    /**
     * One list reused by loadMenuConfigs, which clears and refills it on every call, so a list
     * returned earlier changes under the caller on the next load.
     */
    private List<PreMainMenuConfig> menuConfigs;
    private static MenuDataManager instance;
    /**
     * Built tree, kept until getMenuTree is called with isRefresh true.
     */
    private List<PreMainMenuConfig> menuTree;
    /**
     * Maps function id to click count. It stays null until refreshClickCounts first loads it, and
     * is then ordered by MapValueSorter.sortByValue.
     */
    private Map<String, Integer> functionClickCounts = null;
    private static final String HISTORY_KEY = "history";
    private static final String SEARCH_HISTORY_PREFS = "search_history";
    /**
     * Cap on the number of stored search history entries.
     */
    private static final int MAX_ITEMS = 10;
    /**
     * Created on the first call and reused afterwards, so every caller shares the caches above.
     */
    public static MenuDataManager getInstance() {
        if (instance == null) {
            instance = new MenuDataManager();
        }
        return instance;
    }

    /**
     * Collects the enabled configs of one level from the current language's list and sorts them
     * with PreMainMenuConfig as the comparator. Returns an empty list when no menu could be
     * loaded.
     */
    private List<PreMainMenuConfig> getConfigsByLevel(Context context, int level) {
        List<PreMainMenuConfig> configs = new ArrayList<>();
        List<PreMainMenuConfig> allConfigs = loadMenuConfigs(context);
        if (allConfigs != null) {
            for (PreMainMenuConfig config : allConfigs) {
                if (level == config.getLevel() && config.isEnabled()) {
                    configs.add(config);
                }

            }
            // For level 0 with isPendingFlag set, a synthetic node with id "common_function_id"
            // and path "00" is added. getMenuTree later fills its children and findConfigById
            // skips it. It is added before sorting, so its final position is decided by the
            // comparator.
            if (level == 0 && AppConstants.isPendingFlag){
                PreMainMenuConfig curConfig = new PreMainMenuConfig();
                curConfig.setTitle(LanguageUtil.getLocalizedString(context,R.string.common_function));
                curConfig.setPath("00");
                curConfig.setId("common_function_id");
                curConfig.setEnabled(true);
                curConfig.setType("type_first_level");
                configs.add(0,curConfig);
            }
        }
        Collections.sort(configs, new PreMainMenuConfig());
        return configs;
    }

    /**
     * Increments the stored click record for one id under "sp_function_count_key", starting at 1
     * when the id is absent, and stamps the time. Example: a stored count of 2 for id "A" is
     * replaced by a new record with count 3 and the current time, and then the whole bean is
     * written back.
     */
    private void recordClick(String id) {
        FunctionsClickCountBean functionsClickCountBean = SharedPreferencesUtil.getObject("sp_function_count_key", FunctionsClickCountBean.class);
        FunctionClickCount functionClickCount = new FunctionClickCount();
        Map<String, FunctionClickCount> functionsClickCount;
        if(functionsClickCountBean == null) {
            functionsClickCountBean = new FunctionsClickCountBean();
            functionsClickCount = new HashMap<>();
        }else{
            functionsClickCount = functionsClickCountBean.getFunctionsClickCount();
        }
        if(functionsClickCount.containsKey(id)) {
            functionClickCount.setCount(functionsClickCount.get(id).getCount() + 1);
        }else{
            functionClickCount.setCount(1);
        }
        functionClickCount.setLastTime(getCurrentTimeString());
        functionsClickCount.put(id, functionClickCount);
        functionsClickCountBean.setFunctionsClickCount(functionsClickCount);
        SharedPreferencesUtil.putObject("sp_function_count_key", functionsClickCountBean);
    }

    /**
     * Formats in the default time zone and locale.
     */
    private String getCurrentTimeString() {
        // 创建一个SimpleDateFormat对象并指定日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 获取当前时间
        long currentTimeMillis = System.currentTimeMillis();

        // 使用SimpleDateFormat对象将毫秒数转换为指定格式的时间字符串
        return dateFormat.format(new Date(currentTimeMillis));
    }

    /**
     * Scans the current language's flat config list at every level, disabled entries included. An
     * id therefore counts as existing even when getMenuTree leaves it out for being disabled.
     */
    private boolean isConfigExists(Context context, String id) {
        boolean isExist = false;
        List<PreMainMenuConfig> allConfigs = loadMenuConfigs(context);
        if(allConfigs != null) {
            for (PreMainMenuConfig config : allConfigs) {
                if (id.equals(config.getId())) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * Prefers the downloaded TopSearchKeywords.json, which SearchKeyWordCallback writes, over the
     * bundled asset of the same name. When both are empty, the cached value is returned unchanged
     * and may be null.
     */
    private SearchKeyWordBean loadSearchKeyWords(Context context) {
        if (searchKeyWordBean == null || searchKeyWordBean.getResult() == null) {
            String searchKeyWordsStr = FileStorage.readFile(context, "TopSearchKeywords.json");
            if(TextUtils.isEmpty(searchKeyWordsStr)) {
                searchKeyWordsStr = FileUtil.readAssetText(context, "TopSearchKeywords.json");
                if(!TextUtils.isEmpty(searchKeyWordsStr)) {
                    searchKeyWordBean = JSON.parseObject(searchKeyWordsStr, SearchKeyWordBean.class);
                }
            }else{
                searchKeyWordBean = JSON.parseObject(searchKeyWordsStr, SearchKeyWordBean.class);
            }
        }
        return searchKeyWordBean;
    }

    /**
     * Returns null when no menu could be loaded; otherwise refills the shared menuConfigs with the
     * list for the saved language.
     */
    private List<PreMainMenuConfig> loadMenuConfigs(Context context) {
        if(loadPreMainMenu(context) == null) {
            return null;
        }
        if (menuConfigs == null) {
            menuConfigs = new ArrayList<>();
        }
        menuConfigs.clear();
        String language = LanguageUtil.getSavedLanguage(context);
        PreMainMenuLang preMainMenuLang = loadPreMainMenu(context).getResult();
        // Language mapping: "en" uses en_US, "zh_CN" uses zh_CN, and "zh_TW" or any other value
        // uses zh_HK. A missing list leaves the result empty.
        switch (language){
            case "en":
                if(preMainMenuLang.getEn_US() != null) {
                    menuConfigs.addAll(preMainMenuLang.getEn_US());
                }
                break;
            case "zh_CN":
                if(preMainMenuLang.getZh_CN() != null) {
                    menuConfigs.addAll(preMainMenuLang.getZh_CN());
                }
                break;
            case "zh_TW":
                if(preMainMenuLang.getZh_HK() != null) {
                    menuConfigs.addAll(preMainMenuLang.getZh_HK());
                }
                break;
            default:
                if(preMainMenuLang.getZh_HK() != null) {
                    menuConfigs.addAll(preMainMenuLang.getZh_HK());
                }
                break;
        }
        return menuConfigs;
    }
    /**
     * Returns the stored click counts for ids still present in the current configs, in a TreeMap
     * keyed in id order, and writes the pruned map back. Example: stored {A=3, X=1}, where X no
     * longer exists, returns {A=3} and stores only A. When nothing is stored, or the stored map is
     * empty, nothing is rewritten and the result is empty.
     */
    public Map<String, Integer> loadClickCounts(Context context) {
        Map<String, Integer> sortMap = new TreeMap<String, Integer>();
        FunctionsClickCountBean functionsClickCountBean = SharedPreferencesUtil.getObject("sp_function_count_key", FunctionsClickCountBean.class);
        if(functionsClickCountBean != null) {
            Map<String, FunctionClickCount> functionsClickCount = functionsClickCountBean.getFunctionsClickCount();
            Map<String, FunctionClickCount> newClickCounts = null;
            if (!functionsClickCount.isEmpty()) {
                newClickCounts = new HashMap<>();
                for (Map.Entry<String, FunctionClickCount> entry : functionsClickCount.entrySet()) {
                    String key = entry.getKey();
                    FunctionClickCount value = entry.getValue();
                    if(isConfigExists(context, key)) {
                        sortMap.put(key, value.getCount());
                        newClickCounts.put(key,value);
                    }
                }
                functionsClickCountBean.setFunctionsClickCount(newClickCounts);
                SharedPreferencesUtil.putObject("sp_function_count_key", functionsClickCountBean);
            }
        }
        return sortMap;
    }
    /**
     * Reloads the counts and prunes the red-point flags only once each time isVisibleFlag is
     * raised. It clears the flag, so later tree rebuilds reuse the counts already in memory.
     */
    private void refreshClickCounts(Context context) {
        if(AppConstants.isVisibleFlag) {
            AppConstants.isVisibleFlag = false;
            //刷新点击次数
            functionClickCounts = loadClickCounts(context);
            //---- 清理小红点
            cleanRedPoints(context);
        }
        // Reorders the counts with MapValueSorter.sortByValue; getTopClickedConfigs takes items in
        // exactly this order.
        if(!functionClickCounts.isEmpty()) {
            //对map 按 value 排序
            functionClickCounts = MapValueSorter.sortByValue(functionClickCounts);
        }
    }
    /**
     * Walks the counts in their current order and keeps up to 10 ids that resolve to a leaf
     * through findConfigById. Ids that are parents, or are no longer in the tree, are skipped
     * without using a slot. Example: the order [A, B, C] with B a parent node gives [A, C].
     * Returns an empty list when the counts were never loaded.
     */
    private List<PreMainMenuConfig> getTopClickedConfigs(Context context) {
        //前10个 PreMainMenuConfig
        List<PreMainMenuConfig> topClickedConfigs = new ArrayList<>();
        topClickedConfigs.clear();
        if(functionClickCounts != null) {
            for (Map.Entry<String, Integer> entry : functionClickCounts.entrySet()) {
                String id = entry.getKey();
                int count = entry.getValue();
                PreMainMenuConfig preMainMenuConfig = findConfigById(context, id);
                if (topClickedConfigs.size() < 10 && preMainMenuConfig != null) {
                    topClickedConfigs.add(preMainMenuConfig);
                    continue;
                }
                if (topClickedConfigs.size() >= 10) {
                    break;
                }
            }
        }
        return topClickedConfigs;
    }
    /**
     * Rewrites the stored red-point map as a new bean, keeping only ids that still exist in the
     * configs. An absent or empty stored map is left as it is.
     */
    private void cleanRedPoints(Context context) {
        FunctionsRedPointBean functionsRedPointBean = SharedPreferencesUtil.getObject("sp_function_hide_redpoint_key", FunctionsRedPointBean.class);
        if(functionsRedPointBean != null) {
            Map<String, Boolean> functionsShowRedoint = functionsRedPointBean.getFunctionsShowRedoint();
            Map<String, Boolean> newShowRedoint = null;
            if (!functionsShowRedoint.isEmpty()) {
                newShowRedoint = new HashMap<>();
                for (Map.Entry<String, Boolean> entry : functionsShowRedoint.entrySet()) {
                    String key = entry.getKey();
                    boolean value = entry.getValue();
                    if(isConfigExists(context, key)) {
                        newShowRedoint.put(key,value);
                    }
                }
                FunctionsRedPointBean newRedPointBean = new FunctionsRedPointBean();
                newRedPointBean.setFunctionsShowRedoint(newShowRedoint);
                SharedPreferencesUtil.putObject("sp_function_hide_redpoint_key", newRedPointBean);
            }
        }
    }
    /**
     * Prefers the downloaded PreMainMenu.json over the bundled asset of the same name, and parses
     * only while nothing usable is cached. Returns null when neither source has text.
     */
    public PreMainMenu loadPreMainMenu(Context context) {
        if (preMainMenu == null || preMainMenu.getResult() == null) {
            String preMainMenuStr = FileStorage.readFile(context, "PreMainMenu.json");
            if(TextUtils.isEmpty(preMainMenuStr)) {
                preMainMenuStr = FileUtil.readAssetText(context, "PreMainMenu.json");
                if(!TextUtils.isEmpty(preMainMenuStr)) {
                    preMainMenu = JSON.parseObject(preMainMenuStr, PreMainMenu.class);
                }
            }else{
                preMainMenu = JSON.parseObject(preMainMenuStr, PreMainMenu.class);
            }
        }
        return preMainMenu;
    }

    /**
     * Returns the leaf node with this id, searching the first, second and third levels of the
     * tree. A node with children never matches, so a parent's id gives null. Builds the tree when
     * none is cached, and returns null for an empty id.
     */
    public PreMainMenuConfig findConfigById(Context context, String id) {
        if(TextUtils.isEmpty(id)) {
            return null;
        }
        List<PreMainMenuConfig> list = getMenuTree(context, false);
        if(list != null && list.size() > 0) {
            for (PreMainMenuConfig config : list) {
                // The common-function node holds copies that carry real ids; skipping it makes
                // lookups return the original nodes.
                if("common_function_id".equals(config.getId())) {
                    continue;
                }
                List<PreMainMenuConfig> configResults = config.getResults();
                if(id.equals(config.getId()) && (configResults == null || configResults.size() == 0)) {
                    return config;
                }
                if(configResults != null && configResults.size() > 0) {
                    for(PreMainMenuConfig configResult : configResults) {
                        if(id.equals(configResult.getId()) && (configResult.getResults() == null || configResult.getResults().size() == 0)) {
                            return configResult;
                        }
                        if (configResult.getResults() != null && configResult.getResults().size() > 0) {
                            for (PreMainMenuConfig result : configResult.getResults()) {
                                if (id.equals(result.getId()) && (result.getResults() == null || result.getResults().size() == 0)) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Rebuilds when no tree is cached or isRefresh is true, linking the three levels by path
     * prefix. The nodes are the objects held in the cached preMainMenu, so the types, children,
     * red-point and bottom-line flags set here stay on them across rebuilds.
     */
    public List<PreMainMenuConfig> getMenuTree(Context context, boolean isRefresh) {
        if(menuTree == null || isRefresh) {
            // The field is assigned before building because getTopClickedConfigs, called during
            // this rebuild, reaches findConfigById. That method calls getMenuTree with isRefresh
            // false and gets this tree back instead of starting a nested rebuild.
            menuTree = new ArrayList<>();
            menuTree.clear();
            List<PreMainMenuConfig> level1Nodes = getConfigsByLevel(context,0);
            List<PreMainMenuConfig> level2Nodes = getConfigsByLevel(context,1);
            List<PreMainMenuConfig> level3Nodes = getConfigsByLevel(context,2);
            for(int i = 0; i < level1Nodes.size(); i++) {
                PreMainMenuConfig b1 = level1Nodes.get(i);
                b1.setType("type_first_level");
                List<PreMainMenuConfig> level2 = new ArrayList<>();
                for(PreMainMenuConfig b2 : level2Nodes) {
                    // A child belongs to a parent when its path starts with the parent's path plus
                    // "/". Example: parent "01" takes "01/03" but not "011/02".
                    String keyWord1 = b1.getPath() + "/";
                    if(b2.getPath().startsWith(keyWord1)) {
                        b2.setType("type_second_level");
                        String keyWord2 = b2.getPath() + "/";
                        List<PreMainMenuConfig> level3 = new ArrayList<>();
                        level3.clear();
                        for(PreMainMenuConfig b3 : level3Nodes) {
                            String path = b3.getPath();
                            // An empty or null path ends the scan of third-level nodes for this
                            // parent, so nodes after it in sorted order are not attached here.
                            if(TextUtils.isEmpty(path)) {
                                break;
                            }
                            if(path.startsWith(keyWord2) &&  b3.isEnabled()) {
                                b3.setType("type_thrid_level");
                                level3.add(b3);
                            }
                        }
                        b2.setResults(level3);
                        level2.add(b2);
                    }
                }
                // A first-level node with children starts at isNew "0". It becomes "1" when any
                // child has isNew "1" and hasRedPoint returns false for that child. A first-level
                // node without children keeps its own isNew.
                if(level2.size() > 0) {
                    //任一二级节点需展示红点且未被隐藏时，一级节点也展示红点
                    b1.setIsNew("0");
                    for(int k = 0; k < level2.size(); k++) {
                        PreMainMenuConfig b2 = level2.get(k);
                        if("1".equals(b2.getIsNew())) {
                            //红点是否已被隐藏
                            if(!hasRedPoint(b2)) {
                                b1.setIsNew("1");
                            }
                        }
                        // The last child of each parent, and the last first-level node below, are
                        // given no bottom line.
                        if(k == level2.size() -1) {
                            b2.setShowBottomLine(false);
                        }
                    }
                }
                if(i == level1Nodes.size() - 1) {
                    b1.setShowBottomLine(false);
                }
                b1.setResults(level2);
                menuTree.add(b1);
            }
            //刷新顺序
            refreshClickCounts(context);
            // refreshClickCounts has just run on the finished tree, so findConfigById inside
            // getTopClickedConfigs can resolve ids against it.
            if(AppConstants.isPendingFlag) {
                //插入常用功能 子节点
                List<PreMainMenuConfig> topClickedConfigs = getTopClickedConfigs(context);
                List<PreMainMenuConfig> newChildConfigs = new ArrayList<>();
                for(PreMainMenuConfig item : topClickedConfigs) {
                    // Copies are made so the originals keep their own level, type and place in the
                    // tree. A copy takes only the id, title, isNew and icon.
                    PreMainMenuConfig config = new PreMainMenuConfig();
                    config.setId(item.getId());
                    config.setTitle(item.getTitle());
                    config.setLevel(1);
                    config.setIsNew(item.getIsNew());
                    config.setIcon(item.getIcon());
                    config.setType("type_second_level");
                    newChildConfigs.add(config);
                }
                PreMainMenuConfig firstConfig = menuTree.get(0);
                firstConfig.setResults(newChildConfigs);
            }
        }
        return menuTree;
    }
    /**
     * Colors red every case-insensitive occurrence of each keyword part in fullText, then sets the
     * result on textView.
     */
    public void highlightText(Context context, String keyWord, String fullText, TextView textView) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fullText);
        // English splits the keyword at "-", space or "/", and the Chinese settings split it into
        // single characters. Any other language leaves no parts, so nothing is colored.
        String[] keyWords = new String[]{};
        String language = LanguageUtil.getSavedLanguage(context);
        switch (language){
            case "en":
                keyWords = keyWord.split("-| |/");
                break;
            case "zh_CN":
            case "zh_TW":
                keyWords = new String[keyWord.length()];
                for(int i = 0; i < keyWord.length(); i++) {
                    keyWords[i] = keyWord.substring(i, i+1);
                }
                break;
        }

        for(int i = 0; i < keyWords.length; i++) {
            String keyWordItem= keyWords[i].toLowerCase();
            fullText = fullText.toLowerCase();
            // Pattern.quote makes regex characters in a part match literally. Example: keyword
            // "Fund transfer" on "Transfer of funds" colors 0 to 8 for "transfer" and 12 to 16 for
            // "fund".
            Pattern pattern = Pattern.compile(Pattern.quote(keyWordItem));
            Matcher matcher = pattern.matcher(fullText);
            while (matcher.find()) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorRed)),
                        matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannableStringBuilder);
    }

    /**
     * Replaces the cached menu without rebuilding menuTree; call getMenuTree with isRefresh true
     * for the tree to reflect it.
     */
    public void setPreMainMenu(PreMainMenu preMainMenu) {
        this.preMainMenu = preMainMenu;
    }

    /**
     * Used by SearchKeyWordCallback to install a freshly downloaded keyword set, which
     * getHotKeyWords then reads instead of storage.
     */
    public void setSearchKeyWordBean(SearchKeyWordBean searchKeyWordBean) {
        this.searchKeyWordBean = searchKeyWordBean;
    }

    /**
     * Returns the flag stored for the id under "sp_function_hide_redpoint_key", or false when none
     * is stored. hideRedPoint stores true, and getMenuTree treats true as the red point having
     * been hidden.
     */
    public boolean hasRedPoint(PreMainMenuConfig config) {
        boolean isShow = false;
        FunctionsRedPointBean functionsRedPointBean = SharedPreferencesUtil.getObject("sp_function_hide_redpoint_key", FunctionsRedPointBean.class);
        if(functionsRedPointBean != null) {
            Map<String, Boolean> functionsShowRedoint = functionsRedPointBean.getFunctionsShowRedoint();
            if(functionsShowRedoint.containsKey(config.getId())) {
                isShow = functionsShowRedoint.get(config.getId());
            }
        }
        return isShow;
    }

    /**
     * Returns up to 10 keywords for the saved language, sorted with KeyWord as the comparator, or
     * null when no keyword data could be loaded. Example: 14 keywords for zh_CN give the first 10
     * after sorting. The language mapping is the same as in loadMenuConfigs.
     */
    public List<KeyWord> getHotKeyWords(Context context) {
        List<KeyWord> keyWords = null;
        if(loadSearchKeyWords(context) == null) {
            return null;
        }
        List<KeyWord> tmp = new ArrayList<>();
        tmp.clear();
        keyWords = new ArrayList<>();
        keyWords.clear();
        String language = LanguageUtil.getSavedLanguage(context);
        SearchKeyWordBean.ResultBean resultBean = loadSearchKeyWords(context).getResult();
        switch (language){
            case "en":
                if(resultBean.getEn_US() != null) {
                    tmp.addAll(resultBean.getEn_US());
                }
                break;
            case "zh_CN":
                if(resultBean.getZh_CN() != null) {
                    tmp.addAll(resultBean.getZh_CN());
                }
                break;
            case "zh_TW":
                if(resultBean.getZh_HK() != null) {
                    tmp.addAll(resultBean.getZh_HK());
                }
                break;
            default:
                if(resultBean.getZh_HK() != null) {
                    tmp.addAll(resultBean.getZh_HK());
                }
                break;
        }
        Collections.sort(tmp, new KeyWord());
        int size = tmp.size() < 10 ? tmp.size(): 10;
        for(int k = 0; k < size; k ++) {
            keyWords.add(tmp.get(k));
        }
        return keyWords;
    }

    public void recordFunctionClick(Context context,String id) {
        if("0".equals("1") && findConfigById(context, id) != null) {
            recordClick(id);
            if(!AppConstants.isPendingFlag){
                SharedPreferencesUtil.putPreference("can_show_commonfunction_sp_key",true);
            }
        }
    }

    /**
     * Marks the id's red point as hidden by storing true, and creates the stored map on first use.
     */
    public void hideRedPoint(PreMainMenuConfig config) {
        FunctionsRedPointBean functionsRedPointBean = SharedPreferencesUtil.getObject("sp_function_hide_redpoint_key", FunctionsRedPointBean.class);
        if(functionsRedPointBean != null) {
            Map<String, Boolean> functionsShowRedoint = functionsRedPointBean.getFunctionsShowRedoint();
            functionsShowRedoint.put(config.getId(), true);
            functionsRedPointBean.setFunctionsShowRedoint(functionsShowRedoint);
            SharedPreferencesUtil.putObject("sp_function_hide_redpoint_key", functionsRedPointBean);
        }else{
            Map<String, Boolean> functionsShowRedoint = new HashMap<>();
            functionsShowRedoint.put(config.getId(), true);
            FunctionsRedPointBean newRedPointBean = new FunctionsRedPointBean();
            newRedPointBean.setFunctionsShowRedoint(functionsShowRedoint);
            SharedPreferencesUtil.putObject("sp_function_hide_redpoint_key", newRedPointBean);
        }
    }

    /**
     * History is stored as items, each followed by a comma. Example: "b,a," splits to [b, a]
     * because split drops trailing empty strings. An empty value splits to a single "", which is
     * cleared so an empty list is returned.
     */
    public List<String> getSearchHistory(Context context){
        SharedPreferences preferences = context.getSharedPreferences(SEARCH_HISTORY_PREFS, Context.MODE_PRIVATE);
        String history = preferences.getString(HISTORY_KEY,"");
        String[] historyArray = history.split(",");
        List<String> historyList = new ArrayList<>(Arrays.asList(historyArray));
        if(historyList.size() == 1 && historyList.get(0).equals("")) {
            historyList.clear();
        }
        return historyList;
    }
    /**
     * Moves newItem to the front, removing its first earlier copy, and keeps at most MAX_ITEMS
     * entries. Empty or null input is ignored.
     */
    public void addSearchHistory(Context context, String newItem) {
        SharedPreferences preferences = context.getSharedPreferences(SEARCH_HISTORY_PREFS, Context.MODE_PRIVATE);
        if(TextUtils.isEmpty(newItem)) {
            return;
        }
        String history = preferences.getString(HISTORY_KEY, "");
        String[] historyArray = history.split(",");
        List<String> historyList = new ArrayList<>(Arrays.asList(historyArray));
        SharedPreferences.Editor editor = preferences.edit();
        String update = "";
        if (historyList.size() > 0) {
            for (int i = 0; i < historyList.size(); i++) {
                String str = historyList.get(i);
                if(newItem.equals(str)) {
                    historyList.remove(i);
                    break;
                }
            }
            // Example: stored "b,a," with newItem "a" becomes [a, b] and is saved as "a,b,".
            historyList.add(0, newItem);
            // 限制数据量不超过 MAX_ITEMS
            if (historyList.size() > MAX_ITEMS) {
                // One removal is enough: the list held at most MAX_ITEMS entries before one item
                // was prepended, so only the oldest entry drops.
                historyList.remove(historyList.size() - 1);
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < historyList.size(); i++) {
                stringBuilder.append(historyList.get(i));
                stringBuilder.append(",");
            }
            update = stringBuilder.toString();
        } else {
            update = newItem + ",";
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate getSearchHistory sees the new value.
        editor.putString(HISTORY_KEY, update);
        editor.apply();
    }
    /**
     * Clears every key in the search_history preferences file, not just the history entry.
     */
    public void clearSearchHistory(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SEARCH_HISTORY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

}
