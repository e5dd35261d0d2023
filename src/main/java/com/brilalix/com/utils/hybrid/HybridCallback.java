/*
 * Abstract receiver for the stages of one dispatched call. The hooks with empty bodies are
 * optional, but every subclass must implement actionNotFound and errorMsg, so each one handles an
 * unmatched method and a failure.
 */
package com.brilalix.com.utils.hybrid;

/**
 * 负责接收回调数据,回调顺序:
 *      1.getUrl(url)
 *      2.getActionName(methodName)
 *      3.getOldParams(params)
 *      4.getNewParams(params)
 *      5.actionNotFound(methodName,params)/errorMsg(e)
 */
public abstract class HybridCallback {
    public void getActionName(String actionName) {
    }

    /***
     * @param param JS调用时传过来的参数的初始形式
     */
    public void getOldParams(String param) {
    }

    public abstract void actionNotFound(String methodName, String param);

    /***
     * @param param 解析url中的参数后转换成的JSONObject字符串
     */
    public void getNewParams(String param) {
    }

    public void getUrl(String url) {
    }

    public abstract void errorMsg(Exception e);
}
