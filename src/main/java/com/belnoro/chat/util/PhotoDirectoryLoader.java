package com.belnoro.chat.util;

public class PhotoDirectoryLoader extends androidx.loader.content.CursorLoader {

    /**
     * Passes null as the only superclass argument; protected, so only subclasses or this package
     * can create it.
     */
    protected PhotoDirectoryLoader(){
        super(null);
    }

}
