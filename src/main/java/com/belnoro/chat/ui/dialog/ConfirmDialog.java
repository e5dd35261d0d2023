/*
 * Shows one confirm/cancel dialog at a time through a shared instance. The showing flag makes show
 * a no-op while a dialog is up, and dismiss clears it so the next show builds a fresh dialog.
 */
package com.belnoro.chat.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnoro.chat.R;
import com.lc.commonlib.AppUtil;

public class ConfirmDialog {
    private AlertDialog dialog;

    public interface ConfirmListener{
        void onConfirm();
    }

    private static ConfirmDialog instance;
    private static final Object lock = new Object();

    /**
     * True from dialog.show() until dismiss() succeeds; keeps dialogs from stacking.
     */
    private boolean showing = false;

    private ConfirmDialog(){}

    /**
     * Lazily creates the shared instance, taking the lock only while it is still null.
     */
    public  static ConfirmDialog getInstance(){
        if (instance == null) {
            synchronized (lock) {
                if(instance == null){
                    synchronized (lock){
                        instance = new ConfirmDialog();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Calls while a dialog is already up are ignored, along with their content and listener. The
     * dialog cannot be cancelled by back or outside touch, so only the two buttons close it.
     */
    public void show(Context context, String content, final ConfirmListener listener){
        if(!showing){
            View view = LayoutInflater.from(context).inflate(R.layout.chat_define_dialog_layout, null, false);
            TextView textView = (TextView) view.findViewById(R.id.chat_define_dialog_content_tv);
            textView.setText(content);
            TextView confirmTv = (TextView) view.findViewById(R.id.chat_define_dialog_confirm_btn);
            TextView cancelTv = (TextView) view.findViewById(R.id.chat_define_dialog_cancel_btn);
            confirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before calling the listener resets showing, so the listener may
                    // open a new confirm dialog.
                    dismiss();
                    if(!AppUtil.checkNull(listener)){
                        listener.onConfirm();
                    }
                }
            });
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.show();
            showing = true;
        }
    }

    public void dismiss(){
        if(showing){
            if(!AppUtil.checkNull(dialog)){
                dialog.dismiss();
                dialog = null;
                showing = false;
            }
        }
    }
}
