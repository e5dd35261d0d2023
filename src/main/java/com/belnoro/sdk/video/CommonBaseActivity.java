/*
 * Base for dialog-style activities. It wraps the base context through MultiLanguageUtil so
 * resources follow the chosen language. In onCreate it inflates the layout that the subclass
 * returns and tints the status bar with dialog_bar_bg.
 */
package com.belnoro.sdk.video;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belnoro.sdk.R;
import com.lc.commonlib.language.MultiLanguageUtil;
import com.lc.commonlib.statusbar.StatusBarCompat;

public abstract class CommonBaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    /**
     * Called from onCreate before the subclass's own onCreate body runs, so it must not rely on
     * fields the subclass sets there.
     */
    public abstract int getLayout();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayout());
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.dialog_bar_bg));
    }
}
