/*
 * Shows a full-screen promotion as swipeable pages, one per config entry for the saved language,
 * each page carrying up to two action buttons. initListeners reads the promotion held by the
 * application, builds every page view up front and hands the list to an inner PagerAdapter, which
 * attaches those same views and wires their buttons when a page is shown. Each image loads only
 * from inside a DownloadCertManager callback: onComplete loads the remote image, while the
 * failure, error, untrusted and missing-certificate callbacks show the bundled default image. The
 * top button either opens an http(s) link after confirmation or posts the URL to the event bus and
 * waits for the finish event, which update handles by removing the fragment.
 */
package com.brilalix.com.branch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.FullScreenPromotion;
import com.brilalix.com.bean.FullScreenPromotionConfig;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;
import com.nortato.DownloadCertManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.net.URLDecoder;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class PromotionFragment extends BaseFragment {

    private ViewPager imageViewPager;
    /**
     * Prebuilt page views in the same order as promotionConfigs, so one pager position indexes
     * both lists.
     */
    private List<View> pageViews = new ArrayList<>();
    private FullScreenPromotion promotion;
    /**
     * Configs for the saved language; the adapter reads each page's action URL by position from
     * this list.
     */
    private List<FullScreenPromotionConfig> promotionConfigs;
    private List<String> promotionImages;
    /**
     * Button labels come from the first config only and are applied to every page.
     */
    private String primaryActionText;
    private String secondaryActionText;

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        imageViewPager = (ViewPager) view.findViewById(R.id.vpShowImage);
    }

    /**
     * Reacts to the event that ends a non-web top-button action: it resets Glide's GlideUrl loader
     * to one backed by a new default OkHttpClient, hides the loading shown by that button, clears
     * the activity's promotion flag and removes this fragment. Null arguments and other keys are
     * ignored.
     */
    @Override
    public void update(Subject subject, Object arg) {
        super.update(subject, arg);
        if (arg == null) {
            return;
        }
        // Any non-null argument is cast to EventMessage; another type would throw
        // ClassCastException.
        String key = ((EventMessage) arg).getKey();
        switch (key) {
            case "key_call_button_action_finish_js":
                Glide.get(getMainActivity()).getRegistry().replace(GlideUrl.class, InputStream.class,
                        new OkHttpUrlLoader.Factory(new OkHttpClient()));
                getMainActivity().hideLoading();
                getMainActivity().setPromotionShowing(false);
                getMainActivity().removeFragment(this);
            default:
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_showimage;
    }

    @Override
    public void initListeners() {
        promotion = getMainActivity().getBaseApplication().getFullScreenPromotion();
        promotionConfigs = new ArrayList<>();
        promotionImages = new ArrayList<>();
        String localLanguage = LanguageUtil.getSavedLanguage(getContext());
        // Only "en", "zh_CN" and "zh_TW" pick a list, and "zh_TW" maps to the Hong Kong entries;
        // other codes keep the empty list created above.
        switch (localLanguage) {
            case "en":
                promotionConfigs = promotion.getResult().getEn_US();
                break;
            case "zh_CN":
                promotionConfigs = promotion.getResult().getZh_CN();
                break;
            case "zh_TW":
                promotionConfigs = promotion.getResult().getZh_HK();
                break;
            default:
                break;
        }
        for (FullScreenPromotionConfig promotionConfig : promotionConfigs) {
            promotionImages.add(promotionConfig.getImage());
        }
        // Both labels are read from the first entry, so the chosen list needs at least one element
        // at this point.
        primaryActionText = promotionConfigs.get(0).getActionText1();
        secondaryActionText = promotionConfigs.get(0).getActionText2();

        AppUtils.getInstance().saveCurrentDate();
        pageViews.clear();
        // One page per image URL, so three configs give three pages; each image is requested as
        // soon as its page is inflated, before the pager displays it.
        for (int i = 0; i < promotionImages.size(); i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_showpromotionimage, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
            final String imageUrl = promotionImages.get(i);
            loadPromotionImage(imageUrl, imageView);
            pageViews.add(view);
        }
        imageViewPager.setAdapter(new PromotionPagerAdapter(pageViews));
    }

    /**
     * Initialises DownloadCertManager and runs its task for the URL, letting the callback decide
     * what the ImageView receives. onCertsUntrusted forwards to onFailure, so it ends in the same
     * default image. Every Glide load here bypasses both memory and disk caches, so each call
     * fetches again.
     */
    private void loadPromotionImage(String imageUrl, ImageView imageView) {
        DownloadCertManager.init(getMainActivity());
        DownloadCertManager.runTask(imageUrl, new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onCertsReady(List<Certificate> certs) {
            }

            @Override
            public void onFailure(Exception e) {
                Glide.with(PromotionFragment.this)
                        .load(Integer.valueOf(R.mipmap.fpsintro_page_default))
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }

            @Override
            public void onCertsUntrusted() {
                onFailure(new Exception("Certificate pinning error occurred during the verification of dynamic certificate"));
            }

            @Override
            public void onError(Exception e) {
                Glide.with(PromotionFragment.this)
                        .load(Integer.valueOf(R.mipmap.fpsintro_page_default))
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }

            @Override
            public void onComplete() {
                // Placeholder and error both use the default image, so a slow or failed download
                // leaves the same fallback that the other callbacks show.
                Glide.with(PromotionFragment.this)
                        .load(imageUrl)
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.fpsintro_page_default)
                        .error(R.mipmap.fpsintro_page_default)
                        .into(imageView);
            }

            @Override
            public void onCertNonExist() {
                Glide.with(PromotionFragment.this)
                        .load(Integer.valueOf(R.mipmap.fpsintro_page_default))
                        .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }
        });
    }

    @Override
    public void initData() {

    }

    /**
     * Asks the activity to navigate to the "MBK" target; the bottom button calls this before
     * checking the home function.
     */
    public void openMobileBanking() {
        getMainActivity().navigateTo("MBK");
    }

    /**
     * Adapter over prebuilt views: instantiateItem attaches the view at a position and returns
     * that view as its key, isViewFromObject matches by identity, and destroyItem detaches it, so
     * views are reused rather than recreated.
     */
    private class PromotionPagerAdapter extends PagerAdapter {

        private List<View> views;

        public PromotionPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {

            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Buttons are configured each time a page is attached, which resets their text,
            // visibility and listeners from the current fields.
            AppCompatButton btnTop = (AppCompatButton) views.get(position).findViewById(R.id.btnTop);
            AppCompatButton btnBottom = (AppCompatButton) views.get(position).findViewById(R.id.btnBottom);
            final String actionUrl = promotionConfigs.get(position).getActionUrl();

            // With no action URL or no top label, the top button is hidden and the bottom button
            // takes the promotion button shape and white text, leaving it as the only action.
            if (TextUtils.isEmpty(actionUrl) || TextUtils.isEmpty(primaryActionText)) {
                btnTop.setVisibility(View.GONE);
                btnBottom.setBackgroundResource(R.drawable.shape_button_promotion);
                btnBottom.setTextColor(getContext().getResources().getColor(R.color.textWhite));
            } else {
                btnTop.setText(primaryActionText);
                btnTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These two calls run for both kinds of URL, before the branch below.
                        getMainActivity().setFromPromotion(true);
                        getMainActivity().removeSameTagFragments("SHOWPROMIMAGE");
                        if (actionUrl.startsWith("https://") || actionUrl.startsWith("http://")) {
                            String title = LanguageUtil.getLocalizedString(getContext(), R.string.open_in_a_new_browser_question_no_title);
                            DialogUtils.showTwoButtonDialog(getContext(), title, LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm), LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel), new DialogUtils.ClickCallback() {
                                @Override
                                public void invoke() {
                                    if (!TextUtils.isEmpty(actionUrl)) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction("android.intent.action.VIEW");
                                            // The URL is percent-decoded as UTF-8 before parsing,
                                            // so %20 becomes a space. Any exception, such as no
                                            // app handling the VIEW intent, is caught and the tap
                                            // has no further effect.
                                            Uri content_url = Uri.parse(URLDecoder.decode(actionUrl, "UTF-8"));
                                            intent.setData(content_url);
                                            getMainActivity().startActivity(intent);
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }, null).show();
                        } else {
                            // Shows loading and clears the application's promotion; the matching
                            // finish event in update later hides that loading and removes this
                            // fragment.
                            getMainActivity().showLoading();
                            getMainActivity().getBaseApplication().setFullScreenPromotion(null);
                            EventBus.getInstance().post(new EventMessage("key_call_button_action_js", actionUrl));
                        }
                    }
                });
            }
            // Falls back to the localized continue_to_mobile_banking string when the second label
            // is empty.
            if (!TextUtils.isEmpty(secondaryActionText)) {
                btnBottom.setText(secondaryActionText);
            } else {
                btnBottom.setText(R.string.continue_to_mobile_banking);
            }
            btnBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the stored promotion and resets Glide's loader the same way update
                    // does, then navigates.
                    getMainActivity().getBaseApplication().setFullScreenPromotion(null);
                    Glide.get(getMainActivity()).getRegistry().replace(GlideUrl.class, InputStream.class,
                            new OkHttpUrlLoader.Factory(new OkHttpClient()));
                    openMobileBanking();
                    FunctionInfoBean functionInfoBean = getMainActivity().getFunctionInfo();
                    // Only when the current function is "home": any teaching-page value other than
                    // "N", including null, calls handleFunctionKey("home"), while "N" shows the
                    // current function and clears AppConstants.isEnabledFlag.
                    if (null != functionInfoBean && "home".equals(functionInfoBean.getCurrentFnId())) {
                        if (!"N".equals(functionInfoBean.getIsShowTeachingPage())) {
                            handleFunctionKey("home");
                        } else {
                            getMainActivity().showCurrentFunction();
                            AppConstants.isEnabledFlag = false;
                        }
                    }
                    // Runs on every tap, whichever branch above was taken.
                    getMainActivity().setPromotionShowing(false);
                }
            });
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
