/*
 * Parses the top-search-keywords response into a SearchKeyWordBean with fastjson and, when the
 * bean is complete, saves and caches it for MenuDataManager. parseNetworkResponse delegates to
 * parseKeyWords, so the request's callback receives the returned bean whether or not it is
 * complete.
 */
package com.brilalix.com.widget.leftmenu.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.utils.FileStorage;
import com.brilalix.com.widget.leftmenu.bean.SearchKeyWordBean;
import com.brilalix.com.widget.leftmenu.keyboard.MenuDataManager;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Response;

public class SearchKeyWordCallback extends BOCExternalCallback {
    private Context context;
    public SearchKeyWordCallback(Context context) {
        super(context);
        this.context = context;
    }

    public SearchKeyWordBean parseKeyWords(Response response) throws IOException {
        // The body can be read only once, so this one string feeds both the parse and the file
        // write.
        String result = response.body().string();
        SearchKeyWordBean searchKeyWordBean = JSON.parseObject(result, SearchKeyWordBean.class);
        // Only a set with non-empty en_US, zh_CN and zh_HK lists replaces TopSearchKeywords.json,
        // which MenuDataManager reads first, and the in-memory bean. A response with any of those
        // lists empty is still returned but leaves both untouched.
        if(searchKeyWordBean != null && searchKeyWordBean.getResult() != null && searchKeyWordBean.getResult().getEn_US() != null && searchKeyWordBean.getResult().getZh_CN() != null && searchKeyWordBean.getResult().getZh_HK() != null && searchKeyWordBean.getResult().getZh_HK().size() > 0 && searchKeyWordBean.getResult().getZh_CN().size() > 0 && searchKeyWordBean.getResult().getEn_US().size() > 0){
            FileStorage.writeFile(context, result,"TopSearchKeywords.json");
            MenuDataManager.getInstance().setSearchKeyWordBean(searchKeyWordBean);
        }
        return searchKeyWordBean;
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseKeyWords(response);
    }
}
