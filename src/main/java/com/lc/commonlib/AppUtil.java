/*
 * Static helpers for an Android app: language and channel checks against the user held in App,
 * process and task state from ActivityManager, probes of the microphone and front camera, and a
 * shared user-to-agent map in Constant. The language and channel checks need App.mUser set before
 * they run. The agent helpers all use the same map, so what addAgent stores decides what
 * getAgentById and getAgents later return.
 */
package com.lc.commonlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppUtil {
    public static boolean isChannel(String channel) {
        // TextUtils.equals treats two nulls as equal, so a null channel matches a user whose
        // channel is unset.
        return isEqual(App.mUser.channel,channel);
    }

    public static boolean isEnglish() {
        return isEqual(App.mUser.language, "en");
    }

    public static boolean isSimple() {
        return isEqual(App.mUser.language, "cn");
    }

    public static boolean isTraditional() {
        return isEqual(App.mUser.language, "zh-hk");
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null here, so it compares as not the main thread.
        return (Looper.myLooper() == (Looper.getMainLooper()));
    }

    public static void removeAgent(String user) {
        Constant.AGENTS.remove(user);
    }

    public static void resetAgents() {
        Constant.AGENTS.clear();
    }

    public static boolean isRunningForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // The result is true when this process is reported with foreground importance.
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == myPid && info.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param name relation to intent's name that host be started
     * @param context pass the host
     * */
    public static boolean isTaskTop(String name, Activity context) {
        // Asks for only the front task and matches its activity's short class name by substring,
        // so "Chat" also matches "ChatListActivity". An empty name throws IllegalArgumentException
        // once a non-empty top name has been found.
        String topActivityClassName = null;
        ActivityManager activityManager
                = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);

        if (runningTaskInfo != null) {
            ComponentName topActivity = runningTaskInfo.get(0).topActivity;
            topActivityClassName = topActivity.getShortClassName();
        }
        if (android.text.TextUtils.isEmpty(topActivityClassName)) {
            return false;
        } else if (!android.text.TextUtils.isEmpty(name)) {
            if (topActivityClassName.contains(name)) {
                return true;
            } else {
                return false;
            }

        } else {
            throw new IllegalArgumentException();
        }
    }

    public static boolean isApkInDebug(Context context) {
        if (checkNull(context)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getApplicationInfo();
            if (checkNull(info)) {
                return false;
            }
            // Tests the FLAG_DEBUGGABLE bit of the application info. A null context or info, or
            // any exception while reading, gives false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * An instance method, unlike the rest. It returns null when the package manager does not know
     * this package name.
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);

            return pi;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }

        return pi;
    }

    public static boolean isMainProcess(Context ctx) {
            String procName = getCurrentProcessName(ctx);
            // When the pid is not in the process list, getCurrentProcessName returns null, and
            // that counts as the main process. Otherwise the name must equal the package name,
            // ignoring case.
            if (procName == null || procName.equalsIgnoreCase(ctx.getPackageName())) {
                return true;
            } else {
                return false;
            }
    }

    public static String ifNullReturnEmpty(String str) {
        return checkNull(str) ? "" : str;
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager am  = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int myPid = android.os.Process.myPid();
        // Scans the running processes for this pid and returns that process's name, or null if
        // none matches.
        for(ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
            if(procInfo.pid == myPid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    public static void killTheApp() {
        // System.exit follows as a second way of ending the process.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static boolean checkNull(Object object) {
        return object == null ? true : false;
    }

    public static boolean isEmpty(String string) {
        return TextUtils.isEmpty(string);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean validateMicAvailability() {
        // Opens the mic at 44100 Hz mono with a 44100-byte buffer. The result is false if the
        // recorder is not idle before starting, fails to initialize, or is not recording after
        // startRecording. The finally block releases the recorder on every path, including the
        // early return.
        Boolean available = true;
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;
            }

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available = false;
            }
            recorder.stop();
        } finally {
            recorder.release();
        }

        return available;
    }

    //check camera service
    public static boolean isCameraUsed() {
        // True means the front camera opened without an exception. The returned Camera object is
        // released at once and not kept.
        boolean state = false;
        try {
            Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            state = true;
            if (camera != null) {
                camera.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AppUtil","打开摄像头异常",e);
        }
        return state;
    }

    public static void addAgent(String user, String agent) {
        if (checkNull(user) || isEmpty(user)
                || checkNull(agent) || isEmpty(agent)) return;

        // An existing non-empty agent is kept, so the first agent stored for a user wins, while an
        // empty stored value is overwritten. A null or empty user or agent was already ignored
        // above.
        if (Constant.AGENTS.containsKey(user)) {
            String temp = Constant.AGENTS.get(user);
            if (!(checkNull(temp) || isEmpty(temp))) return;
        }

        Constant.AGENTS.put(user, agent);
    }

    public static String getAgentById(String user) {
        String agent = Constant.AGENTS.get(user);

        // Falls back to the user id itself when no non-empty agent is stored for it.
        return (checkNull(agent) || isEmpty(agent)) ? user : agent;
    }


    //multi agents
    public static String getAgents() {
        // Joins the map's keys, not its agents, with commas in the map's iteration order. The
        // trailing comma is cut, and an empty map gives "".
        StringBuilder str = new StringBuilder();
        Set entrySet = Constant.AGENTS.entrySet();

        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()){
            Map.Entry itemEntry = (Map.Entry) iterator.next();
            str.append(itemEntry.getKey());
            str.append(",");
        }

        String result = str.toString();
        if (result.endsWith(",")) return result.substring(0, result.length() - 1);


        return result;
    }

    //share
    public static void shareToOtherApp(Context context,String subject,String extra,String tips){
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the chooser, and tips becomes
        // the chooser's title.
        Intent intent=new Intent(Intent.ACTION_SEND); //启动分享发送的属性
        intent.setType("text/plain"); //分享发送的数据类型
        intent.putExtra(Intent.EXTRA_SUBJECT,subject);
        intent.putExtra(Intent.EXTRA_TEXT,extra); //分享的内容
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, tips)); //目标应用选择对话框的标题
    }
}
