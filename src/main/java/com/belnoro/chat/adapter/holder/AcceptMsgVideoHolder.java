/*
 * Binds an incoming video message row with a date header, selection checkbox, agent avatar and
 * name. It then shows either a thumbnail with a play button for ".mp4" content or a file-name line
 * for anything else. The message state read at bind time decides both the image shown and what
 * each tap does. Thumbnails arrive later from ThumbnailLoader through a per-bind Handler. That
 * Handler forwards to the shared handler field only while bindGeneration still matches, so a late
 * thumbnail for an earlier message never lands on a reused row.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatImageLoader;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.chat.util.ThumbnailLoader;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.message.MsgState;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;

public class AcceptMsgVideoHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private TextView dateView;
    private ImageView headerView;
    private CheckBox checkBox;
    private ImageView contentImage;
    private ImageButton playButton;
    private Context context;
    private TextView agentNameView;
    /**
     * Kept from the latest setData so the thumbnail callback, which runs later, loads with the
     * current request manager.
     */
    private RequestManager glideManager;
    /**
     * Incremented on each bind; a thumbnail handler made for an older value drops its result.
     */
    private int bindGeneration;

    private final LinearLayout unknownFileLayout;
    private final TextView unknownFileText;
    private final FrameLayout videoFileLayout;
    /**
     * 准备接受视频缩略图
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only messages whose what is 0x256 are handled; any other message is ignored.
            if (msg.what == 0x256) {
                Bitmap bitmap = (Bitmap) msg.obj;
                // A missing or zero-width bitmap is replaced by a 90x90 black placeholder so the
                // frame still shows an image, and the play button is shown over it.
                if (AppUtil.checkNull(bitmap) || bitmap.getWidth() <= 0) {
                    bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.parseColor("#000000"));
                    ChatImageLoader.loadBitmap(glideManager,bitmap)
                            .into(contentImage);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    // A real thumbnail hides the play button only when arg1 is 10. Any other arg1
                    // leaves the visibility that setData chose.
                    if (msg.arg1 == 10) {
                        playButton.setVisibility(View.GONE);
                    }
                    ChatImageLoader.loadBitmap(glideManager,bitmap)
                            .into(contentImage);
                }
                //添加视频播放中间的播放按钮
                playButton.setBackgroundResource(R.drawable.chat_pv_click_play_selector);
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing by default.
            return false;
        }
    });

    public AcceptMsgVideoHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        dateView = (TextView) itemView.findViewById(R.id.chat_item_date);
        headerView = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentImage = (ImageView) itemView.findViewById(R.id.chat_item_content_image);
        playButton = (ImageButton) itemView.findViewById(R.id.chat_item_video_play);
        agentNameView = (TextView) itemView.findViewById(R.id.chat_item_agent_name);

        unknownFileLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_video_unknow_file_layout);
        unknownFileText = (TextView) itemView.findViewById(R.id.chat_item_video_unknow_file_tv);
        videoFileLayout = (FrameLayout)itemView.findViewById(R.id.chat_item_video_file_layout);
    }

    /**
     * Each call makes a new Handler, bound to the looper of the thread calling setData, that
     * remembers the generation it was made for. A message arriving after a newer bind is dropped.
     * Otherwise it is passed straight to handler on the same thread, so the views are updated from
     * that thread.
     */
    private Handler thumbnailHandler(final int generation) {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (generation == bindGeneration) {
                    handler.dispatchMessage(msg);
                }
                // Returns true in both cases, so the message counts as handled even when it is
                // dropped.
                return true;
            }
        });
    }

    @Override
    public void setData(Context context, ChatMessage message, final int position, final OnItemClickListener itemListener, RequestManager glideManager) {
        this.glideManager = glideManager;
        this.context = context;
        // Pre-increment makes this bind's generation current before any thumbnail load starts, so
        // results from every earlier bind are already stale.
        final int generation = ++bindGeneration;
        if (message.isShowTime()) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(DateFormatUtils.getFormatDate(message.getCreateTime()));
        } else {
            dateView.setVisibility(View.GONE);
        }

        if (message.isCheck) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (message.isDelete()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // genderMap values 1, 2 and 3 pick the three agent images; any other value keeps the
        // unknown-agent image.
        int headerRes = R.mipmap.chat_agent_unknow;
        if (message.genderMap == 1) {
            headerRes = R.mipmap.chat_agent_boy;
        } else if (message.genderMap == 2) {
            headerRes = R.mipmap.chat_agent_girl;
        }else if (message.genderMap == 3) {
            headerRes = R.mipmap.chat_robot;
        }

        headerView.setImageResource(headerRes);
        // msgState is captured once, and the click listeners below act on this value until the row
        // is bound again, even if the message's state changes meanwhile.
        int msgState = message.getMsgState();
        agentNameView.setText(message.nickName+"  "+String.format("(%s)",DateFormatUtils.getFormatMsgTime(message.getCreateTime())));
        // The match is exact and case-sensitive, so "clip.MP4" takes the file-name route. That
        // route shows the last path segment as tappable text and skips the state-based image
        // below.
        if(!message.Content.endsWith(".mp4")) {
            videoFileLayout.setVisibility(View.GONE);
            unknownFileLayout.setVisibility(View.VISIBLE);
            unknownFileText.setText(ChatUtil.getLastPathSegment(message.Content));
        } else {

            videoFileLayout.setVisibility(View.VISIBLE);
            unknownFileLayout.setVisibility(View.GONE);

            // 198 and 200 are playable, 199 is still loading, 201 failed to load
            if (msgState == MsgState.RECEIVER_NORMAL) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setBackgroundResource(R.drawable.chat_pv_click_play_selector);
                ThumbnailLoader.loadVideoThumbnail(message.getContent(),thumbnailHandler(generation),context);
            }
            // The loading and failed states show a fixed image, start no load and show no play
            // button. A thumbnail from an earlier bind cannot overwrite them because its
            // generation is stale.
            if (msgState == MsgState.RECEIVER_ING) {
                playButton.setVisibility(View.GONE);
                contentImage.setImageResource(R.mipmap.chat_video_loading);
            }
            if (msgState == MsgState.RECEIVER_SUCCESS) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setBackgroundResource(R.drawable.chat_pv_click_play_selector);
                ThumbnailLoader.loadVideoThumbnail(message.getContent(),thumbnailHandler(generation),context);
            }
            if (msgState == MsgState.RECEIVER_FAIL) {
                playButton.setVisibility(View.GONE);
                contentImage.setImageResource(R.mipmap.chat_img_load_error);
            }
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null) {
                    itemListener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemListener != null) {
                    itemListener.onLongClick(message, view, position);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        // The image and the play button use the same dispatch. A loading state shows a toast, a
        // failed one asks for a reload, and playable states open the video. Without a listener
        // both taps do nothing, not even the toast.
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.checkNull(itemListener)) {
                    return;
                }
                if (msgState == MsgState.RECEIVER_ING) {
                    Toast.makeText(context, context.getResources().getString(R.string.chat_video_download_tips),Toast.LENGTH_SHORT).show();
                }
                if (msgState == MsgState.RECEIVER_FAIL) {
                    itemListener.onVideoReload(position,message);
                }
                if (msgState == MsgState.RECEIVER_NORMAL || msgState == MsgState.RECEIVER_SUCCESS) {
                    itemListener.onVideoClick(position,message);
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.checkNull(itemListener)) {
                    return;
                }
                if (msgState == MsgState.RECEIVER_ING) {
                    Toast.makeText(context, context.getResources().getString(R.string.chat_video_download_tips),Toast.LENGTH_SHORT).show();
                }
                if (msgState == MsgState.RECEIVER_FAIL) {
                    itemListener.onVideoReload(position,message);
                }
                if (msgState == MsgState.RECEIVER_NORMAL || msgState == MsgState.RECEIVER_SUCCESS) {
                    itemListener.onVideoClick(position,message);
                }
            }
        });
        // The file-name line dispatches differently. A failed state reloads, success passes the
        // raw content path to onUnknowVideoPlay, and loading shows a different hint.
        // RECEIVER_NORMAL does nothing.
        unknownFileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemListener == null) {
                    return;
                }
                if (msgState == MsgState.RECEIVER_FAIL) {
                    itemListener.onVideoReload(position,message);
                }
                if(msgState == MsgState.RECEIVER_SUCCESS) {
                    itemListener.onUnknowVideoPlay(message.Content);
                }
                if(msgState == MsgState.RECEIVER_ING) {
                    Toast.makeText(context, context.getResources().getText(R.string.chat_video_loading_hint),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
