/*
 * Shows the terms-and-conditions page in a WebView in one of three languages and moves on once the
 * user agrees. initData reads the three page URLs from the ProvisionConfig extra. initFlow builds
 * the loading dialog and WebView controller, then calls switchLanguage with the saved language,
 * which relabels the screen and calls loadLanguagePage. The confirm button stays disabled, and
 * further language switches are ignored, until onPageFinished reports the URL held in currentUrl.
 * Confirming saves the app version, then applyFontScale picks MainActivity or OperateActivity,
 * sets AppConstants.isReadyFlag and finishes this screen.
 */
package com.brilalix.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.bean.KeyValue;
import com.brilalix.com.bean.ProvisionConfig;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.widget.LoadingDialog;
import com.brilalix.com.widget.WebViewManager;
import com.nortato.utils.BOCLFUtils;

import java.util.List;

public class ProvisionActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout toolbarLayout;
    private TextView traditionalChineseButton;
    private TextView simplifiedChineseButton;
    private TextView englishButton;
    private View divider1;
    private View divider2;
    private AppCompatTextView titleText;
    private WebView provisionWebView;
    private ProgressBar progressBar;
    private AppCompatButton confirmButton;
    private AppCompatTextView copyrightText;
    private WebViewManager webViewController;
    private LoadingDialog loadingDialog;

    /**
     * Set by switchLanguage and cleared by onPageFinished or setLanguageSwitching; while true,
     * every further switchLanguage call returns at once, so taps during a load are dropped.
     */
    private boolean languageSwitching;
    /**
     * URL most recently requested by loadLanguagePage; onPageFinished reacts only to a finish for
     * this exact URL.
     */
    private String currentUrl;
    /**
     * Page URLs per language, filled by initData from the config keys; a key missing from the
     * config leaves its field null.
     */
    private String tncUrlSc;
    private String tncUrlTc;
    private String tncUrlEn;

    private void initWebView(WebView webView) {
        webViewController = new WebViewManager(this, null, webView, null,
                true, null);
        webViewController.setupCallbackPattern().initWebSettings();
    }

    private void loadLanguagePage(String language) {
        // The button is locked and the dialog shown before loading; onPageFinished undoes both
        // once the requested page completes.
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(R.drawable.shape_button_disable);
        loadingDialog.show();
        provisionWebView.setVisibility(View.VISIBLE);

        String targetUrl;
        // Any code other than "zh_CN" or "zh_TW", including "en", falls to the English URL.
        switch (language) {
            case "zh_CN":
                targetUrl = tncUrlSc;
                webViewController.loadUrl(targetUrl);
                break;
            case "zh_TW":
                targetUrl = tncUrlTc;
                webViewController.loadUrl(targetUrl);
                break;
            case "en":
            default:
                targetUrl = tncUrlEn;
                webViewController.loadUrl(targetUrl);
                break;
        }
        // Recorded so onPageFinished can match it; a finish reported for any other URL, such as a
        // redirect target, leaves the button disabled and the switch guard set.
        currentUrl = targetUrl;
    }

    /**
     * Picks the next screen. An empty or differing stored version name routes by domainCache:
     * "012" gives MainActivity with isReadyFlag true, anything else gives OperateActivity with
     * false. A stored name equal to the current version gives MainActivity with isReadyFlag false.
     * The next activity is started and this one finished in every case.
     */
    private void applyFontScale() {
        String versionName = AppUtils.getInstance().getVersionName(this);
        String existingVersionName = SharedPreferencesUtil.getPreference("operate_version_name.key",
                String.class);
        Intent nextActivity;

        if (TextUtils.isEmpty(existingVersionName)) {
            if ("012".equals(AppConstants.domainCache)) {
                AppConstants.isReadyFlag = true;
                nextActivity = new Intent(this, MainActivity.class);
            } else {
                AppConstants.isReadyFlag = false;
                nextActivity = new Intent(this, OperateActivity.class);
            }
        } else if (!(!TextUtils.isEmpty(existingVersionName) && !existingVersionName.equals(versionName)
                && "1".equals("1"))) {
            AppConstants.isReadyFlag = false;
            nextActivity = new Intent(this, MainActivity.class);
        } else if ("012".equals(AppConstants.domainCache)) {
            AppConstants.isReadyFlag = true;
            nextActivity = new Intent(this, MainActivity.class);
        } else {
            AppConstants.isReadyFlag = false;
            nextActivity = new Intent(this, OperateActivity.class);
        }

        startActivity(nextActivity);
        finish();
    }


    @Override
    public void initView() {
        // initListeners and initFlow use these fields, so this binding must have run before them.
        toolbarLayout = findViewById(R.id.layoutToolbar);
        provisionWebView = findViewById(R.id.wvProvision);
        progressBar = findViewById(R.id.progress_bar);
        confirmButton = findViewById(R.id.btnConfirm);
        copyrightText = findViewById(R.id.tvCopyRight);
        titleText = findViewById(R.id.tvTitle);
        traditionalChineseButton = findViewById(R.id.btnLang1);
        simplifiedChineseButton = findViewById(R.id.btnLang2);
        englishButton = findViewById(R.id.btnLang3);
        divider1 = findViewById(R.id.line1);
        divider2 = findViewById(R.id.line2);
    }

    /**
     * Relabels the screen for the given language, hiding that language's own button and showing
     * the other two. It then stores the choice through LanguageUtil and starts loading that
     * language's page. It returns at once while a previous switch is still loading.
     */
    public void switchLanguage(String language) {
        if (languageSwitching) {
            return;
        }

        languageSwitching = true;

        switch (language) {
            case "zh_CN":
                traditionalChineseButton.setVisibility(View.VISIBLE);
                simplifiedChineseButton.setVisibility(View.GONE);
                englishButton.setVisibility(View.VISIBLE);
                // For either Chinese language line1 is hidden and line2 shown; English reverses
                // this.
                divider1.setVisibility(View.GONE);
                divider2.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.provision_title_zhs));
                copyrightText.setText(R.string.copyright_zhs);
                confirmButton.setText(R.string.provision_agree_zhs);
                break;
            case "zh_TW":
                traditionalChineseButton.setVisibility(View.GONE);
                simplifiedChineseButton.setVisibility(View.VISIBLE);
                englishButton.setVisibility(View.VISIBLE);
                divider1.setVisibility(View.GONE);
                divider2.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.provision_title_zht));
                copyrightText.setText(R.string.copyright_zht);
                confirmButton.setText(R.string.provision_agree_zht);
                break;
            case "en":
            default:
                traditionalChineseButton.setVisibility(View.VISIBLE);
                simplifiedChineseButton.setVisibility(View.VISIBLE);
                englishButton.setVisibility(View.GONE);
                divider1.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.GONE);
                titleText.setText(getString(R.string.provision_title_en));
                copyrightText.setText(R.string.copyright_en);
                confirmButton.setText(R.string.provision_agree_en);
                break;
        }

        LanguageUtil.changeLanguage(getApplicationContext(), language);
        loadLanguagePage(language);
    }

    /**
     * Sets the switch guard directly, bypassing onPageFinished; clearing it while the page is
     * still loading lets another switch start.
     */
    public void setLanguageSwitching(boolean languageSwitching) {
        this.languageSwitching = languageSwitching;
    }


    @Override
    public void initData() {
        Intent intent = getIntent();
        // The config arrives as a Serializable extra; without it the method returns and all three
        // URLs stay null.
        ProvisionConfig appConfig = (ProvisionConfig) intent.getSerializableExtra("AppConfig.json");

        if (appConfig == null) {
            return;
        }

        List<KeyValue> result = appConfig.getResult();

        for (int i = 0; i < result.size(); i++) {
            // Entries with a null key are skipped. If a key appears twice, the later entry's value
            // wins, since each match overwrites the field.
            if (result.get(i).getKey() == null) {
                continue;
            }

            String key = result.get(i).getKey();

            switch (key) {
                case "fristTNC_SC":
                    tncUrlSc = result.get(i).getValue();
                    break;
                case "fristTNC_TC":
                    tncUrlTc = result.get(i).getValue();
                    break;
                case "fristTNC_EN":
                    tncUrlEn = result.get(i).getValue();
                    break;
                default:
                    break;
            }
        }
    }

    public void onPageFinished(String url) {
        // Only the page this activity last asked for ends the switch: the guard is cleared, the
        // dialog cancelled and the confirm button enabled. An empty or different URL changes
        // nothing.
        if (!TextUtils.isEmpty(url) && url.equals(currentUrl)) {
            languageSwitching = false;
            loadingDialog.cancel();
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.shape_button_enable);
        }
    }

    @Override
    public void initListeners() {
        confirmButton.setOnClickListener(this);
        traditionalChineseButton.setOnClickListener(this);
        simplifiedChineseButton.setOnClickListener(this);
        englishButton.setOnClickListener(this);
    }

    @Override
    public void initFlow() {
        // The dialog and WebView controller must exist before switchLanguage, because
        // loadLanguagePage shows the dialog and loads through the controller.
        loadingDialog = new LoadingDialog(this);
        initWebView(provisionWebView);

        String currentLanguage = LanguageUtil.getSavedLanguage(this);
        switchLanguage(currentLanguage);
    }

    @Override
    public void onClick(View v) {
        String language;

        switch (v.getId()) {
            case R.id.btnConfirm:
                // On agreement the version is saved first, then applyFontScale starts the next
                // screen and finishes this one; the return skips the language switch below.
                BOCLFUtils.saveAppVersion(this);
                applyFontScale();
                return;
            case R.id.btnLang1:
                // btnLang1, btnLang2 and btnLang3 map to zh_TW, zh_CN and en; any other view id is
                // ignored.
                language = "zh_TW";
                break;
            case R.id.btnLang2:
                language = "zh_CN";
                break;
            case R.id.btnLang3:
                language = "en";
                break;
            default:
                return;
        }
        switchLanguage(language);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provision);
    }

    @Override
    protected void onDestroy() {
        // The controller is null if onDestroy runs before initFlow, hence the check; its WebView
        // is torn down before the base class cleans up.
        if (webViewController != null) {
            webViewController.destroyWebView();
        }
        super.onDestroy();
    }
}
