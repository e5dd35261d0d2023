package com.nortato.callback;

import com.nortato.http.response.BlackListdataResp;

/** What NortaTo.checkOSBlacklist reports to. */
public abstract class BlackListCheckCallback extends CheckCallback<BlackListdataResp> {
}
