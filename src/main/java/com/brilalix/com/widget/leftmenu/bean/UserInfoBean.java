/*
 * Plain holder for three strings (the last-login tip, the login status and the user name), each
 * null until set and stored without checks.
 */
package com.brilalix.com.widget.leftmenu.bean;

public class UserInfoBean {

    private String lastLoginTip;
    private String loginStatus;
    private String userName;

    public String getLastLoginTip() {
        return lastLoginTip;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public String getUserName() {
        return userName;
    }

    public void setLastLoginTip(String lastLoginTip) {
        this.lastLoginTip = lastLoginTip;
    }

    public void setLoginStatus(String loginStatus) {
        this.loginStatus = loginStatus;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
