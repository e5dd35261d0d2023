/*
 * Shows the teaching image for one function as a single-page pager. The function key comes from
 * the "function.key" argument and selects a TeachImage from the activity, and the saved language
 * then picks its English, simplified or traditional image id. Tapping the image stores "Y" under
 * that key in shared preferences, leaves the page and shows the current function. When the key is
 * "home" it also clears the activity's home teaching state.
 */
package com.brilalix.com.branch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.bean.TeachImage;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.SharedPreferencesUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class TeachImageFragment extends BaseFragment {

    private ViewPager imageViewPager;
    private List<View> pageViews = new ArrayList<>();
    private String functionKey;
    private int[] imageIds;
    /**
     * Status bar colour applied in onViewCreated.
     */
    private String backgroundColor = "#000000";

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        imageViewPager = (ViewPager) view.findViewById(R.id.vpShowImage);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_showimage;
    }

    @Override
    public void initListeners() {
        functionKey = getArguments().getString("function.key");
        List<TeachImage> imageList = getMainActivity().getTeachImages();
        TeachImage teachImage = new TeachImage();
        // Scans the whole list, so the last entry with a matching id wins; with no match, the new
        // empty TeachImage created above is used.
        for (TeachImage candidate : imageList) {
            if (functionKey.equals(candidate.getFunctionId())) {
                teachImage = candidate;
            }
        }
        String localLanguage = LanguageUtil.getSavedLanguage(getContext());
        // Any language other than the three listed falls back to the English id, so imageIds
        // always holds exactly one id and the pager has one page.
        switch (localLanguage) {
            case "en":
                imageIds = new int[]{teachImage.getIdEn()};
                break;
            case "zh_CN":
                imageIds = new int[]{teachImage.getIdSc()};
                break;
            case "zh_TW":
                imageIds = new int[]{teachImage.getIdTc()};
                break;
            default:
                imageIds = new int[]{teachImage.getIdEn()};
                break;
        }
        pageViews.clear();
        for (int i = 0; i < imageIds.length; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_showimage, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
            // Loads a resource id with caching off, showing the default promotion image while
            // loading and on error.
            Glide.with(TeachImageFragment.this)
                    .load(Integer.valueOf(imageIds[i]))
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.mipmap.fpsintro_page_default)
                    .error(R.mipmap.fpsintro_page_default)
                    .into(imageView);
            pageViews.add(view);
        }

        imageViewPager.setAdapter(new TeachImagePagerAdapter(pageViews));
    }

    @Override
    public void initData() {

    }

    /**
     * Attaches the prebuilt views by position and uses each view as its own key, matched by
     * identity in isViewFromObject.
     */
    private class TeachImagePagerAdapter extends PagerAdapter {

        private List<View> views;

        public TeachImagePagerAdapter(List<View> views) {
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
            ImageView mImageView = (ImageView) views.get(position).findViewById(R.id.ivImage);
            // The listener is set each time the page is attached; a tap anywhere on the image ends
            // the teaching page.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this function's teaching page as seen before leaving; key "home", for
                    // example, stores "home" = "Y".
                    SharedPreferencesUtil.putPreference(functionKey, "Y");
                    dismissTeachPages();
                    // Only for "home" are the activity's teaching-showing flag and function info
                    // reset, undoing what onViewCreated set.
                    if ("home".equals(functionKey)) {
                        getMainActivity().setHomeTeachPageShowing(false);
                        getMainActivity().setFunctionInfo(null);
                    }
                    getMainActivity().showCurrentFunction();
                    AppConstants.isEnabledFlag = false;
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

    public void dismissTeachPages() {
        getMainActivity().goBackFragment(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMainActivity().setStatusBarColor(backgroundColor,false);
        // functionKey is assigned in initListeners; when it is "home", the activity is told that
        // the home teaching page is showing, and the tap handler later resets this.
        if ("home".equals(functionKey)) {
            getMainActivity().setHomeTeachPageShowing(true);
        }
    }

}
