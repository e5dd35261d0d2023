/*
 * Previews the ID image taken by IdvCaptureFragment and lets the user upload it, retake it or
 * leave. initListeners copies the shared AppConstants.capturedBitmaps list and clears it, then
 * shows the first image at the card's aspect ratio. It also writes that image as a JPEG through
 * saveBitmap, which sets fileName and savedPath. Confirm shows a loading dialog and passes that
 * path, the name and the argument tokens to UploadHelper along with the fragment's handler.
 * Retake, and back once confirmed, post EventBus keys that the capture screen reacts to, then go
 * back.
 */
package com.brilalix.com.branch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.utils.SoundPlayer;
import com.brilalix.com.utils.event.EventBus;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.fileprovider.UploadHelper;
import com.brilalix.com.widget.LoadingDialog;
import com.belnoro.chat.ChatSDKManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IdvShowPicFragment extends BaseFragment implements View.OnClickListener {
    private FrameLayout backButton;
    private AppCompatTextView titleView;
    private TextView confirmButton;
    private TextView rePlayButton;
    private ImageView imageView;
    private String savedPath;
    private String vssToken;
    private String startToken;
    private String language;
    private String fileName;
    private LoadingDialog loadingDialog;
    private String title;
    /**
     * Local copy of the captured images, holding what capturedBitmaps contained when this screen
     * initialised.
     */
    private List<Bitmap> bitmaps = null;

    private void saveBitmap(Context context, Bitmap picBitmap) {
        // The name is the current time to the millisecond in the shown pattern plus ".jpg", so a
        // save in a later millisecond gets a new file.
        this.fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".jpg";
        String savePath = "/" + this.fileName;
        // On any IOException savedPath is cleared to null.
        try {
            // Files go under the app's internal files directory. The leading "/" in savePath still
            // resolves inside it, because File(dir, child) joins the two paths.
            String rootDir = context.getFilesDir() + File.separator;
            File dirFile = new File(rootDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File file = new File(dirFile, savePath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // 100 is the highest JPEG quality. try-with-resources closes fos even if compress
                // or flush throws.
                picBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }
            // The path is recorded after flush and close.
            this.savedPath = file.getPath();
        } catch (IOException e) {
            this.savedPath = null;
        }
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        this.backButton = (FrameLayout) view.findViewById(R.id.flBack);
        this.titleView = (AppCompatTextView) view.findViewById(R.id.tvTitle);
        this.confirmButton = (TextView) view.findViewById(R.id.tvConfirm);
        this.rePlayButton = (TextView) view.findViewById(R.id.tvRePlay);
        this.imageView = (ImageView) view.findViewById(R.id.idvImage);
        // Created here so showLoading and hideLoading have a dialog to use; both do nothing when
        // it is null.
        this.loadingDialog = new LoadingDialog(getContext());
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_idv_show_pic;
    }

    @Override
    public void initListeners() {

        ChatSDKManager.show();

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.vssToken = bundle.getString("token");
            this.startToken = bundle.getString("startToken");
            this.language = bundle.getString("language");
            this.title = bundle.getString("title");
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.imageView.getLayoutParams();
        // The image is 50 dp narrower than the screen, and its height is width × 0.6306075, the
        // same ratio as 53.98 / 85.6 in IdvCaptureFragment. For example, width 930 gives 586.465,
        // which intValue truncates to 586.
        layoutParams.width = DisplayUtils.getScreenWidth(getMainActivity()) - DisplayUtils.dpToPx(getContext(), 50);
        layoutParams.height = Float.valueOf(layoutParams.width * 0.6306075f).intValue();
        this.imageView.setLayoutParams(layoutParams);
        this.bitmaps = new ArrayList();
        // The list is copied before it is cleared, so the static list no longer holds the bitmap.
        // An empty list leaves the image blank, and savedPath and fileName null.
        this.bitmaps.addAll(AppConstants.capturedBitmaps);
        AppConstants.capturedBitmaps.clear();
        if (this.bitmaps.size() != 0) {
            this.imageView.setImageBitmap(this.bitmaps.get(0));
            saveBitmap(getContext(), this.bitmaps.get(0));
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // Plays the "front_preview" clip on the shared SoundPlayer.
        SoundPlayer.getInstance().play("front_preview");
    }

    @Override
    public void initData() {
        this.backButton.setOnClickListener(this);
        this.confirmButton.setOnClickListener(this);
        this.rePlayButton.setOnClickListener(this);
    }

    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    public void showLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.flBack) {
            // Sound is paused while the confirmation dialog is up.
            SoundPlayer.getInstance().pause();

            DialogUtils.showTitleTwoButtonDialog(
                getContext(), getResources().getString(R.string.idv_native_dialog_title),
                getResources().getString(R.string.idv_native_dialog_content),
                LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_affirm),
                LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_cancel),
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        // This key makes IdvCaptureFragment post key_idv_close_all_page and go
                        // back, and IdvCheckIdFragment then goes back on that key as well.
                        EventBus.getInstance().post(new EventMessage("key_idv_close_capture_page", ""));
                        getMainActivity().goBackFragment(true);
                    }
                },
                    null).show();

        } else if (id == R.id.tvConfirm) {
            SoundPlayer.getInstance().stop();
            // The result comes back through getHandler(). onDestroy dismisses the loading dialog
            // if it is still showing.
            showLoading();
            UploadHelper.uploadImage(getMainActivity(), getHandler(), savedPath, vssToken, startToken, language, fileName);
        } else if (id == R.id.tvRePlay) {
            SoundPlayer.getInstance().stop();
            // key_idv_restart_pic makes IdvCaptureFragment call startCapture again on its capture
            // view.
            EventBus.getInstance().post(new EventMessage("key_idv_restart_pic", ""));
            getMainActivity().goBackFragment(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
    }
}
