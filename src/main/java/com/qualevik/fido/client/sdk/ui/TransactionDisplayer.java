/*
 * Starts DisplayTransactionActivity for a transaction and reports the outcome to a callback. The
 * transaction is written as JSON to a private file named TX_FILENAME, which the activity reads and
 * deletes. The parent activity must forward its activity results to processActivityResult. The
 * callback and transaction wait in fields between launch and result and are then cleared, so a
 * second call before the result replaces the pending pair.
 */
package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualevik.fido.client.sdk.core.IDisplayTransaction;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.google.gson.Gson;

import java.io.FileOutputStream;

public class TransactionDisplayer extends AbstractFidoSdkUI implements IDisplayTransaction {

    private Gson gson = new Gson();

    IDisplayTransactionCallback callback;
    Transaction transaction;

    /**
     * DisplayTransactionActivity opens the same file name, so both sides must use this constant.
     */
    public static final String TX_FILENAME = "txc.dat";

    public TransactionDisplayer(Activity parentActivity, int requestCode) {
        super(parentActivity, requestCode);
    }

    /**
     * On failure the callback is told here, so displayTransaction only has to return. If close
     * throws after a successful write, the return in finally overrides the earlier true.
     */
    private boolean storeTransaction(Transaction transaction, IDisplayTransactionCallback callback) {

        FileOutputStream fos = null;

        try {
            fos = SdkContext.getInstance().getContext().openFileOutput(TX_FILENAME, Context.MODE_PRIVATE);
            fos.write(gson.toJson(transaction).getBytes());

            return true;
        } catch (Throwable e) {
            Log.e("SampleRpApp", "Failed to store transaction data", e);
            callback.onDisplayTransactionFailed("Failed to store transaction data");
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable e) { Log.e("SampleRpApp", "Failed to store transaction data", e); callback.onDisplayTransactionFailed("Failed to store transaction data"); return false; }
        }

        return false;
    }

    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {

        // If the UI is not initialised, the method returns without notifying the callback.
        if (!isInitialised()) {
            return;
        }

        if (!storeTransaction(transaction, callback)) {
            return;
        }

        Intent launch = new Intent(getActivity(), DisplayTransactionActivity.class);

        getActivity().startActivityForResult(launch, getRequestCode());

        // Set after launching; processActivityResult ignores every result while callback is null.
        this.callback = callback;
        this.transaction = transaction;
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data) {

        if (callback == null) {
            return;
        }

        if (requestCode == getRequestCode()) {
            // The file is deleted on every matching result, whether or not the activity already
            // removed it.
            SdkContext.getInstance().getContext().deleteFile(TX_FILENAME);
            switch (resultCode) {
                case Activity.RESULT_OK:
                    callback.onDisplayTransactionComplete(transaction);
                    break;
                case Activity.RESULT_CANCELED:
                    // Cancel is reported as completion with a null transaction, not through
                    // onDisplayTransactionFailed.
                    callback.onDisplayTransactionComplete(null);
                    break;
            }
            callback = null;
            transaction = null;
        }
    }
}
