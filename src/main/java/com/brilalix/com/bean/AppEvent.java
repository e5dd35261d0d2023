/*
 * Holds one process-wide record of an incoming launch event (PDF path and name, push bundle, data
 * URI, action and type) for other code to read later. getInstance creates the single instance
 * lazily with double-checked locking. The setters for the PDF fields, type and push bundle also
 * log non-null values at debug level. clearData resets every field to null.
 */
package com.brilalix.com.bean;

import android.net.Uri;
import android.os.Bundle;

import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.Logger;

public class AppEvent {

    private String pdfPath;
    private String pdfName;
    private Bundle pushBundle;
    private Uri data;
    private String action;
    private String type;
    private static AppEvent appEvent;

    public static AppEvent getInstance(){
        if (appEvent == null) {
            synchronized (AppUtils.class) {
                if (appEvent == null) {
                    appEvent = new AppEvent();
                }
            }
        }
        return appEvent;
    }

    public String getPdfName(){
        return pdfName;
    }

    public String getPdfPath(){
        return pdfPath;
    }

    public Bundle getPushBundle(){
        return pushBundle;
    }

    public Uri getData(){
        return data;
    }

    public String getAction(){
        return action;
    }

    public String getType(){
        return type;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
        if(pdfName != null){
            Logger.debug("AppEvent", pdfName);
        }
    }

    public void setPdfPath(String pdfPath) {
        this.pdfPath = pdfPath;
        if(pdfPath != null){
            Logger.debug("AppEvent", pdfPath);
        }
    }

    public void setData(Uri data){
        this.data = data;
    }

    public void setAction(String action){
        this.action = action;
    }

    public void setType(String type){
        this.type = type;
        if(type != null){
            Logger.debug("AppEvent", type);
        }
    }

    public void setPushBundle(Bundle pushBundle) {
        this.pushBundle = pushBundle;
        // Only a fixed word is logged for the bundle, not its contents.
        if(pushBundle != null){
            Logger.debug("AppEvent", "pushBundle");
        }
    }

    /**
     * Resets all six fields to null so an event already handled is not read again; the shared
     * instance itself is kept.
     */
    public void clearData(){
        pdfPath = null;
        pdfName = null;
        pushBundle = null;
        data = null;
        action = null;
        type = null;
        Logger.debug("AppEvent", "clear data");
    }
}
