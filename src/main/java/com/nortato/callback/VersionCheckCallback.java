package com.nortato.callback;

import com.nortato.http.response.VersionResp;

/** What NortaTo.checkVersion reports to. */
public abstract class VersionCheckCallback extends CheckCallback<VersionResp> {
}
