/*
 * Callbacks for video session changes: the member list, agent refusal, per-member add or remove,
 * and close.
 */
package com.lc.webrtcsdk.listener;

import java.util.List;

public interface OnVideoEvent {
    void onMembersChanged(List<String> members);

    void onVideoRefuseByAgent();

    void onVideoAdd(String memberId);

    void onVideoRemove(String memberId);

    void onVideoClose();
}
