/*
 * Runs the camera screen that photographs the front of an ID card and draws a card-shaped capture
 * frame over the preview. initListeners reads the tokens, language and title from the arguments
 * and sets screenWidth. It then waits for the first global layout before sizing the frame through
 * layoutCaptureFrame. A successful capture puts the front bitmap into the shared
 * AppConstants.capturedBitmaps list and opens IDV_SHOW_PIC with the same four arguments; that
 * screen answers later through EventBus keys, which update handles. The camera is closed in
 * onPause and while the exit dialog is open, and reopened in onResume or when the user stays.
 */
package com.brilalix.com.branch;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.utils.SoundPlayer;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.widget.idvview.IDVCaptureFrameView;
import com.brilalix.com.widget.idvview.IdvDialog;
import com.belnoro.chat.ChatSDKManager;
import com.alrodor.sdklibrary.bean.IDVError;
import com.alrodor.sdklibrary.view.IDVCaptureView;

import java.util.ArrayList;
import java.util.List;

public class IdvCaptureFragment extends BaseFragment {
    /**
     * Only the ratio of these two sizes matters, because calcCardHeight multiplies by one and
     * divides by the other.
     */
    private static final float CARD_HEIGHT = 53.98f;
    private static final float CARD_WIDTH = 85.6f;
    private IDVCaptureView captureView;
    private String captureTips;
    private String captureTitle;
    private IDVCaptureFrameView frameView;
    private ImageView closeButton;
    /**
     * Screen width in pixels. It is assigned in initListeners before the layout listener is added,
     * so layoutCaptureFrame can rely on it.
     */
    private int screenWidth;
    private String pageTitle;
    private String vssToken;
    private String language;
    private String startToken;

    /**
     * Centres the card frame in a view viewHeight pixels tall. Example at 3 px per dp, with
     * screenWidth 1080, viewHeight 1500 and a parent height of 400: the margin is 120, the width
     * 840 and the card height 529, which meets the limit 1500 - 800 = 700. Then top = 750 - 264 =
     * 486, giving the rect (120, 486, 960, 1015).
     */
    private void layoutCaptureFrame(int viewHeight) {
        // The close button's parent is the view measured below, and twice its height is kept out
        // of the space the frame may use.
        IDVCaptureView cameraView = (IDVCaptureView) this.closeButton.getParent();

        int horizontalMargin = DisplayUtils.dpToPx(getContext(), 40);

        int availableWidth = calcAvailableWidth(horizontalMargin);
        int cardHeight = calcCardHeight(availableWidth);

        int cameraViewHeight = measureHeight(cameraView);
        // Widen the side margins until the card frame fits into the view height
        while (cardHeight > viewHeight - (cameraViewHeight * 2)) {
            // Each pass adds 10 dp per side, so the width shrinks by 20 dp and the height shrinks
            // with it by the card ratio. With viewHeight 1200 and the numbers above, the limit is
            // 400, and the margin steps 120, 150, 180, 210, 240 px while the height falls 529,
            // 491, 454, 416, 378.
            int padding = DisplayUtils.dpToPx(getContext(), 10);
            horizontalMargin += padding;
            availableWidth = calcAvailableWidth(horizontalMargin);
            cardHeight = calcCardHeight(availableWidth);
        }
        int right = this.screenWidth - horizontalMargin;
        int top = (viewHeight / 2) - (cardHeight / 2);
        RectF position = new RectF(horizontalMargin, top, right, top + cardHeight);
        // captureTitle and captureTips are read from resources in initListeners before the layout
        // listener can fire.
        this.frameView.setCaptureFrame(this.captureTitle, this.captureTips, position);
    }

    private int calcAvailableWidth(int horizontalMargin) {
        return this.screenWidth - (horizontalMargin * 2);
    }

    /**
     * The result is truncated. For example, 840 gives (int)(53.98 * 840 / 85.6) = 529.
     */
    private int calcCardHeight(int availableWidth) {
        return (int) ((CARD_HEIGHT * availableWidth) / CARD_WIDTH);
    }

    /**
     * Uses mode 0 (UNSPECIFIED) with size 0 for both dimensions, so the result is the height the
     * view wants with no limit from its parent.
     */
    public int measureHeight(View view) {
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        view.measure(heightMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        this.captureView = (IDVCaptureView) view.findViewById(R.id.cvCapture);
        this.frameView = (IDVCaptureFrameView) view.findViewById(R.id.cpView);
        this.closeButton = (ImageView) view.findViewById(R.id.ivClose);
    }

    @Override
    public void update(Subject subject, Object event) {
        super.update(subject, event);
        if (event == null) {
            return;
        }

        // Any non-null event must be an EventMessage; any other type makes this cast throw
        // ClassCastException.
        EventMessage eventMessage = (EventMessage) event;
        String key = eventMessage.getKey();
        char keyIndex = 65535;
        int hashCode = key.hashCode();
        if (hashCode != -969933645) {
            if (hashCode == 1779362294 && key.equals("key_idv_restart_pic")) {
                keyIndex = 0;
            }
        } else if (key.equals("key_idv_close_capture_page")) {
            keyIndex = 1;
        }
        if (keyIndex != 0) {
            if (keyIndex == 1) {
                // This key makes IdvCheckIdFragment go back as well, so the whole ID flow unwinds.
                EventBus.getInstance().post(new EventMessage("key_idv_close_all_page", ""));
                getMainActivity().goBackFragment(true);
                return;
            }
            return;
        }
        this.captureView.startCapture();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_idv_capture;
    }

    @Override
    public void initListeners() {

        // Hides the chat SDK UI while the camera is shown; onExit shows it again.
        ChatSDKManager.hide();

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.vssToken = bundle.getString("token");
            this.startToken = bundle.getString("startToken");
            this.language = bundle.getString("language");
            this.pageTitle = bundle.getString("title");
        }

        // Every capture result, including one from a restart in update, goes to CaptureCallback.
        this.captureView.setCallback(new CaptureCallback());
        this.captureView.setCropEnabled(true);
        this.captureTitle = getResources().getString(R.string.capture_title);
        this.captureTips = getResources().getString(R.string.capture_tips);
        this.screenWidth = DisplayUtils.getScreenWidth(getMainActivity());
        // The listener removes itself on its first call, so the frame is sized once, from
        // captureView's measured height after its first layout, when that height is known.
        this.captureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                IdvCaptureFragment.this.captureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int viewHeight = IdvCaptureFragment.this.captureView.getMeasuredHeight();
                IdvCaptureFragment.this.layoutCaptureFrame(viewHeight);
            }
        });
        // Plays the "front" clip on the shared SoundPlayer, which IdvCheckIdFragment initialised
        // for the saved language.
        SoundPlayer.getInstance().play("front");
    }

    @Override
    public void initData() {
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // closeCamera() here is paired with openCamera() in onStay, as in onPause and onResume.
                IdvCaptureFragment.this.captureView.closeCamera();
                SoundPlayer.getInstance().pause();
                // onStay reopens the camera and resumes the sound. onExit shows the chat UI again,
                // posts key_idv_close_all_page so the intro screen closes too, then goes back.
                DialogUtils.showIdvDialog(IdvCaptureFragment.this.getContext(), new IdvDialog.ExitDialogListener() {
                    @Override
                    public void onStay() {
                        IdvCaptureFragment.this.captureView.openCamera();
                        SoundPlayer.getInstance().resume();
                    }

                    @Override
                    public void onExit() {
                        ChatSDKManager.show();
                        EventBus.getInstance().post(new EventMessage("key_idv_close_all_page", ""));
                        IdvCaptureFragment.this.getMainActivity().goBackFragment(true);
                    }
                });
            }
        });
    }

    @Override
    public boolean isFullScreen() {
        // Returns true, and also calls showGoHomeDialog each time it is queried.
        showGoHomeDialog();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.captureView.closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.captureView.openCamera();
    }

    /**
     * Receives capture results. onSuccess passes the image through the static
     * AppConstants.capturedBitmaps instead of the Bundle; clearing the list first leaves only this
     * image in it, and IdvShowPicFragment copies the list and clears it again. onFailure only logs
     * the message and code, and the camera screen stays open.
     */
    private class CaptureCallback implements IDVCaptureView.ResultListener {
        private CaptureCallback() {
        }

        @Override
        public void onSuccess(IDVCaptureView.CaptureResult captureResult) {
            Logger.debug("-->", "---");
            List<Bitmap> bitmapFiles = new ArrayList<>();
            bitmapFiles.add(captureResult.getFrontBitmap());
            AppConstants.capturedBitmaps.clear();
            AppConstants.capturedBitmaps.addAll(bitmapFiles);
            Bundle bundle = new Bundle();
            // Same keys this fragment received, so the preview screen can pass them on to the
            // upload.
            bundle.putString("token", IdvCaptureFragment.this.vssToken);
            bundle.putString("startToken", IdvCaptureFragment.this.startToken);
            bundle.putString("language", IdvCaptureFragment.this.language);
            bundle.putString("title", IdvCaptureFragment.this.pageTitle);
            IdvCaptureFragment.this.getMainActivity().showFragment("IDV_SHOW_PIC", bundle);
        }

        @Override
        public void onFailure(IDVError error) {
            Logger.error("TAG", "error:" + error.getMessage());
            Logger.error("TAG", "code:" + error.getCode());
        }
    }
}
