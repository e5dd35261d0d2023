/*
 * Base for the SDK's activities. It wraps the base context through MultiLanguageUtil and keeps the
 * activity in mActivity. It also offers a check-then-request pair for runtime permissions:
 * grantedAllPermission fills grantsPermissions with the missing ones, ready for a following
 * requestPermission call.
 */
package com.belnoro.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lc.commonlib.language.MultiLanguageUtil;

import java.util.ArrayList;
import java.util.List;

/** Base of the SDK's own screens: localized context and runtime permission bookkeeping. */
public abstract class SdkBaseActivity extends AppCompatActivity {
    protected Activity mActivity;
    /** The permissions the last grantedAllPermission call found missing. */
    protected List<String> grantsPermissions = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }

    /** True when every permission is granted; the missing ones are added to grantsPermissions. */
    protected boolean grantedAllPermission(String[] permissions) {
        // The list is cleared first so each call reports only what is missing now. The contains
        // check stops a permission listed twice in the input from being added twice: with CAMERA
        // given twice and denied, the list holds one CAMERA.
        grantsPermissions.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    && !grantsPermissions.contains(permission)) {
                grantsPermissions.add(permission);
            }
        }
        // An empty array passes this loop and gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        grantsPermissions.clear();
        return true;
    }

    protected void requestPermission(String[] permissions, int requestCode) {
        // The user's answer comes back through onRequestPermissionsResult with the same
        // requestCode.
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    public abstract void onNavigationBarClick(View view);

    public abstract void setNavigationBarLogo(Toolbar toolbar);
}
