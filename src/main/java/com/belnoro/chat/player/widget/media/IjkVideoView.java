/*
 * Plays one video at a time through an IjkMediaPlayer drawn on a full-size SurfaceView child, and
 * acts as MediaController.MediaPlayerControl so a controller can drive it. Opening a path releases
 * any old player, builds a new one and prepares it asynchronously; the prepared flag gates every
 * call to the player. Calls to start and seekTo made before preparation are stored in
 * startWhenPrepared and seekWhenPrepared and replayed by onPrepared. The surface callback and
 * openVideo each hand the display over, so the surface may appear before or after the player.
 */
package com.belnoro.chat.player.widget.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** A view that plays one video through IjkMediaPlayer and hands its events to the screen. */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    private IMediaPlayer mediaPlayer;
    private String path;
    /**
     * Target state: set by start, cleared by pause, stopPlayback and release(true); it outlives
     * the player, so playback resumes after reopening.
     */
    private boolean startWhenPrepared;
    private boolean prepared;
    /**
     * Pending seek in milliseconds; 0 means none, so a pending seek to the very start is not
     * replayed.
     */
    private long seekWhenPrepared;
    private MediaController mediaController;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private SurfaceHolder surfaceHolder;

    public IjkVideoView(Context context) {
        super(context);
        addSurface(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addSurface(context);
    }

    /** The picture is drawn on a surface over the whole view, handed to the player while it exists. */
    private void addSurface(Context context) {
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // If the surface arrives after the player was created, it is attached here.
                if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // The player is kept and only its display is cleared; the next surfaceCreated
                // attaches the new surface.
                if (mediaPlayer != null) mediaPlayer.setDisplay(null);
            }
        });
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        this.path = path;
        openVideo();
    }

    public void setVideoURI(Uri uri) {
        setVideoPath(uri.toString());
    }

    private void openVideo() {
        // release(false) keeps startWhenPrepared, so a start() called before setVideoPath still
        // plays once the new video is prepared.
        release(false);
        if (path == null) return;
        mediaPlayer = new IjkMediaPlayer();
        if (surfaceHolder != null) mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
                if (mediaController != null) mediaController.setEnabled(true);
                // Now that prepared is set, seekTo goes to the player and clears the pending
                // value; example: suspend at 42000 ms, call setVideoPath again, and playback
                // resumes at 42000.
                if (seekWhenPrepared != 0) seekTo((int) seekWhenPrepared);
                if (startWhenPrepared) start();
            }
        });
        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                prepared = false;
                if (mediaController != null) mediaController.hide();
                // Returns the outer listener's verdict, or false when none is set.
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (mediaController != null) mediaController.hide();
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An IOException while setting the source or preparing is reported through the outer
            // listener as MEDIA_ERROR_IO with extra 0; the player stays unprepared.
            if (onErrorListener != null) onErrorListener.onError(mediaPlayer, IMediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) mediaController.hide();
        mediaController = controller;
        if (mediaController != null) {
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(this);
            // The controller's buttons are enabled only once a video is prepared; otherwise
            // onPrepared enables them later.
            mediaController.setEnabled(prepared);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each finger lift toggles the controller; returning true claims the whole gesture so that
        // the ACTION_UP arrives.
        if (prepared && mediaController != null && ev.getAction() == MotionEvent.ACTION_UP) {
            if (mediaController.isShowing()) mediaController.hide();
            else mediaController.show();
        }
        return true;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    @Override
    public void start() {
        if (mediaPlayer != null && prepared) mediaPlayer.start();
        // Recorded even when not yet prepared, so that onPrepared starts playback.
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && prepared) mediaPlayer.pause();
        startWhenPrepared = false;
    }

    /** Lets the player go but remembers the position, as when the screen loses its surface. */
    public void suspend() {
        // Reads the position before releasing, because after release getCurrentPosition would
        // return 0.
        seekWhenPrepared = getCurrentPosition();
        release(false);
    }

    @Override
    public void seekTo(int msec) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Unlike release(false), this also clears startWhenPrepared, but only when a player exists.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
            startWhenPrepared = false;
        }
    }

    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        if (clearTargetState) startWhenPrepared = false;
    }

    /** Playing on in the background is not offered by this view. */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        pause();
    }

    public void stopBackgroundPlay() {
        startWhenPrepared = false;
    }

    @Override
    public int getDuration() {
        // The values -1 and 0 tell the controller that no prepared video exists.
        return mediaPlayer != null && prepared ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null && prepared ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always 0, so a controller shows no buffered part.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
