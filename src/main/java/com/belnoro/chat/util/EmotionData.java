package com.belnoro.chat.util;

import com.belnoro.chat.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The emoji set: the token typed in a message ("[name]") and the picture shown for it, in panel order. */
public class EmotionData {
    public static final Map<String, Integer> emotionMap;
    /** The same pictures by the names the panel's grid lists. */
    public static final Map<String, Integer> emotionResIds;

    static {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("[smile]", R.drawable.chat_emotion_smile);
        map.put("[laugh]", R.drawable.chat_emotion_laugh);
        map.put("[wink]", R.drawable.chat_emotion_wink);
        map.put("[love]", R.drawable.chat_emotion_love);
        map.put("[cool]", R.drawable.chat_emotion_cool);
        map.put("[surprise]", R.drawable.chat_emotion_surprise);
        map.put("[sad]", R.drawable.chat_emotion_sad);
        map.put("[cry]", R.drawable.chat_emotion_cry);
        map.put("[angry]", R.drawable.chat_emotion_angry);
        map.put("[sleepy]", R.drawable.chat_emotion_sleepy);
        map.put("[thumbsup]", R.drawable.chat_emotion_thumbsup);
        map.put("[ok]", R.drawable.chat_emotion_ok);
        map.put("[clap]", R.drawable.chat_emotion_clap);
        map.put("[heart]", R.drawable.chat_emotion_heart);
        map.put("[flower]", R.drawable.chat_emotion_flower);
        map.put("[sun]", R.drawable.chat_emotion_sun);
        emotionMap = Collections.unmodifiableMap(map);
        emotionResIds = emotionMap;
    }
}
