package com.belnoro.chat.util;

import com.lc.commonlib.App;

public class PhotoDirectoryLoader extends androidx.loader.content.CursorLoader {

    /**
     * Passes the SDK's application context as the only superclass argument; protected, so only
     * subclasses or this package can create it.
     */
    protected PhotoDirectoryLoader(){
        super(App.getAppCtx());
    }

}
