/*
 * Turns a Transaction's base64url-encoded content into a TransactionContent for display, choosing
 * a PNG bitmap or plain text by the declared MIME content type. An unsupported type, missing
 * content or a decoding error is logged and returned as a TransactionContent that carries the
 * error message in place of the content.
 */
package com.qualevik.fido.client.sdk.transaction;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qualevik.resources.R;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.uaf.UafMessageUtils;

public class TransactionUtils {

    public static TransactionContent getTransactionContent(Transaction transaction) {

        if (transaction == null) {
            throw new NullPointerException("transaction is null.");
        }

        // Any error result produced after the first switch keeps the detected type, so callers
        // still know what kind of content was expected. The default case returns Unknown directly.
        TransactionContent.Type resultType = TransactionContent.Type.Unknown;
        Resources resources = SdkContext.getInstance().getContext().getResources();

        // Identify the type of transaction content
        switch (transaction.contentType) {

            // A null contentType makes this String switch throw NullPointerException outside the
            // try below. Matching is exact and case-sensitive, so "IMAGE/PNG" or "text/plain;
            // charset=utf-8" fall to default.
            case "image/png":
                resultType = TransactionContent.Type.PngImage;
                break;

            case "text/plain":
                resultType = TransactionContent.Type.Text;
                break;

            default:
                // The Content Type could not be handled
                String result = String.format(resources.getString(R.string.unhandled_transaction_content_type), transaction.contentType);
                SdkLogger.error(result);
                return new TransactionContent(TransactionContent.Type.Unknown, result);
        }

        // Identify content value
        if (transaction.content == null) {
            // Here the type is known but the content is missing, so the message is returned under
            // the detected type, for example Text with the null-content string.
            String result = resources.getString(R.string.null_transaction_content);
            SdkLogger.error(result);
            return new TransactionContent(resultType, result);
        }

        try {

            // Process the content as the given type indicates

            TransactionContent result;

            switch (transaction.contentType) {

                case "image/png":

                    // The base64url decode runs outside the inner try, so a failure here is caught
                    // by the outer handler; the inner one covers only bitmap decoding.
                    byte[] binaryData = UafMessageUtils.decodeBase64URL(transaction.content);
                    Bitmap bitmap;

                    try {
                        bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    } catch (Exception ex) {
                        String message = resources.getString(R.string.invalid_png_image_transaction_content);
                        SdkLogger.error(message);
                        SdkLogger.error(SdkLogger.getStackTrace(ex));
                        return new TransactionContent(resultType, message);
                    }

                    result = new TransactionContent(resultType, bitmap);
                    break;

                case "text/plain":

                    // The decoded bytes become text with the platform default charset.
                    String text = new String(UafMessageUtils.decodeBase64URL(transaction.content));
                    result = new TransactionContent(text);
                    break;

                default:
                    // The Content Type could not be handled -> this case should never appear since this situation is already handled above
                    result = new TransactionContent(TransactionContent.Type.Unknown, "Programming error. This line should never be reached");
                    break;
            }

            return result;

        } catch (Exception ex) {
            // Catches decoding failures from either branch and, like the other error paths, hands
            // the message back as the content under the detected type.
            String message = "Failed to decode transaction content: " + ex.getMessage();
            SdkLogger.error(message);
            SdkLogger.error(SdkLogger.getStackTrace(ex));
            return new TransactionContent(resultType, message);
        }
    }
}
