/*
 * Callback that delivers the finished byte arrays together with request and teller numbers, a
 * photo and a check flag.
 */
package com.dalsabex.libproject.callback;

public interface ResultCallback2 {

    void onDone(final byte[] rcgData1,
                final String platRequestNo,
                final byte[] dmData,
                final String tellerNo,
                final byte[] photo,
                final boolean checkFlag);
}
