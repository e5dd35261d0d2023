/*
 * Builds a swipeable intro carousel from the application's intro-page configuration, with one
 * inflated page for each image of the first entry in the saved language. initListeners reads that
 * configuration, points Glide's URL loading at the shared OkHttp client, fills pageViews and
 * installs IntroPagerAdapter, which puts the action buttons only on the last page. The left button
 * either offers to open a web link in a browser or posts a script event and shows loading. The
 * right button navigates onward, sometimes after a storage permission request made once per app
 * version, which ends in proceed(). update waits for the script-finish event, then restores a
 * plain Glide loader and removes this fragment.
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
import com.brilalix.com.bean.IntroPageBean;
import com.brilalix.com.bean.IntroPageConfig;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.nortato.DownloadCertManager;
import com.nortato.OkHttpUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.InputStream;
import java.net.URLDecoder;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class FpsIntroPageFragment extends BaseFragment {

    private ViewPager viewPager;
    /**
     * Images of the first configuration entry only; the adapter also uses its size to find the
     * last page.
     */
    private List<IntroPageConfig.ImageList> imageList;
    /**
     * Copied from the first configuration entry and left null when no configuration matched, which
     * hides the left button and gives the right button its default label.
     */
    private String actionText1, actionText2, action1Url;
    private boolean showRegister;
    /**
     * Read from the "DEMONSTRATION" argument; it picks the event key the left button posts, and
     * when true the right button goes straight to "MBK".
     */
    private boolean demonstration;
    private IntroPageBean introPageBean;
    private List<IntroPageConfig> introPageConfigs;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it here changes
     * what the adapter serves.
     */
    private List<View> pageViews;
    private String backgroundColor = "#FFFFFF";

    public FpsIntroPageFragment() {
        pageViews = new ArrayList<>();
        showRegister = true;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.vpFpsIntroPage);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_fpsintropage;
    }

    @Override
    public void initListeners() {
        AppConstants.isReadyFlag = false;
        // The replacement applies to the whole Glide registry, not only this fragment, so every
        // later GlideUrl load goes through OkHttpUtils' client until update swaps a new
        // OkHttpClient back in.
        Glide.get(getContext()).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(OkHttpUtils.getInstance().getOkHttpClient()));
        SharedPreferencesUtil.putPreference("operate_version_name.key", AppUtils.getInstance().getVersionName(getMainActivity()));
        introPageBean = getMainActivity().getBaseApplication().getIntroPage();
        introPageConfigs = new ArrayList<>();
        imageList = new ArrayList<>();
        imageList.clear();
        introPageConfigs.clear();
        if (introPageBean != null) {
            // Only "en", "zh_TW" and "zh_CN" fill the list; any other saved language leaves it
            // empty, so no pages are inflated and the pager shows nothing. A non-null bean is
            // assumed to carry a non-null result.
            switch (LanguageUtil.getSavedLanguage(getContext())) {
                case "en":
                    introPageConfigs.addAll(introPageBean.getResult().getEn_US());
                    break;
                case "zh_TW":
                    introPageConfigs.addAll(introPageBean.getResult().getZh_HK());
                    break;
                case "zh_CN":
                    introPageConfigs.addAll(introPageBean.getResult().getZh_CN());
                    break;
            }
        }
        // Later entries are ignored: with three entries whose first holds two images, the pager
        // gets exactly two pages, and the button texts and URL come from that first entry.
        if (introPageConfigs.size() != 0) {
            imageList.addAll(introPageConfigs.get(0).getImageList());
            actionText1 = introPageConfigs.get(0).getActiontext1();
            actionText2 = introPageConfigs.get(0).getActiontext2();
            action1Url = introPageConfigs.get(0).getAction1();
        }
        if ("1".equals("0")){
            showRegister = true;
        }else{
            showRegister = false;
        }
        // Arguments can only turn showRegister off: a missing or false "fps_showregister.key"
        // forces false, while true leaves the earlier value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            demonstration = bundle.getBoolean("DEMONSTRATION");
            if(!bundle.getBoolean("fps_showregister.key")){
                showRegister = false;
            }
        }
        pageViews.clear();
        // Pages are inflated with no parent and kept in pageViews; each starts its own image load.
        for (int i = 0; i < imageList.size(); i++) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_fpsintropage, null);
            ImageView ivImage = v.findViewById(R.id.ivImage);
            loadImage(imageList.get(i).getImageURL(), ivImage);
            pageViews.add(v);
        }
        viewPager.setAdapter(new IntroPagerAdapter(pageViews));
    }

    @Override
    public void initData() {
    }

    /**
     * The image URL is passed both to DownloadCertManager and to the
     * image load. Only onComplete shows the remote image; every other outcome falls back to the
     * bundled default.
     */
    private void loadImage(String imageUrl, ImageView imageView) {
        // Runs once per image, because initListeners calls this for every page before the task for
        // that URL starts.
        DownloadCertManager.init(getMainActivity());
        DownloadCertManager.runTask(imageUrl, new DownloadCertManager.CertDownloadCallback() {
            @Override
            public void onCertsReady(List<Certificate> certs) {
            }

            @Override
            public void onComplete() {
                // Both caches are skipped, so the remote image is fetched again on every load; the
                // bundled default shows while loading and if the fetch fails.
                Glide.with(getMainActivity())
                        .load(imageUrl)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.mipmap.fpsintro_page_default)
                        .error(R.mipmap.fpsintro_page_default)
                        .into(imageView);
            }

            @Override
            public void onCertsUntrusted() {
                // Routed through onError, so an untrusted result shows the same default image as
                // the other failure callbacks.
                Exception e = new Exception("Certificate pinning error occurred during the verification of dynamic certificate");
                onError(e);
            }

            @Override
            public void onFailure(Exception e) {
                Glide.with(getMainActivity())
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }

            @Override
            public void onCertNonExist() {
                Glide.with(getMainActivity())
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }

            @Override
            public void onError(Exception e) {
                Glide.with(getMainActivity())
                        .load(R.mipmap.fpsintro_page_default)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }
        });
    }

    /**
     * Pages are created once in initListeners and never rebuilt: instantiateItem re-adds an
     * existing view and destroyItem detaches it. isViewFromObject can compare by identity because
     * instantiateItem returns the view itself.
     */
    private class IntroPagerAdapter extends PagerAdapter {

        private List<View> views;

        public IntroPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The buttons are looked up and configured on every instantiation, so the last page's
            // listeners are set again each time it is re-added.
            AppCompatButton btnRight = views.get(position).findViewById(R.id.btnRight);
            AppCompatButton btnLeft = views.get(position).findViewById(R.id.btnTop);
            // Action buttons are only shown on the last page
            if (position == imageList.size() - 1) {
                // The left button appears only when both the action URL and its text are
                // non-empty; otherwise it is GONE.
                if (!TextUtils.isEmpty(action1Url) && !TextUtils.isEmpty(actionText1)) {
                    btnLeft.setVisibility(View.VISIBLE);
                    btnLeft.setText(actionText1);
                    btnLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // These three steps run before the URL check, so the overlay is shown
                            // and the fragment tag is popped whatever branch follows.
                            AppConstants.isHiddenFlag = true;
                            getMainActivity().setOverlayShown(true);
                            getMainActivity().popFragmentTag();
                            // Web links go through a confirm dialog and then an external viewer;
                            // any other value is passed on as a script action.
                            if (action1Url.startsWith("https://") || action1Url.startsWith("http://")) {
                                String title = LanguageUtil.getLocalizedString(getContext(), R.string.open_in_a_new_browser_question_no_title);
                                DialogUtils.showTwoButtonDialog(getContext(), title, LanguageUtil.getLocalizedString(getContext(), R.string.common_affirm), LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel), new DialogUtils.ClickCallback() {
                                    @Override
                                    public void invoke() {
                                        if (!TextUtils.isEmpty(action1Url)) {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setAction("android.intent.action.VIEW");
                                                // The URL is percent-decoded as UTF-8 before
                                                // parsing, so "%2F" becomes "/" and "+" becomes a
                                                // space.
                                                Uri contentUrl = Uri.parse(URLDecoder.decode(action1Url, "UTF-8"));
                                                intent.setData(contentUrl);
                                                getMainActivity().startActivity(intent);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                }, null).show();
                            } else {

                                // The loading indicator stays up until update receives
                                // "key_call_button_action_finish_js" and hides it.
                                getMainActivity().showLoading();
                                if (!demonstration) {
                                    EventBus.getInstance().post(new EventMessage("key_call_button_action_js", action1Url));
                                } else {
                                    EventBus.getInstance().post(new EventMessage("key_intro_page_jump_js", action1Url));

                                }
                            }

                        }
                    });
                } else {
                    btnLeft.setVisibility(View.GONE);
                }
                // On the last page the right button is always shown, labelled actionText2 or,
                // failing that, fps_experience.
                btnRight.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(actionText2)) {
                    btnRight.setText(actionText2);

                } else {
                    btnRight.setText(R.string.fps_experience);

                }
                btnRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppConstants.isHiddenFlag = false;
                        if (!demonstration) {
                            if (showRegister) {
                                getMainActivity().navigateTo("FPSPROMOTION");
                            } else {
                                // The storage prompt happens once per version name: stored "2.1"
                                // and current "2.2" stores "2.2", then requests or proceeds; the
                                // next tap sees "2.2" and goes straight to "MBK".
                                String promptedVersion = SharedPreferencesUtil.getPreference("request_storage.key", String.class);
                                String currentVersion = AppUtils.getInstance().getVersionName(getMainActivity());
                                if (TextUtils.isEmpty(promptedVersion) || !promptedVersion.equals(currentVersion)) {
                                    SharedPreferencesUtil.putPreference("request_storage.key", currentVersion);
                                    if (!PermissionUtils.isGranted(getContext(), Permissions.WRITE_EXTERNAL_STORAGE.getPermission())) {
                                        // Request code 4100 matches onGranted and onDenied, which
                                        // both call proceed, so the flow continues whether or not
                                        // the permission is granted.
                                        PermissionHelper.requestPermission(FpsIntroPageFragment.this, Permissions.WRITE_EXTERNAL_STORAGE, 4100, FpsIntroPageFragment.this);
                                    } else {
                                        proceed();
                                    }
                                } else {
                                    getMainActivity().navigateTo("MBK");
                                }
                            }
                        } else {
                            getMainActivity().navigateTo("MBK");

                        }
                        // Runs after every branch above, including after navigation has started.
                        getMainActivity().setOverlayShown(false);
                    }
                });
            } else {
                // INVISIBLE keeps the right button's space on earlier pages, while GONE removes
                // the left one from the layout.
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.INVISIBLE);
            }
            container.addView(views.get(position));
            return views.get(position);
        }

    }

    /**
     * A push launch skips straight to replacing with "MBK". Otherwise nothing happens unless
     * domainCache is "012", and then a full-screen promotion, if present, sets the session flag
     * and opens "SHOWPROMIMAGE" instead of "MBK".
     */
    public void proceed() {
        if (!getMainActivity().isPushLaunched()) {
            if (!"012".equals(AppConstants.domainCache)) {
                return;
            }
            if (getMainActivity().hasFullScreenPromotion()) {
                getMainActivity().setSessionFlag(true);
                getMainActivity().navigateTo("SHOWPROMIMAGE");
                return;
            }
        }
        getMainActivity().replaceFragment("MBK");
    }

    @Override
    public void onGranted(int requestCode, List<String> grantedPermissions) {
        super.onGranted(requestCode, grantedPermissions);
        if (requestCode == 4100) {
            proceed();
        }
    }

    @Override
    public void onDenied(int requestCode, List<String> deniedPermissions) {
        super.onDenied(requestCode, deniedPermissions);
        if (requestCode == 4100) {
            proceed();
        }
    }

    @Override
    public void update(Subject o, Object arg) {
        super.update(o, arg);
        // A null argument is ignored; any non-null argument must be an EventMessage or the cast
        // throws.
        if (arg == null) return;
        EventMessage eventMessage = (EventMessage) arg;
        switch (eventMessage.getKey()) {
            case "key_call_button_action_finish_js":
                // Switch the Glide loader back to a plain OkHttp client
                Glide.get(getMainActivity()).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(new OkHttpClient()));
                // Ends the left button's script flow: hides the loading started on the tap, clears
                // the overlay and removes this fragment.
                getMainActivity().hideLoading();
                getMainActivity().setOverlayShown(false);
                getMainActivity().removeFragment(this);
                break;
        }
    }
}
