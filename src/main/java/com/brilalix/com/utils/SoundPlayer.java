/*
 * Plays short language-specific voice prompts from the app's assets through one process-wide
 * SoundPool. init builds a single-stream pool once, queues three MP3 loads for the chosen
 * language, and installs a listener that counts finished loads and plays "index" when sample 1
 * completes. play acts only while AppConstants.isDefaultFlag is set, and it retries itself each
 * second until every load with a nonzero id has completed. pause, resume and stop act on the
 * stream id saved by the latest play, and release resets the state so a later init rebuilds the
 * pool.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.brilalix.com.constants.AppConstants;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

public class SoundPlayer {


    /**
     * Volatile so that a thread seeing a non-null instance also sees it fully constructed, which
     * the unlocked first check in getInstance relies on.
     */
    private volatile static SoundPlayer instance = null;


    public static SoundPlayer getInstance(){
        if (instance==null){
            synchronized (SoundPlayer.class){
                if (instance==null){
                    instance = new SoundPlayer();
                }
            }
        }

        return instance;
    }


    public static final float leftVolume = 1F;//左右声道声音大小，取值在0.0-1.0之间
    public static final float rightVolume = 1F;//左右声道声音大小，取值在0.0-1.0之间
    public static final int loopMode = 0;//循环模式
    public static final int priority = 0;//设置流的优先级
    public static final float playbackRate = 1F;//播放速度,可在0.5-2之间调节，1代表正常速度


    private SoundPool soundPool;
    private HashMap<String, Integer> soundIds = null;
    private boolean loaded;
    private int loadedCount;
    /**
     * Stays at -1 until a play call gets a stream, and play resets it first, so a pause issued
     * before the sound starts takes the delayed path.
     */
    private int streamId = -1;

    private int loadAsset(Context context, String path) {
        AssetFileDescriptor afd = FileUtil.openAssetFd(context, path);
        try {
            // The descriptor is closed in finally whether load returns or throws; the returned
            // sample id is what soundIds stores.
            return soundPool.load(afd, 1);
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    private void loadSounds(Context context, String folder, String pre) {

        // Paths follow idv/<folder>/<pre>_<name>.mp3, so Putonghua with N gives
        // idv/Putonghua/N_OCR.mp3; "index" is queued first, and the listener plays "index" once
        // sample 1 completes.
        soundIds.put("index", loadAsset(context,"idv/" + folder + "/" + pre + "_OCR.mp3"));
        soundIds.put("front", loadAsset(context,"idv/" + folder + "/" + pre + "_P17.mp3"));
        soundIds.put("front_preview", loadAsset(context,"idv/" + folder + "/" + pre + "_P18.mp3"));
        //idv/库名/.......

    }


    private void loadLanguageSounds(Context context, String language) {
        String folder = "Cantonese";
        String pre = "C";
        // T maps to Cantonese/C, S to Putonghua/N, and any other value, null included, to
        // English/E.
        if ("T".equals(language)) {
            folder = "Cantonese";
            pre = "C";
        } else if ("S".equals(language)) {
            folder = "Putonghua";
            pre = "N";
        } else {
            folder = "English";
            pre = "E";
        }

        loadSounds(context, folder, pre);

    }


    public void init(Context context, String language) {
        if (soundIds == null) {
            soundIds = new HashMap<>();
        }
        // The pool is built only when none exists, so calling init again with another language
        // changes nothing until release has cleared it; soundIds is created first because
        // loadSounds fills it.
        if (soundPool == null) {
            SoundPool.Builder spb = new SoundPool.Builder();
            spb.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            spb.setAudioAttributes(attrBuilder.build());
            soundPool = spb.build();
            loadLanguageSounds(context, language);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    loadedCount++;
                    // A sound whose asset could not be opened got id 0 and never completes.
                    loaded = loadedCount >= soundIds.size() - Collections.frequency(soundIds.values(), 0);

                    if (sampleId == 1) {
                        play("index");
                    }
                }
            });
        }
    }

    private String pendingKey;


    public void play(String key) {
        streamId = -1;
        if (!AppConstants.isDefaultFlag) {
            return;
        }

        // All pending retries share this field: play("front") then play("index") before loading
        // ends makes both retries play "index".
        pendingKey = key;

        // Sounds not ready yet: retry after a second
        if (!loaded || soundIds.isEmpty()) {
            // The no-argument Handler binds to the calling thread's Looper, so play must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(pendingKey);
                }
            }, 1000);
            return;
        }

        if (soundPool == null) {
            return;
        }
        streamId = soundPool.play(soundIds.get(key), leftVolume, rightVolume, priority, loopMode, playbackRate);
    }


    /**
     * Resetting loaded and loadedCount lets a later init count its loads from zero.
     */
    public void release() {
        loaded = false;
        loadedCount = 0;
        streamId = -1;
        if (soundIds != null) {
            soundIds.clear();
        }

        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }

    }


    public void pause() {
        if (soundPool == null) {
            return;
        }
        // If no stream exists yet, this waits 600 ms and then pauses whatever stream id play has
        // stored by then, provided the pool still exists.
        if (streamId == -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (soundPool != null) {
                        soundPool.pause(streamId);
                    }
                }
            }, 600);
            return;
        }
        soundPool.pause(streamId);
    }


    public void resume() {
        if (soundPool == null) {
            return;
        }
        soundPool.resume(streamId);
    }


    public void stop() {
        if (soundPool == null) {
            return;
        }
        soundPool.stop(streamId);
    }

}
