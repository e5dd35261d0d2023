/*
 * Sends image upload results back to a WebView page by calling the JavaScript function
 * fsNativeCallBack through the JsBridge singleton. Most methods build a map holding the method
 * name, a state, an empty errorMessage and a payload. All of them report bridge errors through the
 * inherited callBack.
 */
package com.brilalix.com.action;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.utils.hybrid.JsBridge;

import java.util.HashMap;

public class FileUploadAction extends BaseAction {
    private MbkFragment mbkFragment;
    public FileUploadAction(Fragment fragment) {
        super(fragment);
        // The cast throws ClassCastException unless the fragment passed in is an MbkFragment.
        this.mbkFragment = (MbkFragment) fragment;
    }

    public void uploadImg(WebView webView, String message) {
        // Passes the message as one raw string with no method or state fields, so the page must
        // interpret it on its own.
        JsBridge.getInstance().callWithStringParam(webView, "fsNativeCallBack", message, this.callBack);

    }
    public void uploadImg(WebView webView, String message, String state) {
        HashMap hashMap=new HashMap();
        hashMap.put("method", "fileUpload_uploadImages");
        hashMap.put("state", state);
        hashMap.put("errorMessage", "");
        hashMap.put("result", message);
        JsBridge.getInstance().callWithMapParams(webView, "fsNativeCallBack", hashMap, callBack);
    }

    /**
     * The size comes first here, before the WebView, unlike in the other methods.
     */
    public void uploadPic(String imgSize, WebView webView, String imgBase64, String appFid, String state) {
        HashMap hashMap=new HashMap();
        hashMap.put("method", "fileUpload_getImageFromPhone");
        hashMap.put("state", state);
        hashMap.put("errorMessage", "");
        hashMap.put("imgBase64", imgBase64);
        hashMap.put("appFid", appFid);
        hashMap.put("imgSize", imgSize);
        JsBridge.getInstance().callWithMapParams(webView, "fsNativeCallBack", hashMap, callBack);

    }
    public void uploadBigPic(WebView webView, String message){
        HashMap hashMap=new HashMap();
        hashMap.put("method", "fileUpload_displayBigImage");
        // The state is fixed at "00" here, while the other map-based methods take it from the
        // caller.
        hashMap.put("state", "00");
        hashMap.put("errorMessage", "");
        hashMap.put("imgBase64", message);
        JsBridge.getInstance().callWithMapParams(webView, "fsNativeCallBack", hashMap, callBack);

    }

}
