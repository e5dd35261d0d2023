/*
 * Holds plain state about the current function: its id, whether it has a left menu, the source
 * app, a back id and two string flags. The fields start as null or false, except isCounted and
 * isShowTeachingPage, which hold "Y" until they are set.
 */
package com.brilalix.com.widget.leftmenu.bean;

public class FunctionInfoBean {
    private String currentFnId;
    private boolean hasLeftMenu;
    /**
     * This flag is a string rather than a boolean, and the setter stores any value without
     * checking it.
     */
    private String isCounted = "Y";
    private String srcApp;
    private String backId;
    private String isShowTeachingPage = "Y";

    public String getBackId() {
        return backId;
    }

    public String getCurrentFnId() {
        return currentFnId;
    }

    public String getIsCounted() {
        return isCounted;
    }

    public String getIsShowTeachingPage() {
        return isShowTeachingPage;
    }

    public String getSrcApp() {
        return srcApp;
    }

    public boolean isHasLeftMenu() {
        return hasLeftMenu;
    }

    public void setBackId(String backId) {
        this.backId = backId;
    }

    public void setCurrentFnId(String currentFnId) {
        this.currentFnId = currentFnId;
    }

    public void setHasLeftMenu(boolean hasLeftMenu) {
        this.hasLeftMenu = hasLeftMenu;
    }

    public void setIsCounted(String isCounted) {
        this.isCounted = isCounted;
    }

    public void setIsShowTeachingPage(String isShowTeachingPage) {
        this.isShowTeachingPage = isShowTeachingPage;
    }

    public void setSrcApp(String srcApp) {
        this.srcApp = srcApp;
    }
}
