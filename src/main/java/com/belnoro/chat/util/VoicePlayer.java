/*
 * Plays the voice clip of one chat message at a time and animates its speaker icon while it plays.
 * All instances share one static MediaPlayer, which is created lazily and rebuilt after release().
 * play() records the target view and message, prepares the source synchronously and starts
 * playback in the prepared callback. stop() is reached by a second tap, by completion or by an
 * error; it resets the player, writes a stopped state into the message and rewinds the animation.
 * On completion the adapter, if one is set, gets the message back to redraw its row.
 */
package com.belnoro.chat.util;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;

import com.belnoro.chat.adapter.ChatAdapter;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;

/**
 * 语音播放管理器
 */
public class VoicePlayer {

    private ImageView animView;
    private ChatMessage message;
    private ChatAdapter adapter;
    private static MediaPlayer mediaPlayer;
    private boolean playing = false;

    /**
     * 停止播放
     */
    public void stop() {
        // The player is reset only when a clip was started, but the message state and the icon
        // below are cleared on every call.
        if (playing) {
            if (mediaPlayer != null)
                mediaPlayer.reset();
            playing = false;
        }

        if (!AppUtil.checkNull(message))
            message.voicePlayState = 356;

        if (!AppUtil.checkNull(animView)) {
            Drawable drawable = animView.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable ad = (AnimationDrawable) drawable;
                ad.stop();
                // The icon returns to its first frame rather than freezing mid-animation.
                ad.selectDrawable(0);
            }
        }
    }


    public VoicePlayer() {
        ensurePlayer();
    }

    private void ensurePlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // stops again and refreshes the row.
                    stop();
                    return false;
                }
            });
        }
    }


    /**
     * 播放语音
     */
    public void play(final ImageView imageView, final ChatMessage message) {
        if (AppUtil.checkNull(imageView) || AppUtil.checkNull(message))
            return;
        if (AppUtil.isEmpty(message.getContent()))
            return;

        if (playing) {
            stop();
            // Tapping the clip that is already playing only stops it; tapping another clip stops
            // the current one and then plays the new one.
            if (imageView == animView)
                return;
        }

        animView = imageView;
        this.message = message;
        ensurePlayer();
        mediaPlayer.reset();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                    if (adapter != null) {
                        adapter.replaceMessage(VoicePlayer.this.message);
                    }
                }
            });

            if (ChatUtil.isHttpUrl(message.getContent())) {
                mediaPlayer.setDataSource(App.getAppCtx(), Uri.parse(message.getContent()));
            } else {
                mediaPlayer.setDataSource(message.getContent());
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                    playing = true;
                    VoicePlayer.this.message.voicePlayState = 536;
                    Drawable drawable = animView.getDrawable();
                    if (drawable instanceof AnimationDrawable) {
                        AnimationDrawable ad = (AnimationDrawable) drawable;
                        ad.start();
                    }
                }
            });
            // prepare() blocks until the source is ready, network URLs included, and the prepared
            // listener then starts playback. Any failure here is only logged and leaves playing
            // false.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdapter(ChatAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Releases the shared player for all instances; the next VoicePlayer built, or the next play(),
     * creates a new one.
     */
    public void release() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        adapter = null;
        animView = null;
    }
}
