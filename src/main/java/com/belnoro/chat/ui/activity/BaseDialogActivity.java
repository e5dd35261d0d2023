/*
 * Gives dialog-shaped screens one shared layout and one click routing. onCreate inflates the
 * layout, keeps the title and message views, makes this activity the listener of the cancel, skip
 * and confirm buttons, and only then calls setupViews. onClick maps each of the three buttons to
 * onCancel, onSkip or onConfirm. Subclasses therefore only fill the texts, hide the buttons they
 * do not use and react to the callbacks.
 */
package com.belnoro.chat.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belnoro.chat.R;
import com.lc.commonlib.language.MultiLanguageUtil;

/** A screen shaped as a dialog: a title, a message and cancel / skip / confirm buttons. */
public abstract class BaseDialogActivity extends AppCompatActivity implements View.OnClickListener {
    protected Activity activity;
    protected TextView titleText;
    protected TextView tipText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through MultiLanguageUtil before the activity uses it, so strings
        // read later come from the context it returns.
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.chat_activity_base_dialog);
        titleText = findViewById(R.id.titleText);
        tipText = findViewById(R.id.tipText);
        findViewById(R.id.chat_dialog_cancel_btn).setOnClickListener(this);
        findViewById(R.id.chat_dialog_skip_btn).setOnClickListener(this);
        findViewById(R.id.chat_dialog_confirm_btn).setOnClickListener(this);
        setupViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat_dialog_cancel_btn) {
            onCancel();
        } else if (id == R.id.chat_dialog_skip_btn) {
            onSkip();
        } else if (id == R.id.chat_dialog_confirm_btn) {
            onConfirm();
        }
    }

    protected abstract void setupViews();

    public abstract void onCancel();

    public abstract void onSkip();

    public abstract void onConfirm();
}
