/*
 * Supplies the audio-call grid with one cell per member id, rebuilt in full whenever the activity
 * hands it a new list. onCreateViewHolder and onBindViewHolder delegate to inflateHolder and
 * bindHolder. The user's own id shows the user's name with the client icon; any other id shows the
 * name from AppUtil.getAgentById with the agent icon.
 */
package com.lc.webrtcsdk.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.webrtcsdk.R;

import java.util.ArrayList;
import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter {

    LayoutInflater inflater;
    private List<String> memberIds;

    public VoiceAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.memberIds = new ArrayList<String>();
    }

    @NonNull
    public VoiceViewHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the item is not attached here; RecyclerView attaches it.
        View itemView = this.inflater.inflate(R.layout.item_frame_video_layout, null);
        return new VoiceViewHolder(itemView);
    }

    public void bindHolder(@NonNull VoiceViewHolder holder, int position) {
        // Ids are compared with the current user's webrtcId to pick the client or the agent label
        // and icon.
        if (AppUtil.isEqual(memberIds.get(position), App.mUser.webrtcId)) {
            holder.nameText.setText(App.mUser.userName);
            holder.iconView.setImageResource(R.drawable.webrtc_voice_default_client_icon);
        } else {
            holder.nameText.setText(AppUtil.getAgentById(memberIds.get(position)));
            holder.iconView.setImageResource(R.drawable.webrtc_voice_default_agent_icon);
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero items when the list is null.
        return AppUtil.checkNull(memberIds) ? 0 : memberIds.size();
    }

    class VoiceViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final ImageView iconView;

        public VoiceViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameText = itemView.findViewById(R.id.webrtc_item_recycle_voice_name_icon_tv);
            this.iconView = itemView.findViewById(R.id.webrtc_item_recycle_voice_head_icon_iv);
        }
    }

    /**
     * Copies the ids into the adapter's own list instead of keeping the caller's list, then
     * redraws every cell.
     */
    public void updateMembers(List<String> members) {
        memberIds.clear();
        memberIds.addAll(members);
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((VoiceViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
