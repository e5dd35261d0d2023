/*
 * Abstract listener with start, success, failure and finish hooks for a menu URL request;
 * onSuccess receives the parsed MenuUrl.
 */
package com.brilalix.com.network.callback;

import com.brilalix.com.bean.MenuUrl;

/**
 * @ClassName MenuUrlListener
 * @Package com.brilalix.com.network.callback
 */
public abstract class MenuUrlListener {

    public abstract void onStart();

    public abstract void onSuccess(MenuUrl branchDataList);

    public abstract void onFailure(Exception e);

    public abstract void onFinish();




}
