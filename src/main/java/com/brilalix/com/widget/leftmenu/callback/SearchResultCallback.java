/*
 * Parses a search response body as a JSON array of SearchResultBean with fastjson and returns the
 * list through parseNetworkResponse, without storing or caching it.
 */
package com.brilalix.com.widget.leftmenu.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.widget.leftmenu.bean.SearchResultBean;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;

public class SearchResultCallback extends BOCExternalCallback {
    public SearchResultCallback(Context context) {
        super(context);
    }

    public List<SearchResultBean> parseResults(Response response) throws IOException {
        String result = response.body().string();
        return JSON.parseArray(result, SearchResultBean.class);
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parseResults(response);
    }
}
