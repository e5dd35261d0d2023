/*
 * Builds the exit-confirmation dialog in code as a vertical layout holding the message and two
 * buttons. Each button closes the dialog and then calls its own method on the listener passed in.
 */
package com.brilalix.com.widget.idvview;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalix.com.R;

/**
 * Asks whether to leave the ID capture: stay goes back to the camera, exit ends the flow.
 */
public class IdvDialog extends Dialog {

    public interface ExitDialogListener {
        void onStay();

        void onExit();
    }

    public IdvDialog(Context context, final ExitDialogListener listener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(R.string.idv_exit_message);
        layout.addView(message);
        Button stay = new Button(context);
        // Stay takes the cancel id and exit takes the confirm id, so code that looks the buttons
        // up by id finds them under those names.
        stay.setId(R.id.btnCancel);
        stay.setText(R.string.idv_exit_stay);
        stay.setOnClickListener(v -> {
            // Dismissing first means the listener runs with the dialog already closed, so it can
            // leave the screen without a dialog left on top.
            dismiss();
            listener.onStay();
        });
        layout.addView(stay);
        Button exit = new Button(context);
        exit.setId(R.id.btnConfirm);
        exit.setText(R.string.idv_exit_leave);
        exit.setOnClickListener(v -> {
            dismiss();
            listener.onExit();
        });
        layout.addView(exit);
        setContentView(layout);
    }
}
