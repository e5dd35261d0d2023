/*
 * Binds an outgoing video chat message to a recycled list row: it shows the send time, selection
 * checkbox, read label and a sending/failed indicator, then asks ThumbnailLoader for a preview
 * frame and wires click handlers to the supplied listener. The thumbnail arrives later as a
 * Message on a Handler made for that bind, which forwards it to the holder's shared handler only
 * if no newer bind has happened. That handler puts the bitmap, or a black placeholder, into the
 * content image through Glide using the RequestManager saved by setData. Because rows are reused,
 * every bind replaces the previous listeners and invalidates thumbnails still pending from earlier
 * binds.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatImageLoader;
import com.belnoro.chat.util.ThumbnailLoader;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.ToastUtils;

public class SendMsgVideoHolder extends RecyclerView.ViewHolder implements IViewHolder {

    private View rootView;
    private ImageView headerImage;
    private TextView dateText;
    private ImageView contentImage;
    private ImageButton playButton;
    private ImageView failImage;
    private ProgressBar progressBar;
    private CheckBox checkBox;
    /**
     * Saved by setData so the thumbnail callback, which runs after setData has returned, can load
     * through the same Glide request manager.
     */
    private RequestManager requestManager;
    private TextView readStatusText;
    /**
     * Counts binds of this holder; each setData increments it and captures the new value so that
     * late thumbnails from earlier binds can be recognised and dropped.
     */
    private int bindGeneration;

    public SendMsgVideoHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateText = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerImage = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentImage = (ImageView) itemView.findViewById(R.id.chat_item_content_image);
        failImage = (ImageView) itemView.findViewById(R.id.chat_item_fail);
        progressBar = (ProgressBar) itemView.findViewById(R.id.chat_item_progress);
        playButton = (ImageButton) itemView.findViewById(R.id.chat_item_video_play);
        readStatusText = (TextView) itemView.findViewById(R.id.chat_item_message_read_status_tv);
    }

    /**
     * Created with the Looper of the thread that constructs the holder, so the view updates below
     * run on that thread. Only message code 598 is acted on; returning false lets the plain
     * Handler fall through to its default handleMessage, which does nothing.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 598) {
                Bitmap bitmap = (Bitmap) msg.obj;
                // A bitmap flagged by AppUtil.checkNull or with a width that is not positive is
                // replaced by a 90 by 90 ARGB_8888 bitmap erased to black, and the play button is
                // shown over it.
                if (AppUtil.checkNull(bitmap) || bitmap.getWidth() <= 0) {
                    bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.parseColor("#000000"));
                    ChatImageLoader.loadBitmap(requestManager,bitmap).into(contentImage);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    // With a usable bitmap, arg1 equal to 10 hides the play button; any other arg1
                    // leaves its visibility as an earlier bind or message left it.
                    if (msg.arg1 == 10) {
                        playButton.setVisibility(View.GONE);
                    }
                    ChatImageLoader.loadBitmap(requestManager,bitmap).into(contentImage);
                }
                // Runs after both branches, so the play button gets its selector background
                // whenever a 598 message is handled.
                playButton.setBackgroundResource(R.drawable.chat_pv_click_play_selector);
            }
            return false;
        }
    });

    @Override
    public void setData(final Context context, final ChatMessage chatMessage, final int position, final OnItemClickListener clickListener, RequestManager requestManager) {
        this.requestManager = requestManager;
        // The formatted creation time is wrapped in parentheses.
        dateText.setText(String.format("(%s)", DateFormatUtils.getFormatMsgTime(chatMessage.getCreateTime())));
        // Checkbox visibility and checked state are both set explicitly on every bind, so a
        // recycled row never keeps the previous message's selection.
        if (chatMessage.isCheck) {
            checkBox.setVisibility(View.VISIBLE);
        }else {
            checkBox.setVisibility(View.GONE);
        }
        if (chatMessage.isDelete) {
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(false);
        }
        // A readStatus of 1 shows the read label; any other value, including 0, shows unread.
        if (chatMessage.readStatus == 1) {
            readStatusText.setText(R.string.chat_message_read_state_read);
        }else {
            readStatusText.setText(R.string.chat_message_read_state_unread);
        }
        headerImage.setImageResource(R.mipmap.chat_client);
        // Each visibility change is made only when the view is in the opposite state: SEND_ING
        // shows the progress bar and hides the fail icon, SEND_SUCCESS hides both, SEND_FAIL hides
        // progress and shows the fail icon. A state outside these three changes nothing, so the
        // row keeps whatever the previous bind left.
        int state = chatMessage.getMsgState();
        if (state == MsgState.SEND_ING && progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (state == MsgState.SEND_ING && failImage.getVisibility() == View.VISIBLE) {
            failImage.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_SUCCESS && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_SUCCESS && failImage.getVisibility() == View.VISIBLE) {
            failImage.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_FAIL && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (state == MsgState.SEND_FAIL && failImage.getVisibility() == View.GONE) {
            failImage.setVisibility(View.VISIBLE);
        }
        //解码缩略图
        final int generation = ++bindGeneration;
        // Example: binding message A sets bindGeneration to 1; if the row is rebound to message B
        // before A's thumbnail arrives, the counter becomes 2, so A's callback sees 1 and discards
        // its bitmap instead of drawing it over B.
        ThumbnailLoader.loadVideoThumbnail(chatMessage.getContent(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A thumbnail from an earlier bind of this recycled row is dropped.
                if (generation == bindGeneration) {
                    // Hands the message straight to the shared handler on this thread rather than
                    // posting it again.
                    handler.dispatchMessage(msg);
                }
                // Returning true marks the message handled whether or not it was forwarded.
                return true;
            }
        }), context);
        //点击选择选框
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onSelect(chatMessage, checkBox.isChecked(), position);
            }
        });
        //点击图片,播放
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener == null)
                    return;
                clickListener.onVideoClick(position, chatMessage);
            }
        });
        //长按图片
        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    clickListener.onLongClick(chatMessage, v, position);
                }
                return true;
            }
        });
        //播放
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener == null)
                    return;
                clickListener.onVideoClick(position, chatMessage);
            }
        });
        //发送失败点击
        failImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the message's virus field equals "virus", only a fixed toast is shown and
                // no retry is requested.
                if (chatMessage.virus.equals("virus")) {
                    ToastUtils.getInsctance().show(context, "\u975e\u6cd5\u89c6\u9891");
                    return;
                }
                if (clickListener == null)
                    return;
                // Both indicators are hidden before onFailClick and stay hidden until a later bind
                // sets them from the message state again.
                failImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                clickListener.onFailClick(position, chatMessage);
            }
        });
    }

}
