package com.qualevik.fido.client.sdk.auth.transaction;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.Transaction;

/**
 * Transaction selector which chooses a Transaction based on the available display size.
 */
public class DisplayTransactionSelector implements TransactionSelector {

    /**
     * Score how well a transaction matches the available display
     *
     * @param transaction transaction to score
     * @param size display size
     * @return scoring, minimum is 1.0, lower is a closer match
     */
    private double scoreScale(Transaction transaction, DisplaySize size) {
        // PNG width and height are cast to int before scoring.
        DisplaySize transactionSize =
                new DisplaySize((int) transaction.tcDisplayPNGCharacteristics.width,
                        (int) transaction.tcDisplayPNGCharacteristics.height);
        // This is the smaller of the two axis ratios. A 1080x1920 display with a 540x960 PNG gives
        // min(2.0, 2.0) = 2.0. A 2160x1920 PNG gives min(0.5, 1.0) = 0.5.
        double scaleFactor =
                Math.min((double) size.getWidth() / transactionSize.getWidth(),
                        (double) size.getHeight() / transactionSize.getHeight());
        // reverse the scale factor, if less than one.
        if (scaleFactor < 1) {
            // After inversion, 0.5 becomes 2.0, so halving and doubling score the same. 1.0 is an
            // exact fit on the limiting axis.
            scaleFactor = 1 / scaleFactor;
        }
        return scaleFactor;
    }

    /**
     * @return current display size
     */
    private DisplaySize currentDisplaySize() {
        DisplaySize displaySize;
        WindowManager wm =
                (WindowManager) SdkContext.getInstance().getContext()
                        .getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize exists from API 13. Older devices fall back to Display.getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            displaySize = new DisplaySize(size.x, size.y);
        } else {
            Display display = wm.getDefaultDisplay();
            displaySize = new DisplaySize(display.getWidth(), display.getHeight());
        }
        return displaySize;
    }

    /**
     * Choose better PNG candidate between two to match the current screen size better.
     *
     * @param current reference transaction to compare
     * @param candidate candidate transaction to compare
     * @param size display size to match to
     * @return transaction to select
     */
    private Transaction pickBetter(Transaction current, Transaction candidate, DisplaySize size) {
        // Both transactions are checked here. Either one without PNG characteristics aborts the
        // whole selection.
        if (candidate.tcDisplayPNGCharacteristics == null
                || current.tcDisplayPNGCharacteristics == null) {
            SdkLogger.error("No display PNG characteristics in transaction content.");
            throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.INVALID_TRANSACTION_CONTENT);
        } else {
            Transaction result;
            // A greater bit depth wins outright. Otherwise, even when the candidate's depth is
            // lower, the closer scale decides.
            if (candidate.tcDisplayPNGCharacteristics.bitDepth
                    > current.tcDisplayPNGCharacteristics.bitDepth) {
                result = candidate;
            } else {
                double currentScaleFactor = scoreScale(current, size);
                double candidateScaleFactor = scoreScale(candidate, size);
                // On equal scores the current transaction is kept, so the earlier one in the array
                // wins.
                result = (candidateScaleFactor < currentScaleFactor) ? candidate : current;
            }
            return result;
        }
    }

    /**
     * Any image/png entry beats text/plain, and the first text/plain is kept among texts. An
     * unknown content type throws even after a match has been found.
     */
    @Override public Transaction selectTransaction(AuthenticationRequest request) {
        // prefer the PNG transaction best matching the display, or text/plain otherwise.
        Transaction transaction = null;
        DisplaySize currentDisplay = null;
        if (request.transaction != null) {
            for (Transaction t : request.transaction) {
                switch (t.contentType) {
                    case "image/png":
                        // The display is measured lazily, at most once, and only when a PNG is
                        // present.
                        if (currentDisplay == null) {
                            currentDisplay = currentDisplaySize();
                        }
                        if (transaction == null || transaction.contentType.equals("text/plain")) {
                            transaction = t;
                        } else {
                            transaction = pickBetter(transaction, t, currentDisplay);
                        }
                        break;
                    case "text/plain":
                        if (transaction == null) {
                            transaction = t;
                        }
                        break;
                    default:
                        SdkLogger.error("Unrecognised transaction content type: " + t.contentType);
                        throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.INVALID_TRANSACTION_CONTENT);
                }
            }
        }
        // A null array, an empty array, or one with no usable entry all end in
        // INVALID_TRANSACTION_CONTENT.
        if (transaction == null) {
            SdkLogger.error("Empty transaction array.");
            throw new UafProcessingException(com.qualevik.fido.client.sdk.core.Error.INVALID_TRANSACTION_CONTENT);
        }
        return transaction;
    }

    /**
     * Screen dimensions.
     */
    private class DisplaySize {
        private int width;

        private int height;

        public DisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
