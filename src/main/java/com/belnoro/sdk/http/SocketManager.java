/*
 * Keeps one process-wide WebSocket connection to the gateway address in Constant.MGW, with all its
 * state held in static fields. startConnect builds the OkHttp client once and enqueues a
 * WebSocketCall, and the SocketListener callbacks then move the shared state. onOpen stores the
 * socket, resets the retry count, starts a ping every 2 seconds and triggers registration and
 * history loading. onFailure schedules a retry after 2 seconds until 20 retries have run. Outgoing
 * text goes through sendMessage; while there is no usable socket it is reported as failed and kept
 * in a de-duplicating queue that resendCachedMessages drains. stopConnect marks FINISH and closes
 * the socket on a background thread.
 */
package com.belnoro.sdk.http;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.message.ChatMessageHandler;
import com.belnoro.sdk.message.SendProxy;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import com.belnoro.sdk.net.okws.wss.WebSocket;
import com.belnoro.sdk.net.okws.wss.WebSocketCall;
import com.belnoro.sdk.net.okws.wss.WebSocketListener;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.SSLVerify;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    private static String TAG = "SocketManager";
    /**
     * The open socket, set only in onOpen; it is cleared on close, on failure and on any send or
     * ping IOException, after which sends go to the cache.
     */
    private static WebSocket webSocket;
    private static OkHttpClient okHttpClient;
    private static WebSocketListener socketListener;
    /**
     * Only tested for null in stopConnect, to tell whether a connection was ever started.
     */
    private static WebSocketCall webSocketCall;
    /**
     * Guards the message queue; it is separate from the SocketManager.class monitor that guards
     * the socket and state.
     */
    private static Object lock = new Object();
    static ScheduledFuture timerFuture;
    /**
     * Starts as DISCONNECTED so that the first startConnect proceeds.
     */
    private static ConnectionState state = ConnectionState.DISCONNECTED;
    private static WatcherNetReceiver netReceiver;
    /**
     * Each scheduled retry adds one and onOpen resets it to 0; once it reaches 20, onFailure gives
     * up and sets DISCONNECTED.
     */
    private static int reconnectCount = 0;
    private static final Pattern bracePattern = Pattern.compile("(?<=\\{)(.+?)(?=\\})");
    /**
     * Pairs with netReceiver so that register and unregister alternate; Android throws if a
     * receiver that is not registered is unregistered.
     */
    private static boolean receiverRegistered = false;
    /**
     * Text that could not be sent, kept for resendCachedMessages.
     */
    private static ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<String>();

    /**
     * Restores the full budget of 20 retries that onFailure checks.
     */
    public static void resetReconnectCount() {
        reconnectCount = 0;
    }

    /**
     * Duplicates are found by string equality, so the same text is queued only once; contains
     * scans the whole queue.
     */
    public static void cacheMessage(String message) {
        synchronized (lock) {
            if (messageQueue == null)
                return;
            if (!messageQueue.contains(message)) {
                messageQueue.offer(message);
            }
        }
    }

    public static void clearCache() {
        synchronized (lock) {
            if (messageQueue == null)
                return;
            messageQueue.clear();
        }
    }

    /**
     * On the main thread the write is handed to the disk IO executor, because Android forbids
     * network I/O there; on any other thread the caller blocks until the write succeeds or fails.
     */
    public static void sendMessage(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PoolThreads.getDiskIOExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    sendMessageInternal(message);
                }
            });
        } else {
            sendMessageInternal(message);
        }
    }

    /**
     * The lock is held for the whole loop; synchronized is reentrant, so a synchronous failure on
     * this thread can re-queue at once, while a failure on the executor thread waits until the
     * loop ends.
     */
    public static void resendCachedMessages() {
        synchronized (lock) {
            if (messageQueue == null)
                return;
            // The queue is emptied before resending, so a message that fails again is queued
            // again instead of being found still present and then cleared.
            Iterator<String> iterator = new ArrayList<String>(messageQueue).iterator();
            messageQueue.clear();
            while (iterator.hasNext()) {
                String sendmessage = iterator.next();
                Logger.getInstance().error(SocketManager.class, "未发送成功的数据:" + sendmessage);
                sendMessage(sendmessage);
                try {
                    // Spaces the resends out; for example, 50 cached messages keep the lock for at
                    // least 500 ms.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Read without taking the monitor, so the value can lag a change made on another thread.
     */
    public static ConnectionState getState() {
        return state;
    }

    //发送ping
    private static void writePing(String message) {
        // Taking the class monitor keeps a ping from running alongside a message write, a state
        // change or the close in stopConnect.
        synchronized (SocketManager.class) {
            Buffer buffer = new Buffer();
            buffer.write(message.getBytes(), 0, message.length());
            if (webSocket == null)
                return;
            // Pings pass only in OPEN and CONNECTING; in every other state there is no usable
            // connection.
            if (state == ConnectionState.DISCONNECTED
                    || state == ConnectionState.CLOSE
                    || state == ConnectionState.FAILURE
                    || state == ConnectionState.FINISH || state == ConnectionState.LOGINELSEWHERE) {
                Logger.getInstance().info(SocketManager.class, "handleKeep:websocket state:" + state);
                return;
            }
            try {
                webSocket.sendPing(buffer);
            } catch (IOException e) {
                // Only the socket reference is dropped and state is left alone, so recovery
                // depends on the listener's onClose or onFailure.
                webSocket = null;
                Logger.getInstance().error(SocketManager.class, "sendPing:", e);
            }
        }
    }

    //发送消息
    private synchronized static void sendMessageInternal(String message) {
        // The method modifier and this block take the same class monitor, so sends, pings, state
        // changes and the close are serialised.
        synchronized (SocketManager.class) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With no socket the failure is reported through SendProxy and the text is cached for
            // resendCachedMessages.
            if (webSocket == null) {
                SendProxy.sendMessageFail(jsonObject.toString());
                cacheMessage(jsonObject.toString());
                return;
            }
            // The same states that block pings also block sends.
            if (state == ConnectionState.DISCONNECTED
                    || state == ConnectionState.CLOSE
                    || state == ConnectionState.FAILURE
                    || state == ConnectionState.FINISH || state == ConnectionState.LOGINELSEWHERE) {
                SendProxy.sendMessageFail(jsonObject.toString());
                cacheMessage(message);
                return;
            }
            try {
                Logger.getInstance().info(SocketManager.class, "OnSend:" + jsonObject.toString());
                // What goes on the wire is the JSONObject's own serialisation, not necessarily the
                // caller's original string.
                RequestBody body = RequestBody.create(WebSocket.TEXT, jsonObject.toString());
                webSocket.sendMessage(body);
            } catch (IOException e) {
                // A failed write drops the socket so that later sends are cached instead of
                // written.
                webSocket = null;
                if (!AppUtil.checkNull(jsonObject)) {
                    SendProxy.sendMessageFail(jsonObject.toString());
                }
                cacheMessage(jsonObject.toString());
                Logger.getInstance().error(SocketManager.class, "websocket send message execption" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * States of the shared connection, each with a numeric code from 0 to 6 and a short text.
     */
    public enum ConnectionState {
        OPEN(0, "onpen"),
        CLOSE(1, "onclose"),
        FAILURE(2, "onfailure"),
        DISCONNECTED(3, "disconnect"),
        LOGINELSEWHERE(4, "user already login"),
        FINISH(5, "User active termination"),
        CONNECTING(6, "reconnecting");

        private int code;
        private String msg;

        ConnectionState(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        /**
         * Changes the single enum constant, so the new code is seen by every user of that state.
         */
        public void setCode(int code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Returns true when no ConnectivityManager is available, and false when there is no active
     * network or it is not available.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppCtx()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            return false;
        }
        return true;
    }

    /**
     * A null or empty MGW throws before any state check. In LOGINELSEWHERE the method passes both
     * early returns but matches no branch, so it only registers the receiver.
     */
    public static synchronized void startConnect() {
        Logger.getInstance().info(SocketManager.class, "startConnect");
        if (AppUtil.checkNull(Constant.MGW) || AppUtil.isEmpty(Constant.MGW)) {
            throw new IllegalArgumentException("Constant.MGW is null or empty");
        }
        if (state == ConnectionState.CONNECTING)
            return;
        if (state == ConnectionState.OPEN)
            return;
        registerNetReceiver();
        if (state == ConnectionState.DISCONNECTED
                || state == ConnectionState.FAILURE
                || state == ConnectionState.FINISH
                || state == ConnectionState.CLOSE) {
            // Set before enqueueing; because the method is synchronized, a concurrent second call
            // then returns at the CONNECTING check.
            state = ConnectionState.CONNECTING;
            // One listener is reused across attempts, so its pending retry survives between
            // failures.
            if (socketListener == null) {
                socketListener = new SocketListener();
            }
            Logger.getInstance().info(SocketManager.class, "Socket Url:" + Constant.MGW);
            Request request = new Request.Builder().url(Constant.MGW).build();
            // The client is created on the first call only, with a 5-second connect timeout and
            // the SSL factory and host verifier from SSLVerify.
            initClient();
            webSocketCall = WebSocketCall.create(okHttpClient, request);
            // The call is asynchronous; its result arrives in onOpen or onFailure.
            webSocketCall.enqueue(socketListener);
        }
    }


    /**
     * If no call was ever started, it returns after the receiver and heartbeat cleanup and leaves
     * state unchanged.
     */
    public static void stopConnect() {
        Logger.getInstance().info(SocketManager.class, "stopConnected");
        unregisterNetReceiver();
        stopHeartbeat();
        if (webSocketCall == null)
            return;
        synchronized (SocketManager.class) {
            // FINISH is set before the close, so a later onFailure reports a cancel instead of
            // scheduling a retry, and sends made meanwhile are cached.
            state = ConnectionState.FINISH;
        }
        PoolThreads.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (SocketManager.class) {
                    try {
                        if (!AppUtil.checkNull(webSocket)) {
                            // 1000 is the normal-closure code of the WebSocket protocol; the null
                            // check runs under the monitor because callbacks can clear the socket.
                            webSocket.close(1000, "active");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void sendPing() {
        writePing("ping");
    }

    private static void initClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(SSLVerify.createSSLSocketFactory())
                    .hostnameVerifier(SSLVerify.getHostNameVerifier())
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .build();
        }
    }

    /**
     * Receives the outcome of each WebSocketCall and drives the shared state.
     */
    static class SocketListener implements WebSocketListener {

        /**
         * Holds the pending retry; a retry that has not yet run is cancelled before a new one is
         * scheduled, so at most one is pending.
         */
        private ScheduledFuture reconnectFuture;

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (SocketManager.class) {
                // State and socket are set under the monitor before the heartbeat and registration
                // start, so any send they make sees OPEN and a non-null socket.
                state = ConnectionState.OPEN;
                webSocket = socket;
                reconnectCount = 0;
            }
            startHeartbeat();
            SendProxy.handleRegister();
            ChatMessageHandler.loadHistoryMessages();
            GlobalManager.getInstance().getOpenBySocket();
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            // The body is read once into a string, which the handlers below and ChatMessageHandler
            // then share.
            String msg = message.string();
            Logger.getInstance().info(SocketManager.class, "OnReceiver:" + msg);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(msg);
                String EventConfig = jsonObject.optString("");
                String content = jsonObject.optString("content");
                String fromuser = jsonObject.optString("fromuser");
                String touser = jsonObject.optString("touser");
                String msgid = jsonObject.optString("msgid");
                String tenantid = jsonObject.optString("tenantid");
                // This event ends handling early, and the message is not passed to
                // ChatMessageHandler.
                if (EventConfig.equals("EventClosed")) {
                    synchronized (SocketManager.class) {
                        // LOGINELSEWHERE blocks sends and pings, makes a later onFailure skip the
                        // retry, and makes startConnect do nothing.
                        state = ConnectionState.LOGINELSEWHERE;
                    }
                    GlobalManager.getInstance().getLoginElseWhereBySocket();
                    return;
                }
                if (AppUtil.isEqual(EventConfig, "EventClosedEx")) {
                    GlobalManager.getInstance().getLoginAtOtherEquipment();
                    return;
                }
                // Only messages with content are acknowledged; messages without content still
                // reach the handler below.
                if (!"".equals(content)) {
                    SendProxy.handleAckMsg(msgid, fromuser, touser, tenantid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also reached when JSON parsing fails, so text that is not valid JSON is still passed
            // on.
            ChatMessageHandler.handleMessage(msg);
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            Logger.getInstance().info(SocketManager.class, "onClose");
            GlobalManager.getInstance().getCloseBySocket();
            synchronized (SocketManager.class) {
                state = ConnectionState.CLOSE;
                webSocket = null;
            }
        }

        @Override
        public void onFailure(IOException e, Response response) {
            Logger.getInstance().error(SocketManager.class, "onFailure", e);
            synchronized (SocketManager.class) {
                webSocket = null;
            }
            stopHeartbeat();
            // After stopConnect the failure is reported as a cancel and no retry is made.
            if (state == ConnectionState.FINISH) {
                GlobalManager.getInstance().getCancelBySocket();
                return;
            }
            if (state == ConnectionState.LOGINELSEWHERE) {
                GlobalManager.getInstance().getLoginElseWhereBySocket();
                return;
            }
            GlobalManager.getInstance().getFailBySocket();
            // Written outside the monitor, unlike the other state changes.
            state = ConnectionState.FAILURE;

            // Example: after the twentieth scheduled retry has run, the count is 20, so the next
            // failure sets DISCONNECTED and stops.
            if (reconnectCount >= 20) { //socket连接失败
                state = ConnectionState.DISCONNECTED;
                GlobalManager.getInstance().getReconectTimeoutBySocket();
                return;
            }
            if (reconnectFuture != null) {
                if (!reconnectFuture.isDone() && !reconnectFuture.isCancelled()) {
                    reconnectFuture.cancel(true);
                    reconnectFuture = null;
                }
            }
            // The retry runs after 2 seconds and only if no connection has opened meanwhile;
            // startConnect accepts the FAILURE state and so starts a new attempt.
            reconnectFuture = PoolThreads.getTimerSchedues().schedule(new Runnable() {
                @Override
                public void run() {
                    if (reconnectCount <= 20 && state != ConnectionState.OPEN) {
                        GlobalManager.getInstance().getReconnectBySocket();
                        startConnect();
                        reconnectCount++;
                    }
                }
            }, 2000, TimeUnit.MILLISECONDS);
        }
    }

    private static void registerNetReceiver() {
        // The receiver listens for CONNECTIVITY_ACTION broadcasts on the application context; the
        // two checks keep it from being registered twice.
        if (netReceiver == null && !receiverRegistered) {
            netReceiver = new WatcherNetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络状态
            App.getAppCtx().registerReceiver(netReceiver, filter);
            receiverRegistered = true;
        }
    }

    private static void unregisterNetReceiver() {
        if (netReceiver != null && receiverRegistered) {
            App.getAppCtx().unregisterReceiver(netReceiver);
            netReceiver = null;
            receiverRegistered = false;
        }
    }

    private static void startHeartbeat() {
        // Cancels any earlier timer, so only one ping task runs; the first ping comes 2 seconds
        // after the open.
        stopHeartbeat();
        // 每2秒发送一次心跳
        timerFuture = PoolThreads.getTimerSchedues().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendPing();
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    private static void stopHeartbeat() {
        if (timerFuture != null) {
            // cancel(true) also interrupts a ping that is running at that moment.
            timerFuture.cancel(true);
            timerFuture = null;
        }
    }
}
