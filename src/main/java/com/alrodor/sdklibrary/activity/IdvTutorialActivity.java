/*
 * Runs the opening screen of an identity-verification flow: it reads the request from the
 * launching intent, picks a tutorial video link from a bundled JSON asset by language, and asks a
 * remote config call for feature switches. Two terms checkboxes gate a start button. The start
 * button asks for camera permission, starts a shared 500-second timeout and opens the capture
 * screen for a result. Success returns 261 and failures return 262, both through finishWithResult.
 * Settings are written to static fields in GlobalConfig and DeviceWhitelist, which outlive this
 * screen, and timeoutTimer is created in bindListeners, so that must run before any start click.
 */
package com.alrodor.sdklibrary.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.eum.Permissions;
import com.alrodor.sdklibrary.listener.DebouncedClickListener;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.ResultCallback;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;
import com.alrodor.sdklibrary.model.basebean.BaseResponseBean;
import com.alrodor.sdklibrary.ui.PermissionCallback;
import com.alrodor.sdklibrary.ui.PermissionRequest;
import com.alrodor.sdklibrary.util.AssetUtils;
import com.alrodor.sdklibrary.util.DeviceInfo;
import com.alrodor.sdklibrary.util.DeviceWhitelist;
import com.alrodor.sdklibrary.util.DialogHelper;
import com.alrodor.sdklibrary.util.DisplayUtil;
import com.alrodor.sdklibrary.util.GlobalConfig;
import com.alrodor.sdklibrary.util.SoundPlayer;
import com.alrodor.sdklibrary.view.AgreementDialog;
import com.alrodor.sdklibrary.view.IDVSwitchButton;

import java.util.Arrays;

public class IdvTutorialActivity extends IdvBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ResultCallback, IDVSwitchButton.SwitchListener, AgreementDialog.AgreementListener {

    private ConstraintLayout voiceLayout;
    private RelativeLayout closeLayout;
    private TextView startButton;
    private TextView playButton;
    private TextView agreeText;
    private TextView agreeText3;
    private TextView tncText;
    private CheckBox tncCheckBox;
    private CheckBox tnc3CheckBox;
    private SpannableString agreeSpannable;
    private SpannableString agreeSpannable3;
    private IDVSwitchButton voiceSwitch;
    /**
     * Static, so one timer is shared by every instance of this screen; each bindListeners call
     * replaces it, it is started on camera permission and cancelled in onDestroy.
     */
    public static CountDownTimer timeoutTimer;

    private IdvRequestData requestData;
    private String language;
    private String tncUrl;
    /**
     * Built in initData and filled with extras by finishWithError and onActivityResult before
     * being handed back to the caller.
     */
    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idv_tutorial);
    }

    @Override
    public void bindViews() {
        closeLayout = findViewById(R.id.rltClose);
        voiceLayout = findViewById(R.id.cltVoice);
        startButton = findViewById(R.id.tvStart);
        voiceSwitch = findViewById(R.id.sbVoice);
        playButton = findViewById(R.id.tvPlay);
        tncCheckBox = findViewById(R.id.rbTNC);
        tnc3CheckBox = findViewById(R.id.rbTNC3);
        agreeText = findViewById(R.id.tvAgree);
        agreeText3 = findViewById(R.id.tvAgree3);
        tncText = findViewById(R.id.tvTNC);

        voiceSwitch.setSwitchListener(this);
        startButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // A hidden voice row means onResult turned voice off on the server, so sound is
                // forced off whatever the switch shows; otherwise the switch decides.
                if (voiceLayout.getVisibility() == View.VISIBLE) {
                    if (voiceSwitch.isChecked()) {
                        GlobalConfig.soundEnabled = true;
                    } else {
                        GlobalConfig.soundEnabled = false;
                    }

                } else {
                    GlobalConfig.soundEnabled = false;
                }

                // Stops tutorial audio before the permission prompt or capture screen takes over.
                SoundPlayer.getInstance().stop();

                PermissionRequest.with(IdvTutorialActivity.this)
                        .withPermissions(Permissions.CAMERA.getPermission())
                        .start(new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // Blocks closing, replaying or a second start while the capture
                                // screen is opening; the timer's onFinish reports DJ002 if the
                                // flow runs past 500 seconds.
                                DisplayUtil.disableViews(closeLayout, startButton, playButton);
                                timeoutTimer.start();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("PARAMS", requestData);
                                Intent intent = new Intent(IdvTutorialActivity.this, IdvCaptureActivity2.class);
                                intent.putExtras(bundle);
                                // Request code 263 is what onActivityResult matches to relay the
                                // capture outcome.
                                startActivityForResult(intent, 263);
                            }

                            @Override
                            public void onDenied() {
                                // A refused camera permission ends the whole flow instead of
                                // leaving the user on this screen.
                                finishWithError("DJ005", "SDK：Permission Denied");
                            }
                        });
            }
        });

        playButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                SoundPlayer.getInstance().stop();
                Bundle bundle = new Bundle();
                bundle.putSerializable("PARAMS", requestData);
                launchActivity(IdvWebActivity.class, bundle);
            }
        });

        closeLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Cancelling in the agreement dialog reaches onActionCancel, which returns DJ001;
                // audio paused by onVoiceStop is resumed here.
                DialogHelper.showAgreementDialog(IdvTutorialActivity.this, IdvTutorialActivity.this);
                SoundPlayer.getInstance().resume();
            }
        });

        tncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing ticks the first box and hides this link; declining unticks it, and
                // onCheckedChanged then shows the link again.
                DialogHelper.showTncDialog(IdvTutorialActivity.this, tncUrl, new DialogHelper.TncListener() {
                    @Override
                    public void onAgree() {
                        tncCheckBox.setChecked(true);
                        tncText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onDecline() {
                        tncCheckBox.setChecked(false);
                    }
                });
            }
        });
    }

    @Override
    public void initData() {
        resultIntent = new Intent();
        // The same IdvRequestData is forwarded as "PARAMS" to every child screen and used in every
        // API call.
        requestData = (IdvRequestData) getIntent().getSerializableExtra("PARAMS");
        // The bundled config supplies the fallback video links under the keys webLinkE, webLinkT
        // and webLinkS.
        String config = AssetUtils.readAssetAsString("IDVConfig.json", getApplicationContext());
        JSONObject object = JSON.parseObject(config);
        language = requestData.getLanguage();
        String webLinkKey;
        // Maps the request's language code: "E" gives EN/webLinkE, "S" gives SC/webLinkS, and any
        // other value, including null or empty (for example "X"), gives TC/webLinkT.
        if (!TextUtils.isEmpty(language)) {
            if (language.equals("E")) {
                language = "EN";
                webLinkKey = "webLinkE";
            } else if (language.equals("T")) {
                language = "TC";
                webLinkKey = "webLinkT";
            } else if (language.equals("S")) {
                language = "SC";
                webLinkKey = "webLinkS";
            } else {
                language = "TC";
                webLinkKey = "webLinkT";
            }
        } else {
            language = "TC";
            webLinkKey = "webLinkT";
        }

        // Only a default; onResult overwrites it when the server returns all three language links.
        GlobalConfig.tutorialVideoUrl = object.getString(webLinkKey);

        // Below API 21 the flow ends with DJ030 before any network call is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finishWithError("DJ030", "Invalid version");
            return;
        }
        // Command 101; the answer comes back through this activity's onResult or onFailure.
        requestConfig();

        // Sends a "captureIDImage" log entry under command 100.
        requestCaptureIdImage();

    }

    @Override
    public void bindListeners() {
        // Sound starts on each time the screen is set up, and the switch is made to match.
        GlobalConfig.soundEnabled = true;
        voiceSwitch.setChecked(GlobalConfig.soundEnabled);
        // 1000 * 500L is 500000 ms, or 500 seconds, ticking every second; onTick does nothing, so
        // only onFinish has an effect.
        timeoutTimer = new CountDownTimer(1000 * 500L, 1000) {
            public void onTick(long l) {
            }

            public void onFinish() {
                finishCaptureScreens();
                finishWithError("DJ002", "SDK：Time Out");
            }
        };

        // The link spans are built first; the checkbox listeners are then attached so the start
        // button state follows both boxes.
        setupTncText();
        bindCheckListeners();
    }

    /**
     * Puts the code and message into resultIntent, returns 262, then logs "code--msg" under
     * command 100; for a refused permission the log reads "DJ005--SDK：Permission Denied". finish()
     * does not stop this method, so the log still goes out.
     */
    private void finishWithError(String code, String msg) {
        resultIntent.putExtra("idvErrorCode", code);
        resultIntent.putExtra("idvErrorMsg", msg);
        finishWithResult(262, resultIntent);
        IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build().param(requestData).context(IdvTutorialActivity.this).command(100), code + "--" + msg);
    }

    private void requestConfig() {
        IdvApiModel.getInstance().getParams(ApiBuilder.build().param(requestData).context(IdvTutorialActivity.this).command(101), this);
    }

    private void requestCaptureIdImage() {
        IdvApiModel.getInstance().sendLog(ApiBuilder.build().param(requestData).context(this).command(100), "captureIDImage");
    }

    /**
     * Every exit in this class passes through here, so the sound player is always released before
     * the result is set.
     */
    private void finishWithResult(int resultCode, Intent intent) {
        SoundPlayer.getInstance().release();
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is handled 10 ms later, on the looper of the thread that created the Handler,
        // rather than inside this callback.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requestCode == 263) {
                    // 264 means success: sequence number and FID come from the capture screen, the
                    // transaction ID from the original request, and 261 goes to the caller. 265
                    // forwards the capture screen's own error code and message, and any other
                    // result code leaves this screen open.
                    if (resultCode == 264) {
                        resultIntent.putExtra("idvSeqNum", data.getStringExtra("idvSeqNum"));
                        resultIntent.putExtra("idvFID", data.getStringExtra("idvFID"));
                        resultIntent.putExtra("transactionUniqueID", requestData.getTransactionUniqueID());

                        finishWithResult(261, resultIntent);
                    } else if (resultCode == 265) {
                        finishWithError(data.getStringExtra("idvErrorCode"), data.getStringExtra("idvErrorMsg"));
                    }
                }
            }
        }, 10);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Unticking the first box brings back the link text that agreeing in the dialog had
        // hidden.
        if (!isChecked && buttonView.getId() == R.id.rbTNC) {
            tncText.setVisibility(View.VISIBLE);
        }

        // Start is enabled, with a red background, only while both boxes are ticked; in every
        // other case it is grey and disabled.
        if (tncCheckBox.isChecked() && tnc3CheckBox.isChecked()) {
            startButton.setBackground(ContextCompat.getDrawable(this, R.drawable.idv_bg_red));
            startButton.setEnabled(true);
        } else {
            startButton.setBackground(ContextCompat.getDrawable(this, R.drawable.idv_bg_grey));
            startButton.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onResult(int type, Object o) {
        // The response is cast without checking type, because getParams is the only request this
        // screen sends with itself as callback.
        BaseResponseBean.RequestResult requestResult = ((BaseResponseBean) o).getResult();

        String trackOnOff = requestResult.getMbkhkTrackOnOff();

        String trackingFlag = requestResult.getTrackingFlag();
        String[] whiteList = requestResult.getDeviceModelList();

        String voiceOnOff = requestResult.getVoiceOnOff();
        String videoOnOff = requestResult.getVideoOnOff();

        String urlE = requestResult.getTutorialVideoUrlE();
        String urlS = requestResult.getTutorialVideoUrlS();
        String urlT = requestResult.getTutorialVideoUrlT();

        String language = requestData.getLanguage();

        // Turning voice off on the server also hides the voice row, which makes the start click
        // force sound off.
        if (GlobalConfig.switchOff.equals(voiceOnOff)) {
            GlobalConfig.soundEnabled = false;
            voiceLayout.setVisibility(View.GONE);
            SoundPlayer.getInstance().release();
        }

        if (GlobalConfig.switchOff.equals(videoOnOff)) {
            playButton.setVisibility(View.GONE);
        }

        // The server links replace the asset default only when all three are non-empty. They are
        // chosen by the raw request code, not by the normalised language field: "E", "S", and
        // anything else gives the T link.
        if (!TextUtils.isEmpty(urlE) && !TextUtils.isEmpty(urlS) && !TextUtils.isEmpty(urlT)) {
            if ("E".equals(language)) {
                GlobalConfig.tutorialVideoUrl = urlE;
            } else if ("S".equals(language)) {
                GlobalConfig.tutorialVideoUrl = urlS;
            } else {
                GlobalConfig.tutorialVideoUrl = urlT;
            }
        }

        // endsWith is case-sensitive, so ".../intro.mp4" sets isMp4Link true while ".../intro.MP4"
        // sets it false.
        if (GlobalConfig.tutorialVideoUrl.endsWith(".mp4")) {
            GlobalConfig.isMp4Link = true;
        } else {
            GlobalConfig.isMp4Link = false;
        }

        // Tracking is on only for an exact match with switchOn; null or any other value turns it
        // off.
        if (GlobalConfig.switchOn.equals(trackOnOff)) {
            GlobalConfig.trackingEnabled = true;
        } else {
            GlobalConfig.trackingEnabled = false;
        }

        // Only the exact lowercase string "true" enables sending events at once.
        if ("true".equals(trackingFlag)) {
            GlobalConfig.sendEventsAtOnce = true;
        } else {
            GlobalConfig.sendEventsAtOnce = false;
        }

        // The whitelist flag is on only when the list is non-empty and holds the exact device
        // model: for ["A","B"] and model "B" it is true, and for a null list it is false.
        if (null == whiteList || whiteList.length == 0 || !Arrays.asList(whiteList).contains(DeviceInfo.getDeviceModel())) {
            DeviceWhitelist.enabled = false;
        } else {
            DeviceWhitelist.enabled = true;
        }

    }

    @Override
    public void onFailure(int type, String errorCode, String errorMsg) {
        // A failed config call is only logged; the screen carries on with the asset link and the
        // GlobalConfig values already set.
        IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build().param(requestData).context(IdvTutorialActivity.this).command(100), errorCode + ":" + errorMsg);
    }

    @Override
    public void onActionCancel() {
        SoundPlayer.getInstance().release();
        // Returns DJ001 to the caller.
        finishWithError("DJ001", "SDK：Action Cancel");
    }

    @Override
    public void setVoiceEnabled(boolean isEnabled) {
        // Called by the voice switch; turning it off stops playback, but turning it on does not
        // restart it.
        GlobalConfig.soundEnabled = isEnabled;
        if (!isEnabled) {
            SoundPlayer.getInstance().stop();
        }
    }

    @Override
    public void onVoiceStop() {
        // Pauses rather than stops, so the close handler's resume can pick up from the same point.
        SoundPlayer.getInstance().pause();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared bitmap list and cancels the static timer so its onFinish cannot fire
        // after this screen is gone.
        GlobalConfig.bitmaps.clear();
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        SoundPlayer.getInstance().release();

    }

    private void setupTncText() {
        final String TNC1 = getResources().getString(R.string.idv_tnc_text1);
        final String TNC1_TIP = getResources().getString(R.string.idv_tnc_tip1);
        final String webName1 = getResources().getString(R.string.idv_tnc_text3);
        final String webTip1 = getResources().getString(R.string.idv_tnc_tip3);
        final String webName2 = getResources().getString(R.string.idv_tnc_text4);
        final String webName3 = getResources().getString(R.string.idv_tnc_text5);

        // Each link text must occur inside its tip string; if it does not, indexOf returns -1 and
        // setSpan throws. A span covers only the first occurrence.
        agreeSpannable = new SpannableString(TNC1_TIP);
        // Tapping this span opens the same terms dialog, with the same outcomes, as tapping
        // tncText.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                applyHighlight(widget);
                DialogHelper.showTncDialog(IdvTutorialActivity.this, tncUrl, new DialogHelper.TncListener() {
                    @Override
                    public void onAgree() {
                        tncCheckBox.setChecked(true);
                        tncText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onDecline() {
                        tncCheckBox.setChecked(false);
                    }
                });
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(IdvTutorialActivity.this, R.color.idv_font_color));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        // span2, span3 and span4 each stop the audio and open IdvTNCWebActivity, with "type" set
        // to "0", "1" or "2" for the three link texts in webTip1.
        final ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                applyHighlight(widget);
                SoundPlayer.getInstance().stop();
                Bundle bundle = new Bundle();
                bundle.putString("type", "0");
                bundle.putSerializable("PARAMS", requestData);
                launchActivity(IdvTNCWebActivity.class, bundle);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(IdvTutorialActivity.this, R.color.idv_font_color));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        final ClickableSpan span3 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                applyHighlight(widget);
                SoundPlayer.getInstance().stop();
                Bundle bundle = new Bundle();
                bundle.putString("type", "1");
                bundle.putSerializable("PARAMS", requestData);
                launchActivity(IdvTNCWebActivity.class, bundle);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(IdvTutorialActivity.this, R.color.idv_font_color));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        final ClickableSpan span4 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                applyHighlight(widget);
                SoundPlayer.getInstance().stop();
                Bundle bundle = new Bundle();
                bundle.putString("type", "2");
                bundle.putSerializable("PARAMS", requestData);
                launchActivity(IdvTNCWebActivity.class, bundle);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(IdvTutorialActivity.this, R.color.idv_font_color));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        };

        agreeSpannable.setSpan(span, TNC1_TIP.indexOf(TNC1), TNC1_TIP.indexOf(TNC1) + TNC1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreeText.setText(agreeSpannable);
        // LinkMovementMethod is needed for the ClickableSpan to get taps; the translucent
        // highlight colour hides the press highlight.
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeText.setHighlightColor(ContextCompat.getColor(this, R.color.idv_translucent));

        agreeSpannable3 = new SpannableString(webTip1);

        agreeSpannable3.setSpan(span2, webTip1.indexOf(webName1), webTip1.indexOf(webName1) + webName1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreeSpannable3.setSpan(span3, webTip1.indexOf(webName2), webTip1.indexOf(webName2) + webName2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreeSpannable3.setSpan(span4, webTip1.indexOf(webName3), webTip1.indexOf(webName3) + webName3.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        agreeText3.setText(agreeSpannable3);
        agreeText3.setMovementMethod(LinkMovementMethod.getInstance());
        agreeText3.setHighlightColor(ContextCompat.getColor(this, R.color.idv_translucent));
    }

    private void bindCheckListeners() {
        // Both boxes share onCheckedChanged, which re-checks the pair on every change.
        tncCheckBox.setOnCheckedChangeListener(this);
        tnc3CheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Sets the translucent highlight colour again on the tapped TextView when a span is clicked.
     */
    private void applyHighlight(View widget) {
        if (widget instanceof TextView) {
            ((TextView) widget).setHighlightColor(ContextCompat.getColor(this, R.color.idv_translucent));
        }
    }
}
