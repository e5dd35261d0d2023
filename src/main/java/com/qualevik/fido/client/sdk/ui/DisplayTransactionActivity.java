/*
 * Shows a transaction for the user to confirm. TransactionDisplayer writes the transaction to a
 * private file before launching this activity, so it does not arrive in the intent.
 * readTransaction loads and deletes that file and parses it as JSON. onCreate then derives
 * displayable content through TransactionUtils and shows either text or a PNG bitmap. OK ends with
 * RESULT_OK, while Cancel and any read or content error end with RESULT_CANCELED. Back presses and
 * touches outside the window are ignored.
 */
package com.qualevik.fido.client.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.transaction.TransactionContent;
import com.qualevik.fido.client.sdk.transaction.TransactionUtils;
import com.qualevik.resources.R;
import com.google.gson.Gson;

import java.io.FileInputStream;

public class DisplayTransactionActivity extends BaseUIActivity {

    private Gson gson = new Gson();
    private Transaction transaction;

    /**
     * Returns false when opening, reading or closing throws. The file is deleted in the finally
     * block on both paths, so it can be read only once.
     */
    private boolean readTransaction() {

        FileInputStream fis = null;
        byte[] b;

        try {
            fis = SdkContext.getInstance().getContext().openFileInput(TransactionDisplayer.TX_FILENAME);

            // The buffer is sized from available(), the byte count the stream reports, and filled
            // by a single read call.
            b = new byte[fis.available()];

            fis.read(b);
        } catch (Throwable e) {
            Log.e("SampleRpApp", "Failed to read transaction data", e);
            return false;
        } finally {
            if (fis != null) { try { fis.close(); } catch (Throwable e) { Log.e("SampleRpApp", "Failed to read transaction data", e); return false; } }
            // Runs even when the read failed, so a broken file is not left behind for the next
            // transaction.
            SdkContext.getInstance().getContext().deleteFile(TransactionDisplayer.TX_FILENAME);
        }

        // Bytes are decoded with the platform default charset. Parsing sits outside the try, so
        // malformed JSON throws from here instead of making the method return false.
        transaction = gson.fromJson(new String(b), Transaction.class);

        return true;
    }

    private void finishWithFailure() {
        Intent output = new Intent();
        setResult(RESULT_CANCELED, output);
        finish();
    }

    private void finishWithSuccess() {
        Intent output = new Intent();
        setResult(RESULT_OK, output);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_transaction);
        setFinishOnTouchOutside(false);

        // A read failure finishes before any view is filled or any button is wired.
        if (readTransaction() == false) {
            Log.e("DAON", "Transaction read error");
            finishWithFailure();
            return;
        }

        final TextView textView = (TextView) findViewById(R.id.textView_transaction);
        final ImageView imageView = (ImageView) findViewById(R.id.imageView_transaction);

        TransactionContent transactionContent = TransactionUtils.getTransactionContent(transaction);

        // Only valid content gets the OK and Cancel handlers; invalid content ends the screen at
        // once.
        if (transactionContent.isValid()) {

            // Exactly one of the two views is made visible, and the other is set to GONE so it
            // takes no layout space.
            switch (transactionContent.getType()) {
                case Text:
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(transactionContent.getText());
                    break;
                case PngImage:
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(transactionContent.getImage());
                    break;
            }

            ((Button) findViewById(R.id.transaction_cancel)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithFailure();
                }
            });

            ((Button) findViewById(R.id.transaction_ok)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishWithSuccess();
                }
            });
        }
        else {
            // Invalid content is reported to the caller as a plain cancel; the error message goes
            // only to the log.
            Log.e("DAON", "Transaction content error: " + transactionContent.getErrorMessage());
            finishWithFailure();
        }
    }
}
