/*
 * Runs the intro screen of the ID check, with a title, a voice-guide switch and buttons to watch a
 * guide video, start capture or go back. initListeners parses the JSON string in the "param"
 * argument into vssToken, startToken, language and title. It also initialises the shared
 * SoundPlayer for the saved app language. Start checks camera permission first; if it is missing,
 * the answer comes back through onGranted or onDenied, and capture opens only once the permission
 * is granted. update goes back when a later ID screen posts key_idv_close_all_page.
 */
package com.brilalix.com.branch;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.fastjson.JSON;
import com.brilalix.com.R;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;
import com.brilalix.com.enums.Permissions;
import com.brilalix.com.utils.DialogUtils;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.PermissionHelper;
import com.brilalix.com.utils.PermissionUtils;
import com.brilalix.com.utils.SoundPlayer;
import com.brilalix.com.utils.event.EventMessage;
import com.brilalix.com.utils.event.Subject;
import com.brilalix.com.widget.idvview.SwitchButton;
import com.belnoro.chat.ChatSDKManager;

import java.util.List;

public class IdvCheckIdFragment extends BaseFragment implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {
    private FrameLayout backButton;
    private TextView startButton;
    private TextView playButton;
    private SwitchButton voiceSwitch;
    private boolean voiceOn;
    private CountDownTimer countDownTimer;
    private AppCompatTextView titleView;
    private String vssToken;
    private String startToken;
    private String language;
    private String title;

    /**
     * Without camera permission it only requests it (code 4099) and returns. Capture then starts
     * from onGranted once the permission is found granted.
     */
    private void startCapture() {
        boolean permissionRetrieved = PermissionUtils.isGranted(getContext(), Permissions.CAMERA.getPermission());
        if (!permissionRetrieved) {
            PermissionHelper.requestPermission(this, Permissions.CAMERA, 4099, this);
            return;
        }
        SoundPlayer.getInstance().stop();
        this.countDownTimer.start();
        // These are the keys IdvCaptureFragment reads: vssToken goes under "token" and startToken
        // under "startToken".
        Bundle bundle = new Bundle();
        bundle.putString("token", this.vssToken);
        bundle.putString("startToken", this.startToken);
        bundle.putString("language", this.language);
        bundle.putString("title", this.title);
        getMainActivity().showFragment("IDV_CAPTUEE", bundle);
    }

    @Override
    public void onDenied(int requestCode, List<String> deniedList) {
        super.onDenied(requestCode, deniedList);
        getMainActivity().goBackFragment(true);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        this.backButton = (FrameLayout) view.findViewById(R.id.flBack);
        this.startButton = (TextView) view.findViewById(R.id.tvStart);
        this.voiceSwitch = (SwitchButton) view.findViewById(R.id.sbVoice);
        this.playButton = (TextView) view.findViewById(R.id.tvPlay);
        this.titleView = (AppCompatTextView) view.findViewById(R.id.tvTitle);
    }

    @Override
    public void update(Subject subject, Object event) {
        super.update(subject, event);
        if (event == null) {
            return;
        }

        EventMessage eventMessage = (EventMessage) event;
        String key = eventMessage.getKey();
        char keyIndex = 65535;
        if (key.hashCode() == 1982507192 && key.equals("key_idv_close_all_page")) {
            keyIndex = 0;
        }
        if (keyIndex != 0) {
            return;
        }
        getMainActivity().goBackFragment(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.frament_idv_check_id;
    }

    @Override
    public void onGranted(int requestCode, List<String> grantedList) {
        super.onGranted(requestCode, grantedList);
        if (requestCode != 4099) {
            return;
        }
        boolean allGranted = PermissionUtils.isGranted(getMainActivity(), Permissions.CAMERA.getPermission());
        if (allGranted) {
            startCapture();
        }
    }

    @Override
    public void initListeners() {

        // The chat UI is shown on this screen; IdvCaptureFragment hides it.
        ChatSDKManager.show();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // "param" must hold a JSON object string, and it is parsed again for each field. Its
            // "vssToken" fills vssToken and its "token" fills startToken.
            String param = bundle.getString("param");
            this.vssToken = JSON.parseObject(param).getString("vssToken");
            this.startToken = JSON.parseObject(param).getString("token");
            this.language = JSON.parseObject(param).getString("language");
            this.title = JSON.parseObject(param).getString("title");
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // zh_TW selects sound set "T", zh_CN selects "S", and any other saved language selects
        // "E".
        String languageCode = "zh_TW".equals(LanguageUtil.getSavedLanguage(getContext()))
                ? "T" : "zh_CN".equals(LanguageUtil.getSavedLanguage(getContext())) ? "S" : "E";
        SoundPlayer.getInstance().init(getContext(), languageCode);
        this.voiceOn = true;
        this.voiceSwitch.setChecked(this.voiceOn);
        // 500-second timer with a one-second tick. Both callbacks are empty, startCapture starts
        // it and onDestroy cancels it.
        this.countDownTimer = new CountDownTimer(500000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        };
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        // The switch state is also copied into the static AppConstants.isDefaultFlag. Turning it
        // off stops current playback; turning it on only sets the two flags.
        this.voiceOn = checked;
        AppConstants.isDefaultFlag = checked;
        if (!this.voiceOn) {
            SoundPlayer.getInstance().stop();
        }
    }

    @Override
    public void initData() {
        this.voiceSwitch.setmOnCheckedChangeListener(this);
        this.startButton.setOnClickListener(this);
        this.playButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
    }

    @Override
    public boolean isFullScreen() {
        showGoHomeDialog();
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Going back needs confirmation. Only the affirm callback leaves, and the cancel callback
        // is null.
        if (id == R.id.flBack) {
            DialogUtils.showTitleTwoButtonDialog(
                getContext(), getResources().getString(R.string.idv_native_dialog_title),
                getResources().getString(R.string.idv_native_dialog_content),
                LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_affirm),
                LanguageUtil.getLocalizedString(getMainActivity(), R.string.common_cancel),
                new DialogUtils.ClickCallback() {
                    @Override
                    public void invoke() {
                        getMainActivity().goBackFragment(true);
                    }
                },
                null).show();
        } else if (id == R.id.tvPlay) {
            // Guide sound stops before the video screen opens, and that screen receives only the
            // title.
            SoundPlayer.getInstance().stop();
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            getMainActivity().showFragment("IDV_VIDEO", bundle);
        } else if (id == R.id.tvStart) {
            startCapture();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        // Releases the SoundPlayer that initListeners set up; the capture and preview screens play
        // through the same instance.
        SoundPlayer.getInstance().release();
    }
}
