/*
 * Submits a star rating for the current agent and room, then updates the view's loading indicator
 * on the main thread. Tenant and user come from App.mUser, and the agent and room ids come from
 * ChatConstant static fields, so these must be set before the call. The request reports back
 * through a string callback.
 */
package com.belnoro.chat.presenter;

import com.belnoro.chat.base.mvp.BasePresenter;
import com.belnoro.chat.contract.ChatView;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.listener.NetworkCallback;
import okhttp3.Call;
import com.lc.commonlib.App;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.io.IOException;

public class SatisfactionPresenter extends BasePresenter<ChatView> {

    // 提交满意度
    public void submitEvaluation(final float score, int source) {
        // score and source are passed through unchanged; no range check is made here.
        GlobalManager.getInstance().postEvaluateStars(App.mUser
                .tenantId, App.mUser.fromuser, ChatConstant.AGENT_ID, score,
                source, ChatConstant.ROOM_ID, new NetworkCallback.StringRespBack() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.getInstance().error(
                                SatisfactionPresenter.class, "提交满意度失败", e);
                        // The callback thread may not be the main thread. The view call runs
                        // directly when already on main, otherwise it is posted to the main
                        // executor. A failure hides loading, and a success shows it.
                        if (AppUtil.isMainThread()) {
                            getView().hideLoading();
                        } else {
                            PoolThreads.getMainExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    getView().hideLoading();
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        // A success is logged at error level together with the response body.
                        Logger.getInstance().error(
                                SatisfactionPresenter.class, "提交满意度成功:" + response);
                        if (AppUtil.isMainThread()) {
                            getView().showLoading();
                        } else {
                            PoolThreads.getMainExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    getView().showLoading();
                                }
                            });
                        }
                    }
                });
    }

}
