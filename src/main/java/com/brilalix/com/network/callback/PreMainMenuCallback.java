/*
 * Parses the main-menu JSON response into a PreMainMenu. Only when all three language lists
 * (en_US, zh_CN, zh_HK) are present and non-empty does it save the raw JSON to PreMainMenu.json
 * and hand the object to MenuDataManager. The parsed object is returned either way, so callers may
 * get an incomplete or null menu that was not cached.
 */
package com.brilalix.com.network.callback;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.bean.PreMainMenu;
import com.brilalix.com.utils.FileStorage;
import com.brilalix.com.widget.leftmenu.keyboard.MenuDataManager;
import com.nortato.http.callback.BOCExternalCallback;

import java.io.IOException;

import okhttp3.Response;

public class PreMainMenuCallback extends BOCExternalCallback {

    /**
     * Kept because FileStorage.writeFile below needs a context.
     */
    private Context context;

    public PreMainMenuCallback(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return parsePreMainMenu(response);
    }

    public PreMainMenu parsePreMainMenu(Response response) throws IOException {
        // The raw text is kept because it is both parsed and written unchanged to the file.
        String preMainMenuResultStr = response.body().string();
        PreMainMenu preMainMenuResult = JSON.parseObject(preMainMenuResultStr, PreMainMenu.class);
        if (preMainMenuResult != null && preMainMenuResult.getResult() != null && preMainMenuResult.getResult().getEn_US() != null && preMainMenuResult.getResult().getZh_CN() != null && preMainMenuResult.getResult().getZh_HK() != null) {

            int zhHkSize = preMainMenuResult.getResult().getZh_HK().size();
            int zhCnSize = preMainMenuResult.getResult().getZh_CN().size();
            int enSize = preMainMenuResult.getResult().getEn_US().size();

            // For example, list sizes 5, 5 and 0 skip both the file write and the MenuDataManager
            // update, leaving any earlier stored data untouched.
            if (zhHkSize > 0 && zhCnSize > 0 && enSize > 0) {
                //写入文件
                FileStorage.writeFile(context, preMainMenuResultStr, "PreMainMenu.json");

                //存入数据
                MenuDataManager.getInstance().setPreMainMenu(preMainMenuResult);

            }

        }

        return preMainMenuResult;
    }
}
