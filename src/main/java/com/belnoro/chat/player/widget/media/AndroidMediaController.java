/*
 * The platform MediaController, unchanged; useFastForward decides whether the rewind and
 * fast-forward buttons show.
 */
package com.belnoro.chat.player.widget.media;

import android.content.Context;
import android.widget.MediaController;

/** Play/pause/seek bar over the video view. */
public class AndroidMediaController extends MediaController {
    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}
