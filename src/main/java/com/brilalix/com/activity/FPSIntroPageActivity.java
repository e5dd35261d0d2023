/*
 * Shows a swipeable intro of remote images chosen by the saved language, and sends the user onward
 * from the last page. initData picks the image paths and the showRegister flag. initFlow turns
 * each path into an https URL, inflates one page per image and starts its load, and the inner
 * adapter serves those prebuilt views to the ViewPager. Each image is fetched only after a
 * DownloadCertManager task for its URL reports completion; every other outcome shows the bundled
 * default picture.
 */
package com.brilalix.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.nortato.DownloadCertManager;
import com.nortato.OkHttpUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public class FPSIntroPageActivity extends BaseActivity {
    private ViewPager viewPager;
    private List<View> pageViews = new ArrayList<>();
    /**
     * Page index whose button is always hidden; it is tested before the last-page check, so with a
     * three-path array page 2 would get no button at all.
     */
    private int noButtonPage = 2;
    /**
     * Relative image paths from string resources, set in initData; initFlow reads its length, so
     * initData must have run before initFlow.
     */
    private String[] imageUrls;
    /**
     * Read at click time on the last page: true opens FPSPromotionActivity, false opens
     * MainActivity.
     */
    private boolean showRegister = true;

    /**
     * DownloadCertManager is initialised with this activity and runs a task for the URL, and only
     * its onComplete callback loads the remote URL into the page; the failure, error and
     * non-existing outcomes load the bundled default, and the untrusted outcome reaches the same
     * default through onError.
     */
    private void loadImage(String url, ImageView imageView) {
        DownloadCertManager.init(this);
        DownloadCertManager.runTask(url, new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onComplete() {
                // Memory and disk caching are both off, so every load downloads the image again;
                // the default mipmap covers both the wait and a failed load.
                Glide.with(FPSIntroPageActivity.this)
                        .load(url)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.fpsintro_page_default)
                        .error(R.mipmap.fpsintro_page_default)
                        .into(imageView);
            }

            @Override
            public void onCertsReady(List<Certificate> list) {

            }

            @Override
            public void onCertsUntrusted() {
                // Delegates to onError so this outcome also ends with the default image.
                onError(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
            }

            @Override
            public void onFailure(Exception ex) {
                Glide.with(FPSIntroPageActivity.this)
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }

            @Override
            public void onError(Exception ex) {
                Glide.with(FPSIntroPageActivity.this)
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);

            }

            @Override
            public void onCertNonExist() {
                Glide.with(FPSIntroPageActivity.this)
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }
        });
    }

    @Override
    public void initView() {
        viewPager = findViewById(R.id.vpFpsIntroPage);
    }

    @Override
    public void initData() {
        // Stores the current version name under the same preference key that OperateActivity
        // writes.
        SharedPreferencesUtil.putPreference("operate_version_name.key", AppUtils.getInstance().getVersionName(this));
        // Language codes other than the three listed fall back to the English set, the same as
        // "en"; every set holds four paths, which fixes the page count at four.
        switch (LanguageUtil.getSavedLanguage(this)) {
            case "en":
                imageUrls = new String[]{getString(R.string.fps_intro_page_en1), getString(R.string.fps_intro_page_en2),
                        getString(R.string.fps_intro_page_en3), getString(R.string.fps_intro_page_en4)};
                break;
            case "zh_CN":
                imageUrls = new String[]{getString(R.string.fps_intro_page_sc1), getString(R.string.fps_intro_page_sc2),
                        getString(R.string.fps_intro_page_sc3), getString(R.string.fps_intro_page_sc4)};
                break;
            case "zh_TW":
                imageUrls = new String[]{getString(R.string.fps_intro_page_tc1), getString(R.string.fps_intro_page_tc2),
                        getString(R.string.fps_intro_page_tc3), getString(R.string.fps_intro_page_tc4)};
                break;
            default:
                imageUrls = new String[]{getString(R.string.fps_intro_page_en1), getString(R.string.fps_intro_page_en2),
                        getString(R.string.fps_intro_page_en3), getString(R.string.fps_intro_page_en4)};
                break;
        }
        if ("1".equals("0")) {
            showRegister = true;
        } else {
            showRegister = false;
        }
        // A missing extra defaults to true and leaves showRegister as set above; only an explicit
        // false from the caller forces it off.
        boolean fpsShowRegister = getIntent().getBooleanExtra("fps_showregister.key", true);
        if (!fpsShowRegister) {
            showRegister = false;
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initFlow() {
        // Cleared first so a repeated call rebuilds exactly one page per path instead of appending
        // duplicates.
        pageViews.clear();
        for (int i = 0; i < imageUrls.length; i++) {
            // Inflated without a parent; the adapter attaches the view to the pager later in
            // instantiateItem.
            View view = LayoutInflater.from(this).inflate(R.layout.layout_fpsintropage, null);
            ImageView imgVImage = view.findViewById(R.id.ivImage);
            // Plain concatenation adds no separator between the host in
            // AppConstants.domainOverride and the resource path, so the path must carry its own
            // leading slash.
            final String url = "https://" + AppConstants.domainOverride + imageUrls[i];
            loadImage(url, imgVImage);
            pageViews.add(view);
        }
        // The adapter keeps this same list object, so the pager sees exactly the views built
        // above.
        viewPager.setAdapter(new FPSIntroPageAdapter(pageViews));
    }

    /**
     * Serves prebuilt views: instantiateItem attaches the stored view and returns it as the page
     * key, isViewFromObject matches by identity, and destroyItem detaches it again, so views are
     * reused rather than inflated anew.
     */
    private class FPSIntroPageAdapter extends PagerAdapter {
        private List<View> pageViews;

        public FPSIntroPageAdapter(final List<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView(pageViews.get(position));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Button state is set each time a page is attached. With four paths, positions 0, 1
            // and 2 get an invisible button and position 3 a visible one labelled with
            // fps_experience.
            AppCompatButton btnRight = pageViews.get(position).findViewById(R.id.btnRight);
            if (position == noButtonPage) {
                btnRight.setVisibility(View.INVISIBLE);
            } else if (position == (imageUrls.length - 1)) {
                btnRight.setVisibility(View.VISIBLE);
                btnRight.setText(R.string.fps_experience);
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Chooses the next screen from showRegister, then finishes so the intro is
                        // closed once the user moves on.
                        Intent intent = new Intent();
                        if (showRegister) {
                            intent.setClass(FPSIntroPageActivity.this, FPSPromotionActivity.class);
                        } else {
                            intent.setClass(FPSIntroPageActivity.this, MainActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    }
                });
            } else {
                btnRight.setVisibility(View.INVISIBLE);
            }
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Route Glide's URL loads through the app's OkHttp client
        Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(OkHttpUtils.getInstance().getOkHttpClient()));
        setContentView(R.layout.activity_fpsintropage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
