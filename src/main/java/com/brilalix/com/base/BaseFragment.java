/*
 * Serves as the base for the page fragments hosted by MainActivity. onCreateView inflates the
 * subclass layout, registers the fragment on the shared EventBus, creates the message handler and
 * a fresh FunctionInfoBean, then runs initView, initListeners and initData in that order before
 * notifying the activity. Image uploads start in handleUploadResult, which parses the request JSON
 * and posts message 1. The handler then starts UploadHelper, counts each message 2 until every
 * image is back, and returns one JSON result to the page's web view. Permission callbacks cancel
 * any dialog set through setDialog, and the go-home dialogs broadcast a go-home event when
 * confirmed.
 */
package com.brilalix.com.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brilalix.com.R;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.bean.VSSImageUploadBean;
import com.brilalix.com.bean.uploadimage.ImgUploadBean;
import com.brilalix.com.bean.uploadimage.ImgUploadFid;
import com.brilalix.com.bean.uploadimage.UpLoadImageListBean;
import com.brilalix.com.bean.uploadimage.UploadImageBean;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.marketreview.constant.MarketReviewConstants;
import com.brilalix.com.marketreview.cache.MarketReviewCache;
import com.brilalix.com.utils.AppUtils;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Observer;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.utils.fileprovider.UploadHelper;
import com.brilalix.com.utils.fileprovider.UploadResultCode;
import com.brilalix.com.widget.leftmenu.bean.FunctionInfoBean;
import com.brilalix.com.widget.leftmenu.keyboard.MenuDataManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 各个业务界面的父类
 *
 */
public abstract class BaseFragment extends Fragment implements Observer, PermissionUtils.PermissionCallback {

    /**
     * Inflated layout root, set in onCreateView and passed to initView; it stays null when the
     * fragment is recreated from saved state.
     */
    public View rootView;

    /**
     * Returns the host stored in onAttach, so it is null until the fragment is attached.
     */
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    private MainActivity mainActivity;

    /**
     * Per-page menu state created in onCreateView; applyFunctionInfo, setLeftMenuVisible and
     * restoreCurrentFnId write into it, so they must not run before onCreateView.
     */
    private FunctionInfoBean functionInfo;
    private boolean showingOverlay = false;
    /**
     * When true, onHiddenChanged locks the drawer instead of restoring this page's menu state.
     */
    private boolean noLeftMenu;

    /**
     * Any dialog set through setDialog is cancelled on both grant and denial. Only denied
     * permissions are recorded.
     */
    @Override
    public void onDenied(int requestCode, List<String> perms) {
        if (dialog != null) {
            dialog.cancel();
        }
        for (String permName : perms) {
            PermissionUtils.recordPermissionRequest(getMainActivity(), permName);
        }
    }

    @Override
    public void onGranted(int requestCode, List<String> perms) {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * The dialog stored here is cancelled by whichever of onGranted or onDenied the permission
     * result triggers; null leaves both with nothing to cancel.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    private AlertDialog dialog;

    private static final String TAG = "b";


    /**
     * MessageHandler created in onCreateView; getHandler returns null and handleUploadResult
     * cannot post until then.
     */
    private Handler handler;

    private boolean goHomeConfirmed;//是否点击了确认按钮

    /**
     * Counts message 280 deliveries; starting from 0, the third one resets it to 0 and opens any
     * cached market review page.
     */
    private int retryCount;

    private int uploadedCount = 0;//上传成功的次数

    /**
     * Set from the image list size in handleUploadResult; the handler compares uploadedCount
     * against it to spot the last image.
     */
    private int uploadTotal = 0;//待上传的总数

    /**
     * Beans from each message 2 in arrival order; cleared at the start of handleUploadResult and
     * again after the combined result is sent.
     */
    private List<UploadImageBean> uploadedImages = new ArrayList<>();

    /**
     * Token from the last upload request, echoed back in the combined upload result; a missing or
     * empty value becomes an empty string.
     */
    private String token = "";


    // 子类需要实现的方法

    public abstract int getLayoutId();

    /**
     * The three subclass hooks run from onCreateView in the order initView, initListeners,
     * initData, after the handler and functionInfo exist, so all three may use them.
     */
    public abstract void initView(View rootView, Bundle savedInstanceState);

    public abstract void initListeners();

    public abstract void initData();

    /**
     * Receives EventBus notifications from view creation until onDestroy; the base ignores them.
     */
    @Override
    public void update(Subject subject, Object o) {

    }


    public AlertDialog getDialog() {
        return dialog;
    }

    public boolean isFullScreen() {
        return false;
    }

    /**
     * Copies five fields from bean into functionInfo, leaving the left-menu flag as it is. Only
     * MbkFragment pages pass the whole bean on to the left menu. It then selects bean's current
     * function id and redraws the menu, so the activity must have a left menu here. When
     * onHiddenChanged passes functionInfo itself, the copy changes nothing and only the menu
     * refresh matters.
     */
    public void applyFunctionInfo(FunctionInfoBean bean) {
        functionInfo.setCurrentFnId(bean.getCurrentFnId());
        functionInfo.setSrcApp(bean.getSrcApp());
        functionInfo.setBackId(bean.getBackId());
        functionInfo.setIsShowTeachingPage(bean.getIsShowTeachingPage());
        functionInfo.setIsCounted(bean.getIsCounted());
        if (this instanceof MbkFragment)
            mainActivity.getLeftMenu().setFunctionInfo(bean);
        mainActivity.getLeftMenu().refreshSelectedConfig(bean.getCurrentFnId());
        mainActivity.getLeftMenu().refreshMenu();
    }

    public void openActivity(Class<? extends AppCompatActivity> actClass) {
        openActivity(actClass, null);
    }

    /**
     * 带传值的跳转，限定了activity类型，防止误传其他页面
     *
     * @param actClass 活动
     * @param bundle   传值
     */
    public void openActivity(Class<? extends AppCompatActivity> actClass, Bundle bundle) {
        // A null class is ignored instead of building an Intent.
        if (actClass == null) {
            return;
        }
        // The Intent is built from and started on the host activity, so the fragment must be
        // attached.
        Intent intent = new Intent(mainActivity, actClass);

        if (bundle != null) intent.putExtras(bundle);

        mainActivity.startActivity(intent);
    }


    /**
     * Dispatches on msg.what: 1 starts uploading a parsed image list, 2 collects one finished
     * image, 3 broadcasts an OCR-start result, and 280 counts retries for the cached market review
     * page; other values are ignored.
     */
    private class MessageHandler extends Handler {

        private WeakReference<BaseFragment> fragmentRef;

        public MessageHandler(BaseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A null or empty list skips the upload and sends an empty string to the
                    // page's web view, through the action object of whichever of the two page
                    // types this fragment is.
                    if (msg.obj == null || ((List) msg.obj).size() <= 0) {
                        if (BaseFragment.this instanceof MbkFragment) {
                            ((MbkFragment) BaseFragment.this).getMainAction().returnUploadImagesResult(((MbkFragment) BaseFragment.this).getWebView(), "");
                        } else if (BaseFragment.this instanceof MbaFragment) {
                            ((MbaFragment) BaseFragment.this).getMbaAction().returnUploadImagesResult(((MbaFragment) BaseFragment.this).getWebView(), "");
                        }
                        break;
                    }
                    List<UploadImageBean> uploadImageBeans = (List<UploadImageBean>) msg.obj;
                    // The handler itself is passed to UploadHelper together with the list and the
                    // host activity.
                    UploadHelper.uploadImages(fragmentRef.get().getMainActivity(), this, uploadImageBeans);
                    break;
                case 2:
                    // Each finished image raises the count. When it reaches uploadTotal (for
                    // example the third of three), the collected beans become ImgUploadFid
                    // entries. These are sent once as a single JSON result with state SUCCESS and
                    // the request token.
                    fragmentRef.get().uploadedCount++;
                    fragmentRef.get().uploadedImages.add((UploadImageBean) msg.obj);
                    if (fragmentRef.get().uploadedCount == uploadTotal) {
                        // The count is reset before the result is built, so a following batch
                        // starts from zero.
                        uploadedCount = 0;
                        List<ImgUploadFid> imgUploadFids = new ArrayList<>();
                        imgUploadFids.clear();
                        for (UploadImageBean bean : fragmentRef.get().uploadedImages) {
                            ImgUploadFid imgUploadFid = new ImgUploadFid(bean.getAppFileId(), bean.getFileName(), bean.getVssResult(), bean.getResultCode());
                            imgUploadFids.add(imgUploadFid);
                        }
                        ImgUploadBean imgUploadBean = new ImgUploadBean();
                        imgUploadBean.setState(UploadResultCode.SUCCESS);
                        imgUploadBean.setErrorMessage("");
                        imgUploadBean.setToken(token);
                        imgUploadBean.setImageList(imgUploadFids);
                        //返回数据给HTML
                        if (BaseFragment.this instanceof MbkFragment) {
                            ((MbkFragment) BaseFragment.this).getMainAction().returnUploadImagesResult(((MbkFragment) BaseFragment.this).getWebView(), JSON.toJSONString(imgUploadBean));
                        } else if (BaseFragment.this instanceof MbaFragment) {
                            ((MbaFragment) BaseFragment.this).getMbaAction().returnUploadImagesResult(((MbaFragment) BaseFragment.this).getWebView(), JSON.toJSONString(imgUploadBean));
                        }
                        // Clearing after sending leaves the list empty for the next batch.
                        fragmentRef.get().uploadedImages.clear();
                    }
                    break;
                case 3:
                    // A non-null bean is marked SUCCESS with action name startOCR and broadcast as
                    // JSON under key_idv_vss_mbk; a null payload broadcasts an empty string under
                    // the same key.
                    if (msg.obj != null) {
                        VSSImageUploadBean idvVssMbkBean = (VSSImageUploadBean) msg.obj;
                        idvVssMbkBean.setState(UploadResultCode.SUCCESS);
                        idvVssMbkBean.setErrorMessage("");
                        idvVssMbkBean.setActionName("startOCR");

                        EventBus.getInstance().notifyObservers(new EventMessage("key_idv_vss_mbk", JSON.toJSONString(idvVssMbkBean)));
                    } else {
                        EventBus.getInstance().notifyObservers(new EventMessage("key_idv_vss_mbk", ""));
                    }
                    break;
                case 280:
                    retryCount += 1;
                    // Only every third message acts. With retryCount at 2, this one makes it 3,
                    // resets it, hides the loading view and marks the cache loaded.
                    if (retryCount >= 3) {
                        retryCount = 0;
                        mainActivity.hideLoading();
                        String cacheKey = MarketReviewCache.getInstance().getCacheKey();
                        String cacheTag = MarketReviewCache.getInstance().getCacheTag();
                        MarketReviewCache.getInstance().setLoaded(true);
                        // A cached key opens the page type looked up for that key, passing the key
                        // as id. If the activity's session flag is set, the current fragment tag
                        // is popped first. The key is then cleared so the page opens only once.
                        if (!TextUtils.isEmpty(cacheKey)) {
                            String actItemType = MarketReviewCache.getInstance().getItemType(getContext(), cacheKey);
                            Bundle bundle = new Bundle();
                            bundle.putString("id", cacheKey);

                            if (mainActivity.isSessionFlag()) {
                                mainActivity.popFragmentTag();
                            }
                            mainActivity.showFragment(actItemType, bundle);
                            MarketReviewCache.getInstance().setCacheKey("");
                        }
                        // A cached tag separately opens the market review list for that category,
                        // so one message can open both pages when key and tag are both set.
                        if (!TextUtils.isEmpty(cacheTag)) {
                            MarketReviewConstants.IS_ENABLED = true;
                            Bundle bundle = new Bundle();
                            bundle.putString("category", cacheTag);
                            mainActivity.showFragment("MARKET_REVIEW_LIST", bundle);
                            MarketReviewCache.getInstance().setCacheTag("");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parses result twice: fastjson reads the token and Gson reads the image list. It resets the
     * count and collected list first, records the list size as uploadTotal, then posts message 1
     * so the upload starts on the handler's thread. result must contain a non-null image list, and
     * the view must already be created.
     */
    public void handleUploadResult(String result) {
        uploadedImages.clear();
        uploadedCount = 0;
        JSONObject obj = JSONObject.parseObject(result);
        token = obj.getString("token");
        if (TextUtils.isEmpty(token)) {
            token = "";
        }
        UpLoadImageListBean upLoadImageListBean = new Gson().fromJson(result, new TypeToken<UpLoadImageListBean>() {
        }.getType());
        List<UploadImageBean> imageList = upLoadImageListBean.getImageList();
        uploadTotal = imageList.size();
        Message.obtain(handler, 1, imageList).sendToTarget();
    }

    /**
     * 显示跳转
     */
    public void handleFunctionKey(String functionKey) {

        // Returns at once while the activity reports a push launch.
        if (mainActivity.isPushLaunched()) {
            return;
        }
        // The guide and home handling runs only when the cached domain equals the string "012";
        // any other value makes this method do nothing.
        if ("012".equals(AppConstants.domainCache)) {
            //判断当前点击的功能新手指引的面板是否已经显示过
            boolean hasIsFirstClickByFunctionKey = AppUtils.getInstance().isFirstClick(getContext(), MenuDataManager.getInstance().loadClickCounts(getContext()), functionKey);
            //判断当前点击的功能函数是否被计数
            boolean isCountedByFunctionKey = AppUtils.getInstance().isFlagNotSet(functionKey);
            //判断当前点击的功能是否是有新手指引的功能
            boolean isExistImageByFunctionKey = AppUtils.getInstance().hasTeachImage(functionKey, mainActivity.getTeachImages());
            // The three checks are joined with non-short-circuit &, so each helper runs; the guide
            // overlay opens only when all three are true.
            if (hasIsFirstClickByFunctionKey & isCountedByFunctionKey & isExistImageByFunctionKey) {//如果匹配到了当前已经显示过功能函数就显示蒙版
                Bundle bundle = new Bundle();
                bundle.putString("function.key", functionKey);
                mainActivity.showFragment("SHOWTEACHIMAGE", bundle);
            } else {//匹配不到不显示当前的蒙板
                // Without the overlay, only the home key acts: it clears the activity's function
                // info, leaves full-screen mode and navigates to MBK. Other keys do nothing.
                if ("home".equals(functionKey)) {
                    mainActivity.setFunctionInfo(null);
                    mainActivity.setFullscreenFlag(false);
                    mainActivity.navigateTo("MBK");
                }

            }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * 显示回到首页弹框
     */
    public void showGoHomeDialog() {
        // Confirming shows the loading view, clears AppConstants.isEnabledFlag and broadcasts
        // key_call_go_home to every EventBus observer; cancel has no callback.
        DialogUtils.showTwoButtonDialog(getContext(), LanguageUtil.getLocalizedString(getContext(), R.string.app_go_home),
                LanguageUtil.getLocalizedString(getContext(), R.string.common_ok),
                LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel), new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        mainActivity.showLoading();
                        AppConstants.isEnabledFlag = false;
                        EventBus.getInstance().notifyObservers(new EventMessage("key_call_go_home", ""));
                    }
                }, null).show();
    }

    //显示确认首页弹框
    public void showGoHomeConfirmDialog() {
        // Works like showGoHomeDialog but also records the choice in goHomeConfirmed (true on OK,
        // false on cancel) for isGoHomeConfirmed to report.
        DialogUtils.showTwoButtonDialog(getContext(), LanguageUtil.getLocalizedString(getContext(), R.string.app_go_home),
                LanguageUtil.getLocalizedString(getContext(), R.string.common_ok),
                LanguageUtil.getLocalizedString(getContext(), R.string.common_cancel), new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        goHomeConfirmed = true;

                        mainActivity.showLoading();
                        AppConstants.isEnabledFlag = false;
                        EventBus.getInstance().notifyObservers(new EventMessage("key_call_go_home", ""));
                    }
                }, new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        goHomeConfirmed = false;
                    }
                }).show();
    }


    public boolean isGoHomeConfirmed() {
        return goHomeConfirmed;
    }

    public FunctionInfoBean getFunctionInfo() {
        return functionInfo;
    }

    public boolean isNoLeftMenu() {
        return noLeftMenu;
    }

    public void setNoLeftMenu(boolean noLeftMenu) {
        this.noLeftMenu = noLeftMenu;
    }

    /**
     * Stores the flag in functionInfo so onHiddenChanged can restore it later, and locks or
     * unlocks the drawer right away.
     */
    public void setLeftMenuVisible(boolean visible) {
        functionInfo.setHasLeftMenu(visible);
        mainActivity.getLeftMenu().setDrawerUnlocked(visible);
    }

    /**
     * Acts only when the left menu is flagged renewed. A non-empty saved function id becomes this
     * page's current id and is then cleared. The renewed flag is reset either way, so the restore
     * happens once.
     */
    public void restoreCurrentFnId() {
        boolean hasRenewed = getMainActivity().getLeftMenu().isRenewed();
        if (hasRenewed) {
            String recordFnId = getMainActivity().getLeftMenu().getLastFunctionId();
            if (!TextUtils.isEmpty(recordFnId)) {
                getFunctionInfo().setCurrentFnId(recordFnId);
                //清理原来的数据
                getMainActivity().getLeftMenu().setLastFunctionId("");
            }
            getMainActivity().getLeftMenu().setRenewed(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On recreation from saved state no view is inflated and none of the setup below runs,
        // leaving rootView, handler and functionInfo unset.
        if (savedInstanceState != null) {
            return null;
        }

        rootView = inflater.inflate(getLayoutId(), container, false);

        // Registered here and removed in onDestroy, which brackets the period in which update
        // receives events.
        EventBus.getInstance().addObserver(this);

        handler = new MessageHandler(this);

        functionInfo = new FunctionInfoBean();

        // The left menu may not exist yet at this point, hence the check before refreshing it.
        if (mainActivity.getLeftMenu() != null)
            mainActivity.getLeftMenu().refreshMenu();

        initView(rootView, savedInstanceState);

        initListeners();

        initData();

        // Called last, after all three subclass hooks have finished.
        mainActivity.onFragmentViewCreated();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().removeObserver(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible acts. Pages with a menu reapply their stored drawer flag and
        // function info, provided both functionInfo and the left menu exist; noLeftMenu pages lock
        // the drawer.
        if (!hidden) {
            if (!noLeftMenu) {
                // 重绘左边侧滑菜单
                if (functionInfo != null && mainActivity.getLeftMenu() != null) {
                    setLeftMenuVisible(functionInfo.isHasLeftMenu());
                    applyFunctionInfo(functionInfo);
                }
            } else {
                if (getMainActivity().getLeftMenu() != null)
                    getMainActivity().getLeftMenu().setDrawerUnlocked(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionUtils routes the result to onGranted or onDenied on this fragment before the
        // default handling.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** True while the page shows a full-screen overlay of its own (set by the page's bridge). */
    public boolean isShowingOverlay() {
        return showingOverlay;
    }

    public void setOverlayShowing(boolean showingOverlay) {
        this.showingOverlay = showingOverlay;
    }
}
