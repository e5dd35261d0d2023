/*
 * Plays voice prompts for the capture screens from a single-stream SoundPool. init creates the
 * pool once, registers a load listener and queues five language-specific clips, and the listener
 * plays the "index" prompt when sample 1 finishes loading. play retries every second while loading
 * has not reported. release tears the pool down and bumps a counter that cancels pending retries,
 * so clips only load again through a new init. Callers normally share the lazily created instance,
 * though the public constructor also allows separate ones.
 */
package com.alrodor.sdklibrary.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

/*
 * 音频播放类
 */
public class SoundPlayer {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile SoundPlayer instance;
    private SoundPool soundPool;
    /**
     * Set by the listener on the first completed load of any sample, whatever its status. play can
     * therefore run before the later clips are ready.
     */
    private boolean loaded;
    private HashMap<String, Integer> soundIds;
    private String currentKey;

    /**
     * -1 means no stream id is known, either because nothing has played yet or because a play has
     * just reset it.
     */
    private int streamId = -1;
    /**
     * Generation counter: each delayed retry captures it and runs only if release has not been
     * called since.
     */
    private int releaseCount;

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

    public SoundPlayer() {
        soundIds = null;
    }

    /**
     * "index" must stay the first load. The load listener in init treats sampleId 1 as that
     * sample. Files come from idv/<languagePath>/<filePrefix>_P16.mp3 through _P20.mp3.
     */
    private void loadSounds(Context context, String languagePath, String filePrefix) {
        soundIds.put("index", loadAndClose(AssetUtils.openAssetFd(context, "idv/" + languagePath + "/" + filePrefix + "_P16.mp3")));
        soundIds.put("front_cap", loadAndClose(AssetUtils.openAssetFd(context, "idv/" + languagePath + "/" + filePrefix + "_P17.mp3")));
        soundIds.put("front_pre", loadAndClose(AssetUtils.openAssetFd(context, "idv/" + languagePath + "/" + filePrefix + "_P18.mp3")));
        soundIds.put("back_cap", loadAndClose(AssetUtils.openAssetFd(context, "idv/" + languagePath + "/" + filePrefix + "_P19.mp3")));
        soundIds.put("back_pre", loadAndClose(AssetUtils.openAssetFd(context, "idv/" + languagePath + "/" + filePrefix + "_P20.mp3")));
    }

    /**
     * Closes the descriptor once load returns, even if load throws; close failures are ignored.
     */
    private int loadAndClose(AssetFileDescriptor afd) {
        try {
            return soundPool.load(afd, 1);
        } finally {
            if (afd != null) {
                try { afd.close(); } catch (IOException ignored) { }
            }
        }
    }

    private void loadLanguageSounds(Context context, String language) {
        String languagePath;
        String filePrefix;
        // "T" selects Cantonese with prefix C, "S" selects Putonghua with N, and anything else,
        // including null, selects English with E. For example, "T" loads idv/Cantonese/C_P16.mp3
        // as "index". Matching is case-sensitive, unlike LocaleUtil.setLanguage.
        if ("T".equals(language)) {
            languagePath = "Cantonese";
            filePrefix = "C";
        } else if ("S".equals(language)) {
            languagePath = "Putonghua";
            filePrefix = "N";
        } else {
            languagePath = "English";
            filePrefix = "E";
        }
        loadSounds(context, languagePath, filePrefix);
    }

    public void init(Context mContext, String language) {
        // A second init while the pool exists neither reloads nor switches language. After release
        // the pool is null, so the next init loads again.
        if (soundIds == null) {
            soundIds = new HashMap<>();
        }
        if (soundPool == null) {
            final SoundPool.Builder builder = new SoundPool.Builder();
            // One stream at a time, so a new play can displace the clip already playing.
            builder.setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());

            soundPool = builder.build();

            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    loaded = true;
                    if (sampleId == 1) {
                        play("index");
                    }
                }
            });
            loadLanguageSounds(mContext, language);
        }
    }

    public void play(String name) {
        // Reset before any early return, so pause treats the stream as unknown while no new id
        // exists.
        streamId = -1;
        if (!GlobalConfig.soundEnabled) { //音频
            return;
        }
        currentKey = name;
        // loaded is checked first, so soundIds is never touched before init creates it. A name
        // missing from the map makes get return null, and unboxing it throws NullPointerException.
        if (loaded && !soundIds.isEmpty()) {
            if (soundPool == null) {
                return;
            }
            streamId = soundPool.play(soundIds.get(name), 1f, 1f, 0, 0, 1);
        } else {
            //尚未加载完成，稍后重试
            final int count = releaseCount;
            // The retry plays currentKey one second later, so only the most recently requested
            // name plays. new Handler() needs a Looper on the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() { if (count == releaseCount) play(currentKey); }
            }, 1000);
        }
    }

    public void release() {
        // Incremented first so that retries scheduled before this call stop.
        releaseCount++;
        loaded = false;
        streamId = -1;
        if (soundIds != null) {
            soundIds.clear();
        }
        if (soundPool != null) {
            // Clearing the listener stops late load completions from starting playback after
            // release.
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }
    }

    public void pause() {
        if (soundPool != null) {
            // With no known stream, this reads streamId again 600 ms later. A stream started by a
            // pending play in that window is paused; if streamId is still -1, the pause has no
            // target.
            if (streamId != -1) {
                soundPool.pause(streamId);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { if (soundPool != null) soundPool.pause(streamId); }
                }, 600);
            }
        }
    }

    public void resume() {
        if (soundPool != null) {
            // resume and stop pass streamId as is, including -1 when no stream is known.
            soundPool.resume(streamId);
        }
    }

    public void stop() {
        if (soundPool != null) {
            soundPool.stop(streamId);
        }
    }
}
