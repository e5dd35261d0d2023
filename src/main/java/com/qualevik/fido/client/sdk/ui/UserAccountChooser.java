/*
 * Launches ChooseAccountActivity with the accounts as JSON in the "userAccountInfos" extra and
 * delivers the choice to a callback once the parent forwards its activity result. A chosen account
 * comes back as JSON in "chosenUserAccount", is decoded, and is kept so getUserName can return it
 * later. A cancel is reported as a failure with a localized message, and the callback is cleared
 * after each matching result.
 */
package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.qualevik.fido.client.sdk.core.IChooseAccount;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.resources.R;
import com.google.gson.Gson;

public class UserAccountChooser extends AbstractFidoSdkUI implements IChooseAccount {

    private Gson gson = new Gson();
    IChooseAccountCallback callback;
    AccountInfo accountInfo;

    public UserAccountChooser(Activity parentActivity, int requestCode) {
        super(parentActivity, requestCode);
    }

    @Override
    public void chooseAccount(AccountInfo[] userAccountInfos, IChooseAccountCallback callback) {

        if (!isInitialised()) {
            return;
        }

        // Cleared before launching, so getUserName returns null until this request produces a new
        // choice.
        accountInfo = null;

        Intent launch = new Intent(getActivity(), ChooseAccountActivity.class);

        launch.putExtra("userAccountInfos", gson.toJson(userAccountInfos));

        getActivity().startActivityForResult(launch, getRequestCode());

        this.callback = callback;
    }

    public String getUserName() {
        if (accountInfo != null) {
            return accountInfo.getUserName();
        }

        return null;
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {

        if (callback == null) {
            return;
        }

        if (requestCode == getRequestCode()) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // data is dereferenced, so RESULT_OK must come with an intent. An OK without
                    // this extra is reported as completion with null rather than as a failure.
                    String userAccount = data.getStringExtra("chosenUserAccount");
                    if (userAccount == null) {
                        callback.onChooseAccountComplete(null);
                        break;
                    } else {
                        accountInfo = gson.fromJson(userAccount, AccountInfo.class);
                        callback.onChooseAccountComplete(accountInfo);
                        break;
                    }
                // A cancel is treated as unexpected and goes to onChooseAccountFailed, unlike an
                // OK without an account.
                case Activity.RESULT_CANCELED:
                    if (callback != null) {
                        callback.onChooseAccountFailed(SdkContext.getInstance().getContext().getString(R.string.ui_activity_unexpected_cancel));
                    }
                    break;
            }

            // Cleared after any matching result code, including codes other than OK and CANCELED,
            // which get no callback at all.
            callback = null;
        }
    }
}
