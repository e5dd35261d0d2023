/*
 * Reads the device contacts off the main thread and passes them to MainAction.sendContactsData
 * with code "00". If reading or sending throws, onPostExecute acts on the flag passed to execute:
 * it either shows a dialog leading to the app settings screen or sends code "99" with an empty
 * list. The context must be a MainActivity, since the dialog's settings button casts it to reach
 * the current fragment.
 */
package com.brilalix.com.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.brilalix.com.R;
import com.brilalix.com.action.MainAction;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.utils.ContactsUtils;
import com.brilalix.com.utils.LanguageUtil;

import java.util.ArrayList;

public class ContactsTask extends AsyncTask<Boolean, String, Boolean> {
    private Context context;
    private MainAction mainAction;
    /**
     * Copied from the first execute argument in doInBackground and read later in onPostExecute.
     */
    private boolean granted;

    public ContactsTask(Context context, MainAction mainAction) {
        this.context = context;
        this.mainAction = mainAction;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        // execute must be given at least one Boolean; with none, params[0] throws before the try.
        granted = params[0];
        try {
            mainAction.sendContactsData("00", ContactsUtils.getInstance().getContacts(context));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void showPermissionDialog(int messageId, int sureId, int canceledId) {
        new AlertDialog.Builder(context).setMessage(LanguageUtil.getLocalizedString(context, messageId))
                .setPositiveButton(LanguageUtil.getLocalizedString(context, sureId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //弹转应用设置页面
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        ((MainActivity) context).getCurrentFragment().startActivityForResult(intent, 4103);
                    }
                })
                .setNegativeButton(LanguageUtil.getLocalizedString(context, canceledId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainAction.sendContactsData("99", new ArrayList<>());
                    }
                }).create().show();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Success needs no further action because the data was already sent from doInBackground.
        if (!aBoolean) {
            if (granted) {
                showPermissionDialog(R.string.request_contacts, R.string.setting, R.string.common_cancel);
            } else {
                mainAction.sendContactsData("99", new ArrayList<>());
            }
        }
    }
}
