/*
 * Binds a message that offers several suggested answers. The content is split on "&": the first
 * piece becomes a title and the rest fill a nested RecyclerView. setData refills the shared
 * answers list, builds a fresh MoreAnswerAdapter over it and connects the adapter's click callback
 * to the item listener. MoreAnswerAdapter inflates one text row per answer and reports the tapped
 * answer through OnAnswerClickListener.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.chat.widget.BubbleLinearLayout;
import com.belnoro.sdk.entiy.ChatMessage;
import com.lc.commonlib.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class AcceptMsgTextAnswerHolder extends RecyclerView.ViewHolder implements IViewHolder {

  private View rootView;
  private TextView dateView;
  private final TextView titleText;
  private final RecyclerView answerList;
  private BubbleLinearLayout contentLayout;
  MoreAnswerAdapter answerAdapter;
  private TextView agentNameText;
  private CheckBox checkBox;
  private ImageView headerImage;
  /**
   * Reused across binds and cleared at the start of setData, so answers from a recycled message
   * never carry over. The adapter receives this same list instance rather than a copy.
   */
  private List<String> answers;

  public AcceptMsgTextAnswerHolder(View itemView) {
    super(itemView);
    checkBox = itemView.findViewById(R.id.chat_item_check);
    rootView = itemView.findViewById(R.id.chat_item_rootview);
    dateView = itemView.findViewById(R.id.chat_item_date);
    headerImage = itemView.findViewById(R.id.chat_item_header);
    agentNameText = itemView.findViewById(R.id.chat_item_agent_name);

    titleText = itemView.findViewById(R.id.chat_item_title_tv);
    answerList = itemView.findViewById(R.id.chat_item_content_rv);
    contentLayout = itemView.findViewById(R.id.chat_item_layout_content);
    answers = new ArrayList<>();
  }

  @Override
  public void setData(Context context, ChatMessage msg, int position,
                      OnItemClickListener l, RequestManager manager) {
    answers.clear();
    if (msg.isShowTime()) {
      dateView.setVisibility(View.VISIBLE);
      dateView.setText(DateFormatUtils.getFormatDate(msg.getCreateTime()));
    } else {
      dateView.setVisibility(View.GONE);
    }
    //判断是否处于删除状态
    if (msg.isCheck) {
      checkBox.setVisibility(View.VISIBLE);
    } else {
      checkBox.setVisibility(View.GONE);
    }

    if (msg.isDelete()) {
      checkBox.setChecked(true);
    } else {
      checkBox.setChecked(false);
    }

    // Avatar by genderMap: 1 is the boy agent icon, 2 the girl agent icon, 3 the robot icon, and
    // anything else the unknown icon.
    int imgResID;
    if (msg.genderMap == 1) {
      imgResID = R.mipmap.chat_agent_boy;
    } else if (msg.genderMap == 2) {
      imgResID = R.mipmap.chat_agent_girl;
    } else if (msg.genderMap == 3) {
      imgResID = R.mipmap.chat_robot;
    } else {
      imgResID = R.mipmap.chat_agent_unknow;
    }

    headerImage.setImageResource(imgResID);
    agentNameText.setText(msg.nickName + "  " + String
        .format("(%s)", DateFormatUtils.getFormatMsgTime(msg.getCreateTime())));
    String content = msg.getContent();
    // For "Choose a topic&Reset password&Billing" the title becomes "Choose a topic:" and the
    // answers are "Reset password" and "Billing". Content with no "&" gives only a title and no
    // rows. Empty content gives the title ":".
    String[] str = content.split("&");
    for (int i = 0; i < str.length; i++) {
      if (i == 0) {
        titleText.setText(str[i] + ":");
      } else {
        answers.add(str[i]);
      }
    }
    // A new adapter and layout manager are set on every bind, so the nested list always shows this
    // message's answers.
    answerAdapter = new MoreAnswerAdapter(context, answers);
    answerList.setAdapter(answerAdapter);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
    answerList.setLayoutManager(linearLayoutManager);

    checkBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (l != null) {
          l.onSelect(msg, checkBox.isChecked(), position);
        }
      }
    });

    answerAdapter.setOnAnswerClickListener(new MoreAnswerAdapter.OnAnswerClickListener() {
      @Override
      public void onAnswerClick(String answer) {
        if(l == null){
          return;
        }
        l.onMoreAnswerClick(answer.replaceAll("[^\u4e00-\u9fa5]",""));
      }
    });
  }

  /**
   * A raw-typed adapter: onCreateViewHolder and onBindViewHolder delegate to the typed
   * createItemViewHolder and bindItemViewHolder, casting the holder to MoreAnswerViewHolder.
   */
  static class MoreAnswerAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    private List<String> answers;
    private OnAnswerClickListener listener;

    public MoreAnswerAdapter(Context context, List<String> answers) {
      this.inflater = LayoutInflater.from(context);
      this.answers = answers;
    }

    public void setOnAnswerClickListener(OnAnswerClickListener listener) {
      this.listener = listener;
    }

    public MoreAnswerViewHolder createItemViewHolder(ViewGroup parent, int vType) {
      View view = inflater
          .inflate(R.layout.chat_recycle_item_more_answer, parent, false);
      return new MoreAnswerViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createItemViewHolder(parent, viewType);
    }

    public void bindItemViewHolder(MoreAnswerViewHolder holder, int position) {
      String answer = answers.get(position);
      holder.answerText.setText(answer);
      // The handler reads listener at tap time, not at bind time, so setting the listener after
      // setAdapter (as setData does) still takes effect. With no listener the tap is ignored.
      holder.answerText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if(listener == null){
            return;
          }
          listener.onAnswerClick(answer);
        }
      });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItemViewHolder((MoreAnswerViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
      // A null list counts as zero rows.
      return answers == null ? 0 : answers.size();
    }

    class MoreAnswerViewHolder extends RecyclerView.ViewHolder {

      private final TextView answerText;

      public MoreAnswerViewHolder(View itemView) {
        super(itemView);
        answerText = itemView.findViewById(R.id.item_more_answer);
      }
    }

    interface OnAnswerClickListener {
      void onAnswerClick(String answer);
    }

  }
}
