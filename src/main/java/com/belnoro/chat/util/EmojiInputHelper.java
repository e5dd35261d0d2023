/*
 * Turns taps on an emotion grid into edits of a chat input box. The caller binds the target
 * EditText with setEditText and attaches the listener from createItemClickListener to the grid.
 * Until an EditText is set, taps change nothing, and while the chat role is robot every tap is
 * refused with a toast.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;

import com.belnoro.chat.adapter.EmotionGridAdapter;
import com.belnoro.sdk.ChatConstant;
import com.lc.commonlib.App;
import com.lc.commonlib.ToastUtils;

/**
 * 输入框 表情点击逻辑处理
 */
public class EmojiInputHelper {

    private EditText editText;
    private Context context;


    public EmojiInputHelper(Context context) {
        // Only the application context is kept, so the helper does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }


    /**
     * 创建表情图片的点击事件
     *
     * @return {@link AdapterView.OnItemClickListener}
     */
    public AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (ChatConstant.CHAT_ROLE.equals("robot")) {
                    ToastUtils.getInsctance().show(App.getAppCtx(), "机器人会话阶段，不支持表情发送.");
                } else {
                    Adapter adapter = parent.getAdapter();
                    if (adapter instanceof EmotionGridAdapter) {
                        EmotionGridAdapter emotionAdapter = (EmotionGridAdapter) adapter;
                        // The last cell of the grid acts as a delete key: a DEL key-down event is
                        // sent to the box, which removes the character before the cursor.
                        if (position == emotionAdapter.getCount() - 1) {
                            if (editText != null) {
                                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                            }
                        } else {
                            if (editText != null) {
                                String emotionName = emotionAdapter.getEmotionName(position);

                                int curPosition = editText.getSelectionStart();
                                StringBuilder sb = new StringBuilder(editText.getText().toString());
                                // The emotion's text name is inserted at the cursor, then the
                                // whole text is re-rendered with emoji spans; for example, with
                                // the cursor at 2 and a four-character name, the cursor ends at 6.
                                sb.insert(curPosition, emotionName);

                                editText.setText(ChatUtil.applyEmojiSpans(context, editText, sb.toString()));

                                // setText resets the cursor; it is placed just after the
                                // inserted emotion.
                                editText.setSelection(curPosition + emotionName.length());
                            }
                        }
                    }

                }
            }
        };
    }


    /**
     * 设置对应所操作的{@link EditText}，因为表情是在{@link EditText}中显示的
     *
     * @param editText {@link EditText}
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }
}
