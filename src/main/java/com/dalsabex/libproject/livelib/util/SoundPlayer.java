/*
 * Plays spoken prompts from one shared instance. init builds a single-stream SoundPool, loads
 * seventeen clips picked by a language code, and plays the start prompt once sample id 1 finishes
 * loading. play looks up a clip by event key and, while nothing has loaded yet, retries itself
 * every second with the latest key. pause, resume and stop act on the last stream id, and release
 * frees the pool so that a later init builds a fresh one.
 */
package com.dalsabex.libproject.livelib.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.dalsabex.libproject.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {

    /**
     * volatile is needed by the double-checked lock in getInstance, so a thread that skips the
     * lock never sees a half-built instance.
     */
    private static volatile SoundPlayer instance;
    /**
     * Set true by the first load-complete callback for any sample, not once every clip has loaded;
     * release sets it back to false.
     */
    public boolean loaded;
    /**
     * Id of the last stream that play started; -1 means nothing has played since creation or
     * release.
     */
    private int streamId = -1;
    private Map<String, Integer> sounds = null;
    public SoundPool soundPool;
    /**
     * Latest requested event; a pending retry plays this value, so a newer call replaces an older
     * queued one.
     */
    private String pendingSound;
    private Handler handler;
    private Runnable retryTask;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            synchronized (SoundPlayer.class) {
                if (instance == null) {
                    instance = new SoundPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * Maps each event key to the sample id that load returns; for English the start key reads
     * frp/English/E_P16.mp3.
     */
    private void loadSounds(Context context, String lang, String prefix) {
        sounds.put("start", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P16.mp3"), 1));
        sounds.put("face_center", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P17.mp3"), 1));
        sounds.put("no_face", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P18.mp3"), 1));
        sounds.put("mouth", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P19.mp3"), 1));
        sounds.put("eyes", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P20.mp3"), 1));
        sounds.put("left", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P21.mp3"), 1));
        sounds.put("right", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P22.mp3"), 1));
        sounds.put("closer", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P23A.mp3"), 1));
        sounds.put("steady", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P23B.mp3"), 1));
        sounds.put("camera", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P23C.mp3"), 1));
        sounds.put("distance", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P23D.mp3"), 1));
        sounds.put("lighting", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P23E.mp3"), 1));
        sounds.put("reflection", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P23F.mp3"), 1));
        sounds.put("cover", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P23G.mp3"), 1));
        sounds.put("success", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P24.mp3"), 1));
        sounds.put("failed", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P25.mp3"), 1));
        sounds.put("timeout", soundPool.load(AssetUtil.openSoundAsset(context, "frp/" + lang + "/" + prefix + "P26.mp3"), 1));
    }

    /**
     * T picks Cantonese with prefix C_, S picks Putonghua with N_, and any other code, null
     * included, falls back to English with E_.
     */
    private void loadLanguage(Context context, String language) {
        String lang, prefix;
        if ("T".equals(language)) {
            lang = "Cantonese";
            prefix = "C_";
        } else if ("S".equals(language)) {
            lang = "Putonghua";
            prefix = "N_";
        } else {
            lang = "English";
            prefix = "E_";
        }
        loadSounds(context, lang, prefix);
    }

    public void init(final Context context, String language) {
        if (sounds == null)
            sounds = new HashMap<>();
        // A second init with another language changes nothing until release has cleared the pool.
        if (soundPool == null) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
            soundPool = builder.build();
            loadLanguage(context, language);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    loaded = true;
                    // The start clip is loaded first, so on a fresh pool it is expected to get
                    // sample id 1 and is played as soon as it is ready.
                    if (sampleId == 1) {
                        play("start");
                    }
                }
            });
        }
    }


    public void play(String event) {
        if (!AppConfig.soundEnabled)
            return;
        if (event.equals("start") && AppConfig.skipStartSound)
            return;
        pendingSound = event;
        // Plays at full volume on both channels, priority 0, no loop and normal rate, and records
        // the stream id for pause, resume and stop.
        if (loaded && !sounds.isEmpty()) {
            streamId = soundPool.play(sounds.get(event), 1, 1, 0, 0, 1);
        } else {
            // Any earlier retry is cancelled first, so at most one retry from this instance is
            // queued.
            if (handler != null && retryTask != null)
                handler.removeCallbacks(retryTask);
            // new Handler() binds to the calling thread's looper, so play must be called from a
            // thread that has one.
            handler = new Handler();
            retryTask = new Runnable() {
                @Override
                public void run() {
                    play(pendingSound);
                }
            };
            handler.postDelayed(retryTask, 1000);
        }
    }

    /**
     * This frees the pool even when sound is off. The listener is detached before release so that no
     * load callback plays on a released pool.
     */
    public void release() {
        loaded = false;
        streamId = -1;
        if (sounds != null)
            sounds.clear();
        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }
        if (handler != null && retryTask != null)
            handler.removeCallbacks(retryTask);
    }

    public void pause() {
        if (soundPool != null) {
            // Before any stream exists, the pause is deferred 600 ms and then applied to whatever
            // stream id has been recorded by then, which covers a prompt that starts just after.
            if (streamId == -1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (soundPool != null)
                            soundPool.pause(streamId);
                    }
                }, 600);
            } else {
                soundPool.pause(streamId);
            }
        }
    }

    public void resume() {
        if (soundPool != null) {
            soundPool.resume(streamId);
        }
    }

    public void stop() {
        if (soundPool != null) {
            soundPool.stop(streamId);
        }
    }

}
