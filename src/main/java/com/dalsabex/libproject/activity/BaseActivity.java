package com.dalsabex.libproject.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsabex.libproject.R;
import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.livelib.util.EventReporter;
import com.dalsabex.libproject.support.ResultDialog;

/**
 * Base of the FRP screens: reads the request data on create, shows a close button in the title bar
 * and offers the exit dialog.
 */
public class BaseActivity extends AppCompatActivity {
    private static final int CLOSE_ITEM = 1;
    private boolean closeButtonShown = true;

    protected FRPRequestData loadRequestData() {
        return (FRPRequestData) getIntent().getSerializableExtra("FRPRequestData");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadRequestData();
    }

    /** The close button's action. */
    public void quitSdk() {
        finish();
    }

    /**
     * Asks before leaving. On confirm the outcome is reported (a pass when there is no error code)
     * and, on a failure, handed to the caller as result 1282 with the code and message.
     */
    protected void showExitDialog(final String errorCode, final String errorMsg) {
        ResultDialog.show(this, new ResultDialog.ResultCallback() {
            @Override
            public void onConfirmed() {
                boolean passed = TextUtils.isEmpty(errorCode);
                EventReporter.reportEvent(passed, passed, errorCode, errorMsg);
                if (!passed) {
                    setResult(1282, new Intent().putExtra("frpErrorCode", errorCode).putExtra("frpErrorMsg", errorMsg));
                }
                finish();
            }
        }).show();
    }

    /**
     * The started screen answers whoever started this one.
     */
    protected void launchActivity(Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

    protected void hideCloseButton() {
        closeButtonShown = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (closeButtonShown) {
            menu.add(Menu.NONE, CLOSE_ITEM, Menu.NONE, R.string.frp_close).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == CLOSE_ITEM) {
            quitSdk();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
