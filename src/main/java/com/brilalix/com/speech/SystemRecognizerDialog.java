/*
 * Speech dialog that uses Android's built-in SpeechRecognizer. startRecognition maps the dialog's
 * language to a locale tag, destroys any earlier recognizer, creates a new one with this dialog as
 * its listener and starts listening. The listener callbacks drive the base-class screen: readiness
 * and loud enough input start the ripple, end of speech shows the recognizing state, errors show
 * an error that notes whether the network failed, and results pass their first candidate to
 * handleResult.
 */
package com.brilalix.com.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.annotation.NonNull;

import com.brilalix.com.speech.constant.SpeechConstants;
import com.brilalix.com.utils.Logger;

import java.util.List;

/**
 * 使用系统SpeechRecognizer的语音识别Dialog
 */
public class SystemRecognizerDialog extends SpeechDialog implements RecognitionListener
{
    private final String tag = SystemRecognizerDialog.class.getSimpleName();

    private static final String CANTONESE_HK_LOCALE = "yue-Hant-HK";

    private SpeechRecognizer recognizer;
    private Intent recognizerIntent;

    private Context context;

    public SystemRecognizerDialog(@NonNull Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public void onReady()
    {

    }

    @Override
    public void startRecognition()
    {
        String language;
        // "cantonese" maps to the Hong Kong Cantonese tag and "mandarin" to zh_CN; any other
        // value, including the base default "ma", falls through to "en".
        switch(this.language)
        {
            case SpeechConstants.LANG_CANTONESE:
                language = CANTONESE_HK_LOCALE;
                break;
            case SpeechConstants.LANG_MANDARIN:
                language = "zh_CN";
                break;
            case SpeechConstants.LANG_EN_US:
            default:
                language = "en";
                break;
        }
        // Destroys any recognizer left from an earlier attempt, so only one instance listens at a
        // time.
        releaseRecognizer();
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        // The same tag is passed as the language, as the preferred language and as the
        // only-return-preference extra.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);

        if(recognizer != null && recognizerIntent != null)
        {
            recognizer.startListening(recognizerIntent);
        }
    }

    @Override
    public void stopRecognition()
    {
        // Stops listening but keeps the instance, unlike releaseRecognizer, which also destroys it
        // and clears the field so a second call does nothing.
        if(recognizer != null)
        {
            recognizer.cancel();
            recognizer.stopListening();
        }
    }

    @Override
    public void releaseRecognizer()
    {
        if(recognizer != null)
        {
            recognizer.cancel();
            recognizer.stopListening();
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onBeginningOfSpeech()
    {
        Logger.debug(tag, "onBeginningOfSpeech");
    }

    @Override
    public void onBufferReceived(byte[] buffer)
    {
        Logger.debug(tag, "onBufferReceived");
    }

    @Override
    public void onEndOfSpeech()
    {
        Logger.debug(tag, "onEndOfSpeech");
        showRecognizing();
    }

    @Override
    public void onError(int error)
    {
        Logger.debug(tag, "onError：" + error);
        boolean isNetError = false;
        // Client, network, network-timeout and server errors show the network message; every other
        // code, including any that is not listed, shows "can't recognise".
        switch(error)
        {
            case SpeechRecognizer.ERROR_CLIENT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                isNetError = true;
                break;
            case SpeechRecognizer.ERROR_AUDIO:
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            default:
                break;
        }
        showError(isNetError);
    }

    @Override
    public void onEvent(int eventType, Bundle params)
    {
        Logger.debug(tag, "onEvent eventType:" + eventType);
    }

    @Override
    public void onPartialResults(Bundle partialResults)
    {
        Logger.debug(tag, "onPartialResults");
    }

    @Override
    public void onReadyForSpeech(Bundle params)
    {
        Logger.debug(tag, "onReadyForSpeech");
        startDiffuse();
    }

    @Override
    public void onResults(Bundle results)
    {
        List<String> resultsList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Logger.debug(tag, "onResultsList:" + resultsList);
        // Only the first candidate is used; a missing or empty list delivers nothing and leaves
        // the recognizing screen shown.
        if(resultsList != null && resultsList.size() > 0)
        {
            String result = resultsList.get(0);
            Logger.debug(tag, "onResults:" + result);
            handleResult(result);
        }
    }

    @Override
    public void onRmsChanged(float rmsdB)
    {
        Logger.debug(tag, "onRmsChanged:" + rmsdB);
        // Input above 3 dB starts the ripple: a value of 2.5 is ignored and 4.0 starts it, while
        // startDiffuse skips a ripple that is already running.
        if(rmsdB > 3f)
        {
            startDiffuse();
        }
    }
}
