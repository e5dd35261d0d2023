/*
 * Stand-in for ijkplayer's IjkMediaPlayer (native FFmpeg player, not served by the registry and
 * not loadable on the JVM). It decodes no picture or sound: preparing opens the source (a file,
 * or an http(s) URL fetched with HttpURLConnection) and fails with MEDIA_ERROR_IO when it cannot;
 * playing reads the source through to its end, counting the bytes as the position, and then
 * reports completion. Listeners are called on the thread that created the player (its Looper).
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private String path;
    private volatile long length = -1;
    private volatile long position;
    private volatile boolean playing;
    private volatile boolean released;
    private Thread reader;
    private android.view.SurfaceHolder display;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;

    /** The native libraries are not loaded on this host; nothing else to do. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Both profiling calls do nothing in this stub, while in ijkplayer they are native methods of
     * the loaded player library.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no data source");
        }
        this.path = path;
    }

    /** Keeps the surface the picture would go to; no picture is decoded here. */
    @Override
    public void setDisplay(android.view.SurfaceHolder holder) {
        display = holder;
    }

    private InputStream open() throws IOException {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            length = connection.getContentLengthLong();
            return connection.getInputStream();
        }
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        length = file.length();
        return new FileInputStream(file);
    }

    @Override
    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    open().close();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (preparedListener != null) preparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    });
                } catch (IOException e) {
                    postError();
                }
            }
        }, "ijk-prepare").start();
    }

    private void post(Runnable r) {
        if (!released) handler.post(r);
    }

    private void postError() {
        post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) errorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, -1);
            }
        });
    }

    @Override
    public synchronized void start() {
        if (playing || path == null) return;
        playing = true;
        final long from = position;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = open()) {
                    long skipped = 0;
                    while (skipped < from) {
                        long n = in.skip(from - skipped);
                        if (n <= 0) break;
                        skipped += n;
                    }
                    byte[] buffer = new byte[8192];
                    int n;
                    while (playing && (n = in.read(buffer)) > 0) {
                        position += n;
                    }
                    if (playing) {
                        playing = false;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (completionListener != null) completionListener.onCompletion(IjkMediaPlayer.this);
                            }
                        });
                    }
                } catch (IOException e) {
                    playing = false;
                    postError();
                }
            }
        }, "ijk-play");
        reader.start();
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public void seekTo(long msec) {
        boolean wasPlaying = playing;
        playing = false;
        position = Math.max(0, msec);
        if (wasPlaying) start();
    }

    @Override
    public long getCurrentPosition() {
        return position;
    }

    @Override
    public long getDuration() {
        return length;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void release() {
        playing = false;
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }
}
