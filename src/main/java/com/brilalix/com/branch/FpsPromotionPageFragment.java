/*
 * Shows a promotion page whose background image URL depends on the saved language and two buttons,
 * both of which lead to "MBK". initView fixes the button texts and visibility, initListeners
 * builds the image URL and loads it through loadBackground, and initData attaches the click
 * listeners to the buttons found in initView. The right button first adds an action extra to the
 * activity's intent and then reloads the current fragment's main URL, so that load can see the
 * extra.
 */
package com.brilalix.com.branch;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.LanguageUtil;
import com.nortato.DownloadCertManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.security.cert.Certificate;
import java.util.List;

public class FpsPromotionPageFragment extends BaseFragment {

    private AppCompatButton leftButton, rightButton;
    private ImageView backgroundImage;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        backgroundImage = view.findViewById(R.id.ivImage);
        leftButton = view.findViewById(R.id.btnLeft);
        rightButton = view.findViewById(R.id.btnRight);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setText(R.string.fps_dontaskagain);
        rightButton.setText(R.string.fps_setupnow);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_fpspromotionpage;
    }

    @Override
    public void initListeners() {
        String imageUrl;
        String path;
        // Any language other than the two Chinese codes uses the English path.
        switch (LanguageUtil.getSavedLanguage(getContext())) {
            case "zh_CN":
                path = getString(R.string.fps_intro_page_sc5);
                break;
            case "zh_TW":
                path = getString(R.string.fps_intro_page_tc5);
                break;
            case "en":
            default:
                path = getString(R.string.fps_intro_page_en5);
                break;
        }
        // Domain and path are joined with no separator, so the path string must begin with the
        // slash.
        imageUrl = "https://" + AppConstants.domainOverride + path;
        loadBackground(imageUrl);
    }

    @Override
    public void initData() {
        // Relies on initView having already found the buttons; the left button simply leaves for
        // "MBK".
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().navigateTo("MBK");
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // putExtras merges this bundle into the activity's existing intent, so
                // "fps_action.key" with "&actionKey=abkFPSRegister" stays there for later reads.
                bundle.putString("fps_action.key", "&actionKey=abkFPSRegister");
                getMainActivity().getIntent().putExtras(bundle);
                // The following cast requires navigateTo to have made an MbkFragment the current
                // fragment by the time it returns; any other type throws ClassCastException.
                getMainActivity().navigateTo("MBK");
                ((MbkFragment) getMainActivity().getCurrentFragment()).loadMainUrl();
            }
        });

    }

    private void loadBackground(String imageUrl) {
        // Initialised with the fragment's context before each run, as the intro page does with the
        // activity.
        DownloadCertManager.init(getContext());
        DownloadCertManager.runTask(imageUrl, new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onCertsReady(List<Certificate> certs) {
            }

            @Override
            public void onComplete() {
                // Caches are skipped so the image is fetched fresh; placeholder and error both use
                // the bundled default.
                Glide.with(getMainActivity())
                        .load(imageUrl)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.fpsintro_page_default)
                        .error(R.mipmap.fpsintro_page_default)
                        .into(backgroundImage);
            }

            @Override
            public void onCertsUntrusted() {
                // Handed on to onError, so this case also ends with the default image.
                Exception e = new Exception("Certificate pinning error occurred during the verification of dynamic certificate");
                onError(e);
            }

            @Override
            public void onFailure(Exception e) {
                Glide.with(getMainActivity())
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(backgroundImage);
            }

            @Override
            public void onCertNonExist() {
                Glide.with(getMainActivity())
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(backgroundImage);
            }

            @Override
            public void onError(Exception e) {
                Glide.with(getMainActivity())
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(backgroundImage);
            }
        });
    }
}
