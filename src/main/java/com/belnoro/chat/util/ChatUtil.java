/*
 * Static helpers for the chat screens. They turn bracketed emoji tokens and URL spans in message
 * text into images and clickable spans, format durations and elapsed times, sort file paths by
 * suffix into message types, pick language-specific URLs and labels from the AppUtil language
 * checks, and read audio length. Link clicks go to the dialog helper, the dialer, an
 * OnItemClickListener or GlobalManager, depending on the URL and on the ChatConstant session
 * status. Two static fields are shared by every caller: a last-click timestamp and a single
 * MediaPlayer.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.ui.dialog.ChatDialogHelper;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.message.MsgType;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.NetWorkUtils;
import com.lc.commonlib.SPUtils;
import com.lc.webrtcsdk.VideoConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatUtil {

    /**
     * Elapsed-realtime millis of the previous isFastClick call. The start value of -1 makes the
     * first difference huge, so the first click is never rejected.
     */
    private static long lastClickTime = -1L;
    /**
     * Reused for every getAudioDuration call instead of creating a player per file.
     */
    static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Returns a copy of text in which each bracketed token found in EmotionData.emotionMap is
     * overlaid by an image of that emoji. Tokens with no map entry stay as plain text.
     */
    public static SpannableString applyEmojiSpans(Context context, TextView textView, String text) {
        SpannableString spannableString = new SpannableString(text);
        Resources res = context.getResources();
        // Matches one bracketed run of CJK ideographs or word characters, so "[smile]" matches as
        // a whole.
        String p = "\\[([\u4e00-\u9fa5\\w])+\\]";
        Pattern pattern = Pattern.compile(p);
        Matcher matcher = pattern.matcher(spannableString);
        while (matcher.find()) {
            String group = matcher.group();
            int start = matcher.start();
            Integer imgRes = EmotionData.emotionMap.get(group);
            if (imgRes != null) {
                // The cast binds before the multiplication, so the math is integer. For a 40px
                // text size the emoji becomes 40*13/10 = 52px square, about 1.3 times the line
                // text.
                int textSize = (int) textView.getTextSize() * 13 / 10;
                Bitmap bitmap = BitmapFactory.decodeResource(res, imgRes);
                Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap, textSize, textSize, true);
                ImageSpan span = new ImageSpan(context, bitmap1);
                // The span covers exactly the token, and EXCLUSIVE_EXCLUSIVE keeps text typed next
                // to it out of the image.
                spannableString.setSpan(span, start, start + group.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        return spannableString;
    }

    public static String getTimestamp() {

        // Local time to the second with no separators, for example 20240131235959 for the last
        // second of a day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(System.currentTimeMillis());
    }

    /**
     * Formats milliseconds as mm:ss with both fields zero-padded, and minutes not capped at 59.
     * For example 65000 gives 65 s, minute 1, second 5, so "01:05"; 725000 gives "12:05".
     */
    public static String formatDuration(long time) {

        int second = (int) time / 1000;
        int minute = second / 60;
        int second1 = second % 60;
        String str = "";
        // Each branch writes the minute part plus the colon, and adds a "0" before the seconds
        // when they are under 10. The seconds are appended after the branches.
        if (minute < 10) {
            if (second1 >= 10) {
                str = "0" + minute + ":";
            } else {
                str = "0" + minute + ":0";
            }

        } else {
            if (second1 >= 10) {
                str = minute + ":";
            } else {
                str = minute + ":0";
            }

        }
        str += second1;
        return str;
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds and joins only the non-zero parts,
     * using prime and double-prime for minutes and seconds. For example 90061000 gives "1d1h1′1″".
     */
    public static String formatElapsed(Long elapsed) {
        Integer second = 1000;
        Integer minute = second * 60;
        Integer hour = minute * 60;
        Integer day = hour * 24;

        // Each unit takes what is left after the larger units are removed. The Integer factors
        // widen to long against the Long values, so a day (86400000 ms) fits.
        Long days = elapsed / (day);
        Long hours = (elapsed - days * day) / (hour);
        Long minutes = (elapsed - days * day - hours * hour) / (minute);
        Long seconds = (elapsed - days * day - hours * hour - minutes * minute) / (second);
        StringBuffer sb = new StringBuffer();
        if (days > 0) sb.append(days + "d");
        if (hours > 0) sb.append(hours + "h");
        if (minutes > 0) sb.append(minutes + "\u2032");
        // With no hours, minutes or seconds the result would be empty or show days only. One
        // second is forced instead, so 500 ms gives "1″" and exactly one day gives "1d1″".
        if (hours == 0L && minutes == 0L && seconds == 0L) {
            seconds = 1L;
        }
        if (seconds > 0) sb.append(seconds + "\u2033");
        return sb.toString();
    }

    /**
     * Replaces a URLSpan in the builder with a ClickableSpan over the same range and flags. Clicks
     * open web links or pass transaction links to the listener.
     */
    public static void setWebLinkSpan(Context context, SpannableStringBuilder spannableStringBuilder, final URLSpan span, final OnItemClickListener listener) {

        int start = spannableStringBuilder.getSpanStart(span);
        int end = spannableStringBuilder.getSpanEnd(span);
        int flags = spannableStringBuilder.getSpanFlags(span);
        // The span's range and flags are read before it is removed, because after removal
        // getSpanStart returns -1.
        spannableStringBuilder.removeSpan(span);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#3b73d0"));
            }

            @Override
            public void onClick(@NonNull View widget) {

                // Ignores a click that comes within a second of the previous one from any caller,
                // so one tap can't open a link twice.
                if (ChatUtil.isFastClick()) {
                    return;
                }

                String url = span.getURL();
                if (url.startsWith("http") || url.startsWith("https")) {//网址

                    ChatDialogHelper.getInstance().openLink(context, url);
                } else if (url.startsWith("transaction")) {//交易事件判断
                    String[] split = url.split("://");
                    if (split.length >= 2) {
                        listener.onlineTrade(null, split[1]);
                    }

                }
            }
        };

        // Other schemes fall through onClick with no action.
        spannableStringBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Returns true for the fixed set of suffixes treated as attachable documents. Null or empty
     * paths return false. The check is case-sensitive, so ".PDF" is rejected.
     */
    public static boolean isDocumentFile(String filePath) {
        if (AppUtil.checkNull(filePath)) {
            return false;
        }
        if (AppUtil.isEmpty(filePath)) {
            return false;
        }
        return filePath.endsWith(".doc") || filePath.endsWith(".docx") || filePath.endsWith(".xls")
                || filePath.endsWith(".xlsx") || filePath.endsWith(".ppt") || filePath.endsWith(".pptx")
                || filePath.endsWith(".pdf") || filePath.endsWith(".txt") || filePath.endsWith(".mp3") || filePath.endsWith(".mp4")
                || filePath.endsWith(".rtf") || filePath.endsWith(".xps") || filePath.endsWith(".key") || filePath.endsWith(".numbers")
                || filePath.endsWith(".pages")||filePath.endsWith(".csv");
    }

    /**
     * Maps a path suffix to a MsgType send type. Office, text and similar files become the file
     * type, .mp3 the voice type, and .mp4/.avi/.wmv the video type. Any other suffix, including
     * upper-case ones, returns -1.
     */
    public static int getFileType(String filePath) {
        if (filePath.endsWith(".doc") || filePath.endsWith(".docx")
                || filePath.endsWith(".xls") || filePath.endsWith(".xlsx")
                || filePath.endsWith(".ppt") || filePath.endsWith(".pptx")
                || filePath.endsWith(".pdf") || filePath.endsWith(".txt")
                || filePath.endsWith(".rtf") || filePath.endsWith(".xps")
                || filePath.endsWith(".key") || filePath.endsWith(".numbers")
                || filePath.endsWith(".pages")||filePath.endsWith(".csv")) {
            return MsgType.CHAT_ITEM_SEND_FILE;
        }
        if (filePath.endsWith(".mp3")) {
            return MsgType.CHAT_ITEM_SEND_VOICE;
        }
        if (filePath.endsWith(".mp4")
                || filePath.endsWith(".avi")
                || filePath.endsWith(".wmv")) {
            return MsgType.CHAT_ITEM_SEND_VIDEO;
        }
        return -1;
    }

    /**
     * Picks the web chat page for the current app language. The checks run in order, so a later
     * match overwrites an earlier one. With none matching the result is null.
     */
    public static String getWebChatUrl() {
        String url = null;
        if (AppUtil.isTraditional()) {

            url = AppUtil.isEqual("uat", "dev")
                    ? "https://ocs-uat.example/webchat/ACME_hk.html"
                    : "https://" + ChatUtil.getServerHost() + "/webchat/ACME_hk.html";
        }

        if (AppUtil.isSimple()) {
            url = AppUtil.isEqual("uat", "dev")
                    ? "https://ocs-uat.example/webchat/ACME_zh.html"
                    : "https://" + ChatUtil.getServerHost() + "/webchat/ACME_zh.html";
        }

        if (AppUtil.isEnglish()) {
            url = AppUtil.isEqual("uat", "dev")
                    ? "https://ocs-uat.example/webchat/ACME_en.html"
                    : "https://" + ChatUtil.getServerHost() + "/webchat/ACME_en.html";
        }
        return url;
    }

    /**
     * Like setWebLinkSpan, but onClick also handles tel: links and in-chat commands. A URL that is
     * neither a web, tel nor transaction link is either the literal "transfer to live agent",
     * which asks GlobalManager for an agent, or a hot-issue key passed to the listener.
     */
    public static void setLinkSpan(Context context, SpannableStringBuilder spannableStringBuilder, final URLSpan span, final OnItemClickListener listener) {

        int start = spannableStringBuilder.getSpanStart(span);
        int end = spannableStringBuilder.getSpanEnd(span);
        int flags = spannableStringBuilder.getSpanFlags(span);
        spannableStringBuilder.removeSpan(span);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#3b73b0"));
            }

            @Override
            public void onClick(@NonNull View widget) {

                if (ChatUtil.isFastClick()) {
                    return;
                }

                String url = span.getURL();
                if (url.startsWith("http") || url.startsWith("https")) {//网址

                    ChatDialogHelper.getInstance().openLink(context, url);

                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context needs NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (url.startsWith("transaction")) {//交易事件判断
                    String[] split = url.split("://");
                    if (split.length >= 2) {
                        listener.onlineTrade(null, split[1]);
                    }
                } else {
                    // From here on the listener is required, so a null listener ends the click.
                    if (AppUtil.checkNull(listener)) {
                        return;
                    }
                    if (AppUtil.isEqual(url, "transfer to live agent")) {
                        GlobalManager.getInstance().requestAgent("");
                    } else {
                        // Hot-issue questions are sent only while the session status is "normal".
                        if (!AppUtil.isEqual(ChatConstant.SESSION_STATUS, "normal")) {
                            return;
                        }
                        listener.onHotIssuesHandle(url);
                    }
                }
            }
        };
        spannableStringBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Returns the animation video URL for the current language, or "" when no language check
     * matches. Later matches overwrite earlier ones.
     */
    public static String getAnimationUrl() {
        String url = "";
        if (AppUtil.isTraditional()) {
            url = AppUtil.isEqual("uat", "dev")
                    ? "https://ocs.acme.example/fileserver//get?filename=/public/Chatbot_Animation_NewVer02_0605_TC.mp4"
                    : Constant.FILESERVER + "get?filename=/public/Chatbot_Animation_NewVer02_0605_TC.mp4";
        }

        if (AppUtil.isEnglish()) {
            url = AppUtil.isEqual("uat", "dev")
                    ? "https://ocs.acme.example/fileserver//get?filename=/public/Chatbot_Animation_NewVer02_0605_TC.mp4"
                    : Constant.FILESERVER + "get?filename=/public/Chatbot_Animation_NewVer02_0605_ENG.mp4";
        }

        if (AppUtil.isSimple()) {
            url = AppUtil.isEqual("uat", "dev")
                    ? "https://ocs.acme.example/fileserver//get?filename=/public/Chatbot_Animation_NewVer02_0605_TC.mp4"
                    : Constant.FILESERVER + "get?filename=/public/Chatbot_Animation_NewVer02_0605_SC.mp4  ";
        }
        // Trimming strips whitespace around the chosen URL, such as the spaces after the
        // simplified-Chinese file name.
        return url.trim();
    }

    /**
     * Returns the path from its last slash on, with the slash kept, or the whole path if it has
     * none. For example "a/b.png" gives "/b.png". Null gives "" and an empty path is returned as
     * is.
     */
    public static String getLastPathSegment(String path) {
        if (AppUtil.checkNull(path)) {
            return "";
        }
        if (AppUtil.isEmpty(path)) {
            return path;
        }
        int index = path.lastIndexOf("/");
        int start = index == -1 ? 0 : index;
        return path.substring(start);
    }

    /**
     * True when there was no earlier session, or when the current session status is "established".
     */
    public static boolean isSessionReady() {
        return !ChatConstant.HAD_SESSION_PREVIOUS || AppUtil.isEqual(ChatConstant.SESSION_STATUS, "established");
    }

    /**
     * Case-sensitive suffix check. The path must not be null.
     */
    public static boolean isVideoFile(String filePath) {
        return (filePath.endsWith(".mp4")
                || filePath.endsWith(".avi")
                || filePath.endsWith(".wmv"));
    }

    /**
     * Returns null when the user's language is none of the three codes checked.
     */
    public static String getContactExpertText() {
        String text = null;
        if (AppUtil.isEqual(App.mUser.language, "cn")) {
            text = "联系按揭专家?";
        }
        if (AppUtil.isEqual(App.mUser.language, "en")) {
            text = "Need help?";
        }
        if (AppUtil.isEqual(App.mUser.language, "zh-hk")) {
            text = "聯絡按揭專家?";
        }
        return text;
    }

    public static boolean isHttpUrl(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    /**
     * Returns the audio length in milliseconds as reported by the shared player, or 0 if the
     * source can't be set or prepared. prepare() is synchronous, so for a remote URL this blocks
     * until enough data has loaded.
     */
    public static int getAudioDuration(String path) {
        // The player must be back in its idle state before setDataSource will accept a new source,
        // so it is reset on every call.
        mediaPlayer.reset();
        try {
            if (isHttpUrl(path)) {
                // Remote sources go through a Uri with the application context, and local ones are
                // set by file path.
                mediaPlayer.setDataSource(App.getAppCtx(), Uri.parse(path));
            } else {
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    /**
     * Returns null when the user's language is none of the three codes checked.
     */
    public static String getNeedAssistText() {
        String text = null;
        if (AppUtil.isEqual(App.mUser.language, "cn")) {
            text = "需要协助？";
        }
        if (AppUtil.isEqual(App.mUser.language, "en")) {
            text = "Need help?";
        }
        if (AppUtil.isEqual(App.mUser.language, "zh-hk")) {
            text = "需要協助？";
        }
        return text;
    }

    public static String getServerHost() {
        String host = "";
        try {
            URL url = new URL(Constant.RESTFULLAPI);
            host = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return host;
    }

    /**
     * True when less than 1000 ms has passed since the previous call. The timestamp is updated
     * even on a rejected click, so steady rapid tapping stays rejected. Elapsed realtime is used
     * so changes to the wall clock don't matter.
     */
    public static boolean isFastClick() {
        long time = SystemClock.elapsedRealtime();
        long timeD = time - lastClickTime;
        lastClickTime = time;
        return timeD < 1000;
    }

    public static boolean isWifiConnected() {
        return AppUtil.isEqual(NetWorkUtils.getAPNType(App.getAppCtx()), "WIFI");
    }

    public static String getAspirationsUrl() {
        return AppUtil.isEqual("uat", "dev")
                ? "http://203.0.113.10:9000/acme_webchat/webchat2/aspirations.html"
                : "https://" + ChatUtil.getServerHost() + "/webchat/aspirations.html";
    }

    /**
     * Returns "" when no language check matches. A later match overwrites an earlier one.
     */
    public static String getEndText() {
        String endText = "";
        if (AppUtil.isTraditional()) {
            endText = "終止";
        }
        if (AppUtil.isSimple()) {
            endText = "终止";
        }
        if (AppUtil.isEnglish()) {
            endText = "End";
        }
        return endText;
    }

    /**
     * Returns "" when no language check matches. A later match overwrites an earlier one.
     */
    public static String getCancelText() {
        String cancelText = "";
        if (AppUtil.isTraditional()) {
            cancelText = "取消";
        }
        if (AppUtil.isSimple()) {
            cancelText = "取消";
        }
        if (AppUtil.isEnglish()) {
            cancelText = "Cancel";
        }
        return cancelText;
    }

    /**
     * Returns "" when no language check matches. A later match overwrites an earlier one.
     */
    public static String getConfirmText() {
        String confirmText = "";
        if (AppUtil.isTraditional()) {
            confirmText = "確認終止";
        }
        if (AppUtil.isSimple()) {
            confirmText = "确认终止";
        }
        if (AppUtil.isEnglish()) {
            confirmText = "Confirm";
        }
        return confirmText;
    }

    public static boolean isFloatWindowEnabled() {
        // Only the stored value "hide" turns the floating window off, so any other stored value
        // leaves it on.
        return !AppUtil.isEqual(SPUtils.getString("chat_float_setting"), "hide");
    }

    public static boolean isCobrowsing() {
        // Co-browsing counts as active for VideoConfig status values 2 and 4 only.
        return VideoConfig.cobrower_status == 4 || VideoConfig.cobrower_status == 2;
    }
}
