/*
 * Shows one promotional image for the saved language with two buttons that both leave for
 * MainActivity. initView finds and labels the views, initData builds the image URL and starts the
 * load, and initListeners attaches the click handlers; the image view found in initView must exist
 * before any load callback draws into it. The remote image is fetched only when the
 * DownloadCertManager task reports completion, and every other outcome shows the bundled default.
 */
package com.brilalix.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.LanguageUtil;
import com.nortato.DownloadCertManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.security.cert.Certificate;
import java.util.List;

public class FPSPromotionActivity extends BaseActivity {
    private ImageView imgVImage;
    private AppCompatButton btnLeft;
    private AppCompatButton btnRight;

    /**
     * Same scheme as the intro screen: onComplete loads the remote URL with placeholder and error
     * image, while the failure, error, non-existing and untrusted outcomes all end with the
     * default mipmap.
     */
    private void loadImage(String url) {
        DownloadCertManager.init(this);
        DownloadCertManager.runTask(url, new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onComplete() {
                // Nothing is kept in memory or on disk, so each visit downloads the image again.
                Glide.with(FPSPromotionActivity.this)
                        .load(url)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.fpsintro_page_default)
                        .error(R.mipmap.fpsintro_page_default)
                        .into(imgVImage);
            }

            @Override
            public void onCertsReady(List<Certificate> list) {

            }

            @Override
            public void onCertsUntrusted() {
                // Routed through onError so it shows the default image too.
                onError(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
            }

            @Override
            public void onFailure(Exception ex) {
                Glide.with(FPSPromotionActivity.this)
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imgVImage);
            }

            @Override
            public void onError(Exception ex) {
                Glide.with(FPSPromotionActivity.this)
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imgVImage);

            }

            @Override
            public void onCertNonExist() {
                Glide.with(FPSPromotionActivity.this)
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imgVImage);
            }
        });
    }

    @Override
    public void initView() {
        imgVImage = findViewById(R.id.ivImage);
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        // Both buttons are forced visible here; the left one leaves without setup and the right
        // one asks for it.
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.fps_dontaskagain);
        btnRight.setText(R.string.fps_setupnow);
    }

    @Override
    public void initData() {
        String imageUrls;
        // Any code other than the two Chinese ones uses the English image; there is one path per
        // language.
        switch (LanguageUtil.getSavedLanguage(this)) {
            case "en":
                imageUrls = getString(R.string.fps_intro_page_en5);
                break;
            case "zh_CN":
                imageUrls = getString(R.string.fps_intro_page_sc5);
                break;
            case "zh_TW":
                imageUrls = getString(R.string.fps_intro_page_tc5);
                break;
            default:
                imageUrls = getString(R.string.fps_intro_page_en5);
                break;
        }
        // The host from AppConstants.domainOverride is joined to the path with no separator added.
        final String url = "https://" + AppConstants.domainOverride + imageUrls;
        loadImage(url);
    }

    @Override
    public void initListeners() {
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity with no extra and closes this screen.
                Intent intent = new Intent();
                intent.setClass(FPSPromotionActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FPSPromotionActivity.this, MainActivity.class);
                // Same extra key and value that OperateActivity's confirm button sends to
                // MainActivity; it is the only difference from the left button.
                intent.putExtra("fps_action.key", "&actionKey=abkFPSRegister");
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void initFlow() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fpspromotionpage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
