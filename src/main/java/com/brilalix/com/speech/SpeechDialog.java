/*
 * Base dialog that shows a voice-input screen and leaves the recognition engine to subclasses
 * through abstract start, stop and release hooks. onCreate inflates the layout, binds and sizes
 * the views, then calls onReady. showDialog shows the window, records the language and function
 * type, switches to the ready look and starts recognition. Subclasses then move the screen through
 * startDiffuse, showRecognizing and showError, and pass recognized text to handleResult, which
 * formats it, converts it when the app language is "TW", and forwards it with the function type to
 * the result callback. Both cancel and dismiss stop recognition before the window closes.
 */
package com.brilalix.com.speech;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brilalix.com.R;
import com.brilalix.com.base.BaseActivity;
import com.brilalix.com.callback.KeyValueCallback;
import com.brilalix.com.speech.constant.SpeechConstants;
import com.brilalix.com.speech.util.SpeechTextFormatter;
import com.brilalix.com.utils.LanguageUtil;
import com.brilalix.com.utils.Logger;
import com.brilalix.com.widget.leftmenu.keyboard.DisplayUtils;
import com.brilalix.com.widget.DiffuseView;

import text.converter.core.StringDecoder;

import java.io.IOException;

public abstract class SpeechDialog extends Dialog implements View.OnClickListener
{

    private final String tag = SpeechDialog.class.getSimpleName();

    /**
     * Core radius of the ripple view in dp; adjustLayout converts it to pixels before it is
     * applied.
     */
    private final int coreRadius = 35;

    private RelativeLayout dialogLayout;
    private ImageView closeIcon;
    private FrameLayout closeLayout;
    private TextView tipsText;
    private DiffuseView diffuseView;
    private TextView speakText;
    private TextView providerText;
    private ImageView loadingIcon;
    private ImageView micIcon;
    private FrameLayout loadingLayout;

    private KeyValueCallback resultCallback;

    /**
     * Set by showError and cleared by showReadyState; onClick restarts recognition only while it
     * is true.
     */
    private boolean hasError = false;
    /**
     * Sent back as the second argument of the result callback, so callers can tell which feature
     * asked for speech input.
     */
    private String funcType = "";
    /**
     * Starts as LANG_MA and is replaced in showDialog only by a non-empty argument, so an empty
     * argument keeps the previous value.
     */
    public String language = SpeechConstants.LANG_MA;
    private Context context;

    /**
     * handleResult casts this context to BaseActivity, so the dialog must be created from such an
     * activity.
     */
    public SpeechDialog(@NonNull final Context context)
    {
        super(context);
        this.context = context;
    }

    private void initViews()
    {
        dialogLayout = findViewById(R.id.rlDialog);

        closeIcon = findViewById(R.id.ivClose);
        closeLayout = findViewById(R.id.flClose);

        tipsText = findViewById(R.id.tvTips);

        diffuseView = findViewById(R.id.dvSpeak);

        speakText = findViewById(R.id.tvText);
        providerText = findViewById(R.id.tvIfly);

        loadingIcon = findViewById(R.id.ivLoading);
        micIcon = findViewById(R.id.ivMic);
        loadingLayout = findViewById(R.id.flLoading);

        // Each clickable view routes to onClick, which tells them apart by view id.
        closeIcon.setOnClickListener(SpeechDialog.this);
        closeLayout.setOnClickListener(SpeechDialog.this);
        closeIcon.setOnClickListener(SpeechDialog.this);
        loadingIcon.setOnClickListener(SpeechDialog.this);
        speakText.setOnClickListener(SpeechDialog.this);
        // Runs after every view is bound, because it resizes the dialog root, the ripple view and
        // the loading frame.
        adjustLayout();
    }

    /**
     * 设置弹窗的UI样式
     */
    private void adjustLayout()
    {
        // The dialog takes 4/5 of the screen width and 3/5 of its height; on a 1080x1920 screen
        // that is 864x1152 px.
        int dialogLayoutWidth = (int)(DisplayUtils.getScreenWidth(context) * 4f / 5f);
        int dialogLayoutHeight = (int)(DisplayUtils.getScreenHeight(context) * 3f / 5f);
        FrameLayout.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(dialogLayoutWidth, dialogLayoutHeight);
        dialogLayout.setLayoutParams(dialogLayoutParams);

        diffuseView.setCoreRadius(DisplayUtils.dp2px(context, coreRadius));

        // The loading frame is a square 2.4 times the pixel core radius read back from the ripple
        // view; a 105 px radius gives a 252 px frame centred in its parent.
        int loadingSize = (int)(diffuseView.getmCoreRadius() * 2.4);
        FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(loadingSize, loadingSize, Gravity.CENTER);
        loadingLayout.setLayoutParams(loadingLayoutParams);
    }

    public abstract void onReady();

    public void setResultCallback(KeyValueCallback resultCallback)
    {
        this.resultCallback = resultCallback;
    }

    /**
     * Empty or null text shows the "can't recognise" state, and the callback is not called.
     */
    public void handleResult(String result)
    {
        if(TextUtils.isEmpty(result))
        {
            showError(false);
        }
        else
        {
            result = SpeechTextFormatter.format(result);
            // The app language from the activity's application picks any further conversion; "EN"
            // and "CN" leave the formatted text unchanged.
            String locale = ((BaseActivity)context).getBaseApplication().getLanguage();
            switch(locale)
            {
                case "EN":
                    break;
                case "CN":
                    break;
                case "TW":
                    try
                    {
                        // If the conversion throws, the stack trace is logged and the formatted
                        // but unconverted text is still delivered.
                        result = StringDecoder.getInstance().decode(result);
                    }
                    catch(IOException e)
                    {
                        Logger.error(tag, Log.getStackTraceString(e));
                    }
                    break;
            }
            Logger.error(tag, "result:" + result);
            // With no callback set, the result is only logged and then dropped.
            if(resultCallback != null)
            {
                resultCallback.handleKeyValue(result, funcType);
            }
        }
    }

    public void showDialog(String language, String type)
    {
        // Showing first runs onCreate on the first show, so the views exist before showReadyState
        // touches them.
        super.show();

        if(!TextUtils.isEmpty(language))
        {
            this.language = language;
        }
        this.funcType = type;

        showReadyState();
        startRecognition();
    }

    public void showError(boolean isNetError)
    {
        // Stops the rotation that showRecognizing attached to the loading icon.
        loadingIcon.clearAnimation();
        if(isNetError)
        {
            tipsText.setText(LanguageUtil.getLocalizedString(context, R.string.web_network_prompt));
        }
        else
        {
            tipsText.setText(LanguageUtil.getLocalizedString(context, R.string.cant_recognise));
        }
        diffuseView.stop();
        diffuseView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        // Shows the plain mic icon and the "speak again" text; tapping either one restarts
        // recognition through onClick.
        loadingIcon.setImageResource(R.mipmap.icon_mic);
        micIcon.setVisibility(View.GONE);
        speakText.setText(LanguageUtil.getLocalizedString(context, R.string.speak_again));
        speakText.setVisibility(View.VISIBLE);

        hasError = true;
    }

    public abstract void startRecognition();

    public abstract void stopRecognition();

    @Override
    public void cancel()
    {
        stopRecognition();
        super.cancel();
    }

    public abstract void releaseRecognizer();

    @Override
    public void dismiss()
    {
        stopRecognition();
        super.dismiss();
    }

    public void onBeforeShow()
    {

    }

    public void onAfterShow()
    {

    }

    public void resetRecognizer()
    {
        releaseRecognizer();
    }

    public void showReadyState()
    {
        tipsText.setText(LanguageUtil.getLocalizedString(context, R.string.speak_now));
        providerText.setText(LanguageUtil.getLocalizedString(context, R.string.provided_by_iflytek));
        loadingLayout.setVisibility(View.GONE);
        speakText.setVisibility(View.GONE);
        diffuseView.setVisibility(View.VISIBLE);
        diffuseView.setCoreImage(R.mipmap.icon_mic_white);
        hasError = false;
    }

    public void startDiffuse()
    {
        // Called again and again from the recognizer's volume callbacks, so a ripple that is
        // already running is not restarted.
        if(!diffuseView.isDiffusing())
        {
            diffuseView.start();
        }
    }

    public void showRecognizing()
    {
        // The rotation uses a linear interpolator so the icon spins at an even speed until
        // showError clears it.
        Animation loadingAnim = AnimationUtils.loadAnimation(context, R.anim.animation_rotate);
        loadingAnim.setInterpolator(new LinearInterpolator());
        loadingIcon.setAnimation(loadingAnim);
        tipsText.setText(LanguageUtil.getLocalizedString(context, R.string.recognising));
        diffuseView.stop();
        diffuseView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingIcon.setImageResource(R.mipmap.icon_mic_loading);
        micIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.flClose:
            case R.id.ivClose:
                dismiss();
                break;
            case R.id.ivLoading:
            case R.id.tvText:
                // Taps on the icon or text are ignored unless an error is shown, so recognition
                // cannot be started twice while it is still listening.
                if(!hasError)
                {
                    return;
                }
                showReadyState();
                startRecognition();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_ifly);
        initViews();
        // Subclass setup runs last, after the views are bound and sized.
        onReady();
    }

}
