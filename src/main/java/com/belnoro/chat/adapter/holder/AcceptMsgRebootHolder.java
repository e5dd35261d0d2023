/*
 * Binds one robot chat message into a row: time header, delete-mode checkbox, robot avatar, sender
 * line, a rich-text body with a collapse toggle, and a pair of resolved/unresolved buttons.
 * setData drives every bind. It calls updateEvaluateState to redraw the buttons from the message,
 * and the buttons' click handlers call it again to record a vote. Collapse and vote state live on
 * the ChatMessage itself (packUpStatus, isevaluate, evaluateStauts), so a recycled row redraws the
 * same way when that message is bound again. User actions go to the OnItemClickListener when one
 * is given.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.MulteLinesShowTouch;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.util.ChatUtil;
import com.belnoro.chat.widget.emoj.EmojiconTextView;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.Logger;

public class AcceptMsgRebootHolder extends RecyclerView.ViewHolder implements IViewHolder {

  private View rootView;
  private TextView dateView;
  private EmojiconTextView contentText;
  private TextView agentNameText;
  private final LinearLayout resolveLayout;
  private final LinearLayout unresolveLayout;
  private final ImageView resolveImage;
  private final ImageView unresolveImage;
  private final View contentDivider;
  private final TextView moreButton;
  private CheckBox checkBox;
  private ImageView headerImage;

  public AcceptMsgRebootHolder(View itemView) {
    super(itemView);
    checkBox = itemView.findViewById(R.id.chat_item_check);
    rootView = itemView.findViewById(R.id.chat_item_rootview);
    dateView = itemView.findViewById(R.id.chat_item_date);
    headerImage = itemView.findViewById(R.id.chat_item_header);
    contentText = itemView.findViewById(R.id.chat_item_content_text);
    agentNameText = itemView.findViewById(R.id.chat_item_agent_name);
    resolveLayout = itemView.findViewById(R.id.chat_robot_resolve_root_ll);
    unresolveLayout = itemView.findViewById(R.id.chat_robot_unresolve_root_ll);
    resolveImage = itemView.findViewById(R.id.chat_robot_resolve_iv);
    unresolveImage = itemView.findViewById(R.id.chat_robot_unresolve_iv);
    contentDivider = itemView.findViewById(R.id.chat_item_content_divider_more);
    moreButton = itemView.findViewById(R.id.chat_item_content_more_btn);

  }

  /**
   * Stores the vote on the message and paints both buttons. evaType 1 highlights the resolve
   * button, 2 highlights the unresolve button, and any other value leaves both in the default
   * look. When isChecked is true, both buttons are disabled so a message can be voted on only
   * once. When it is false they are re-enabled, because a recycled row may still be disabled from
   * an earlier message.
   */
  private void updateEvaluateState(ChatMessage msg, boolean isChecked, int evaType) {
    msg.isevaluate = isChecked;
    msg.evaluateStauts = evaType;
    if (evaType == 1) {
      resolveLayout.setBackgroundResource(R.mipmap.chat_robot_question_selected_bg);
      resolveImage.setImageResource(R.mipmap.chat_robot_question_resolve_bg_withe);
      unresolveLayout.setBackgroundResource(R.mipmap.chat_robot_question_default_bg);
      unresolveImage.setImageResource(R.mipmap.chat_robot_question_unresolve_bg_red);
    } else if (evaType == 2) {
      unresolveLayout.setBackgroundResource(R.mipmap.chat_robot_question_selected_bg);
      unresolveImage.setImageResource(R.mipmap.chat_robot_question_unresolve_bg_withe);
      resolveLayout.setBackgroundResource(R.mipmap.chat_robot_question_default_bg);
      resolveImage.setImageResource(R.mipmap.chat_robot_question_resolve_bg_red);
    } else {
      resolveLayout.setBackgroundResource(R.mipmap.chat_robot_question_default_bg);
      resolveImage.setImageResource(R.mipmap.chat_robot_question_resolve_bg_red);
      unresolveLayout.setBackgroundResource(R.mipmap.chat_robot_question_default_bg);
      unresolveImage.setImageResource(R.mipmap.chat_robot_question_unresolve_bg_red);
    }

    if (isChecked) {
      resolveLayout.setEnabled(false);
      resolveLayout.setClickable(false);
      unresolveLayout.setEnabled(false);
      unresolveLayout.setClickable(false);
    } else {
      resolveLayout.setEnabled(true);
      resolveLayout.setClickable(true);
      unresolveLayout.setEnabled(true);
      unresolveLayout.setClickable(true);
    }
  }


  @Override
  public void setData(Context context, ChatMessage msg, int position,
                      OnItemClickListener l, RequestManager manager) {
    // Empty content binds nothing: the method returns before any view, text or listener is set for
    // this row.
    if (msg.getContent().equals("")) {
      return;
    }
    if (msg.isShowTime) {
      dateView.setVisibility(View.VISIBLE);
      dateView.setText(DateFormatUtils.getFormatDate(msg.getCreateTime()));
    } else {
      dateView.setVisibility(View.GONE);
    }

    //判断是否处于删除状态
    if (msg.isCheck()) {
      checkBox.setVisibility(View.VISIBLE);
    } else {
      checkBox.setVisibility(View.GONE);
    }

    // The tick comes from msg.isDelete() on every bind, so a recycled checkbox never keeps another
    // message's state.
    if (msg.isDelete()) {
      checkBox.setChecked(true);
    } else {
      checkBox.setChecked(false);
    }

    //判断此消息是否被评价过
    updateEvaluateState(msg, msg.isevaluate, msg.evaluateStauts);

    headerImage.setImageResource(R.mipmap.chat_robot);

    // The sender line is the nickname, two spaces, then the result of getFormatMsgTime in
    // parentheses.
    agentNameText.setText(msg.nickName + "  " + String
        .format("(%s)", DateFormatUtils.getFormatMsgTime(msg.getCreateTime())));

    // The trimmed text is what gets measured and rendered, so leading or trailing whitespace does
    // not count toward the 500-character limit.
    String content = msg.getContent().trim();
    contentText.setOnLinkClickListener(new EmojiconTextView.OnLinkClickListener() {
      @Override
      public void onLinkClickListener(String oruginalTxt) {

      }
    });
    contentText.setOnTouchListener(new MulteLinesShowTouch());
    // Bodies over 500 characters get the toggle button. packUpStatus 1 shows them collapsed to
    // three lines with the divider and centered "learn more" text; any other value shows them in
    // full with right-aligned pack-up text. Shorter bodies show in full with the button hidden,
    // which undoes what a recycled row had set.
    if (content.length() > 500) {
      if (msg.packUpStatus == 1) {
        moreButton.setText(context.getResources().getString(R.string.chat_text_click_learn_more));
        moreButton.setGravity(Gravity.CENTER);
        contentText.setMaxLines(3);
        contentDivider.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
      } else {
        contentDivider.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
        contentText.setMaxLines(Integer.MAX_VALUE);
        moreButton.setText(context.getResources().getString(R.string.chat_text_click_pack_up));
        moreButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      }

    } else {
      contentText.setMaxLines(Integer.MAX_VALUE);
      contentDivider.setVisibility(View.GONE);
      moreButton.setVisibility(View.GONE);
    }

    // Flips between the two states above and writes packUpStatus back to the message, so the
    // choice survives scrolling away and rebinding.
    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (msg.packUpStatus == 1) {
          msg.packUpStatus = 2;
          contentDivider.setVisibility(View.GONE);
          contentText.setMaxLines(Integer.MAX_VALUE);
          moreButton
              .setText(context.getResources().getString(R.string.chat_text_click_pack_up));
          moreButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
          msg.packUpStatus = 1;
          moreButton.setText(context.getResources().getString(R.string.chat_text_click_learn_more));
          moreButton.setGravity(Gravity.CENTER);
          contentText.setMaxLines(3);
          contentDivider.setVisibility(View.VISIBLE);
          moreButton.setVisibility(View.VISIBLE);
        }
      }
    });
    // 将 [link ... submit=...]...[/link] 标记转换为 HTML 链接
    SpannableStringBuilder sp;
    if (content.contains("link")) {
      Spanned tempSpan = Html.fromHtml(content.replaceAll("\n", "<br>")
          .replaceAll("\\[link", "<br/><a")
          .replaceAll("submit=", "href=")
          .replaceAll("\\[/link]", "</a>")
          .replaceAll("]", ">"));
      sp = new SpannableStringBuilder(tempSpan);
      // Each URLSpan that the HTML parse produced is handed to ChatUtil.setLinkSpan together with
      // the item listener, which receives the link clicks.
      URLSpan[] urls = sp.getSpans(0, tempSpan.length(), URLSpan.class);
      for (int i = 0; i < urls.length; i++) {
        String url = urls[i].getURL();
        Logger.getInstance().error(AcceptMsgTextHolder.class, "url:" + url);
        ChatUtil.setLinkSpan(context, sp, urls[i], l);
      }
    } else {
      // Only newlines are converted here, so HTML anchors already in the text still yield
      // URLSpans; these go to setWebLinkSpan instead.
      Spanned tempSpan = Html.fromHtml(content.replaceAll("\n", "<br>"));
      sp = new SpannableStringBuilder(tempSpan);
      URLSpan[] urls = sp.getSpans(0, tempSpan.length(), URLSpan.class);
      for (int i = 0; i < urls.length; i++) {
        String url = urls[i].getURL();
        Logger.getInstance().error(AcceptMsgTextHolder.class, "url:" + url);
        ChatUtil.setWebLinkSpan(context, sp, urls[i], l);
      }
    }
    contentText.setText(sp);

    checkBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (l != null) {
          l.onSelect(msg, checkBox.isChecked(), position);
        }
      }
    });

    // Returns true even without a listener, so a long press on the body is always consumed.
    contentText.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (l != null) {
          l.onLongClick(msg, v, position);
        }
        return true;
      }
    });

    // The vote is stored and both buttons disabled before the listener is told of it. With no
    // listener the click is ignored and nothing is recorded. Unresolved maps to type 2 and false;
    // resolved below maps to type 1 and true.
    unresolveLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (l != null) {
          updateEvaluateState(msg, true, 2);
          l.onRebootEvl(msg, false, position);
        }
      }
    });

    resolveLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (l != null) {
          updateEvaluateState(msg, true, 1);
          l.onRebootEvl(msg, true, position);
        }
      }
    });

  }
}
