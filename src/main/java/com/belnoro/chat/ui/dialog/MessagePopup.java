/*
 * Builds a small popup with copy, select and delete buttons that forward taps to a
 * MessageActionListener. show creates and configures a new PopupWindow and binds the buttons.
 * dismiss closes the window only while it is showing, and release dismisses it and then drops the
 * window and listener.
 */
package com.belnoro.chat.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnoro.chat.R;
import com.lc.commonlib.DisplayUtil;

public class MessagePopup {
    /**
     * Each button checks this for null, so taps with no listener do nothing.
     */
    private MessageActionListener listener;
    private PopupWindow popupWindow;
    private TextView copyButton;

    public void release() {
        dismiss();
        popupWindow = null;
        listener = null;
        popupWindow = null;
    }

    public interface MessageActionListener{
        void onCopy();

        void onSelect();

        void onDelete();
    }

    /**
     * Each call creates a new window 180 by 45 dp with a transparent background that accepts
     * touches inside and outside. It returns this so calls can be chained.
     */
    public MessagePopup show(Context context){

        View contentView = LayoutInflater.from(context).inflate(R.layout.chat_dialog_evaluate_layout, null);
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(DisplayUtil.dp2px(context, 180));
        popupWindow.setHeight(DisplayUtil.dp2px(context, 45));
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setContentView(contentView);
        bindButtons(contentView);

        return this;
    }

    private static Object LOCK = new Object();

    private void bindButtons(View contentView) {
        copyButton = contentView.findViewById(R.id.chat_dialog_copy);
        TextView deleteButton = contentView.findViewById(R.id.chat_dialog_del);
        TextView selectButton = contentView.findViewById(R.id.chat_dialog_select);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onCopy();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDelete();
                }
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onSelect();
                }
            }
        });

    }

    /**
     * Checks both null and isShowing, so it can run before show or after release.
     */
    public void dismiss(){
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }
}
