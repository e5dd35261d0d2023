/*
 * Base activity for the file picker screens. A subclass's onCreate calls setUpActivity, which runs
 * the superclass onCreate and applies the theme and orientation held in the shared
 * FilePickerConfig. It also sets the layout, the status bar colour and a toolbar with a back
 * arrow, then calls initViews as its last step. attachBaseContext wraps the context through
 * MultiLanguageUtil, so the picker's resources follow the chosen language.
 */
package com.belnoro.chat.filepicker;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnoro.chat.R;
import com.belnoro.chat.filepicker.utils.Orientation;
import com.lc.commonlib.language.MultiLanguageUtil;
import com.lc.commonlib.statusbar.StatusBarCompat;

public abstract class BaseFilePickerActivity extends AppCompatActivity {

    /**
     * To be invoked from sub classes onCreate() 设置Activity及その他の配置
     *
     * @param savedInstanceState
     * @param layoutId
     */
    protected void setUpActivity(@Nullable Bundle savedInstanceState, @LayoutRes int layoutId) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the layout inflates with it.
        setTheme(FilePickerConfig.getInstance().getTheme());
        setContentView(layoutId);
        StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.title_bar_bg));

        // The layout passed in is expected to contain a Toolbar with id toolbar, which becomes the
        // action bar configured below.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final Drawable upArrow = getResources().getDrawable(R.mipmap.chat_back);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Orientation orientation = FilePickerConfig.getInstance().getOrientation();
        // Only the two fixed orientations are forced. UNSPECIFIED, the config default, leaves the
        // activity's orientation as declared.
        if (orientation == Orientation.PORTRAIT_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Orientation.LANDSCAPE_ONLY) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Called last, so subclasses can rely on the layout, toolbar and orientation already being
        // in place.
        initViews();
    }

    protected abstract void initViews();

    @Override
    protected void attachBaseContext(Context newBase) {
        //修改语言
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }
}
