/*
 * Builds a non-cancelable result dialog tied to a global flag and the SoundPlayer singleton, and
 * creating it sets AppConfig.resultDialogShowing and pauses playback. Cancel clears the flag,
 * resumes playback and closes the dialog. Confirm closes it and, when a callback is present,
 * clears the flag and runs the callback.
 */
package com.dalsabex.libproject.support;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.dalsabex.libproject.R;
import com.dalsabex.libproject.config.AppConfig;
import com.dalsabex.libproject.livelib.util.SoundPlayer;

/**
 * Class:       ResultDialog
 * Description: 结果弹出框
 */
public class ResultDialog {

    /**
     * Called only from the confirm button.
     */
    public interface ResultCallback {
       //确定按钮点击后的回调
        void onConfirmed();
    }

    /**
     * 创建结果弹出框，参数为弹框所在界面的上下文和确定回调；返回的弹框尚未显示
     */
    public static AlertDialog show(Context context, final ResultCallback callback) {

        // The flag and the pause happen when the dialog is built, not when it is shown, so a built
        // but unshown dialog still leaves them set.
        AppConfig.resultDialogShowing = true;

        //播控：弹框弹出时暂停播放
        SoundPlayer.getInstance().pause();
        int viewStyle = R.layout.frp_dialog_result;
        //弹框样式
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.frpAlertDialogTheme);
        final AlertDialog dialog = builder.create();                                               //        用代码创建一个弹框
        //弹框显示的布局
        View v = View.inflate(context, viewStyle, null);                                           //        加载布局
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);                               //        获取点击按钮（取消按钮）
        Button btnConfirm = (Button) v.findViewById(R.id.btnConfirm);                             //        获取点击按钮（确定按钮）
        /**
         *btnCancel和btnConfirm都是按钮类;需要给按钮加一个监听事件
         */
        btnCancel.setOnClickListener(new View.OnClickListener() {

            
            @Override
            //当点击取消按钮后，恢复播放并关闭弹框
            public void onClick(View v) {
                AppConfig.resultDialogShowing = false;
                SoundPlayer.getInstance().resume();
                dialog.cancel();
            }
        });

        btnConfirm.setOnClickListener((new View.OnClickListener() {
            //当点击确定按钮以后
            @Override
            public void onClick(View v) {
                // Unlike cancel, confirm does not resume playback here.
                dialog.cancel();
                if (callback != null) {
                    AppConfig.resultDialogShowing = false;
                    callback.onConfirmed();
                }
            }
        }));

        //将布局设置给Dialog
        dialog.setView(v);
        //设置Dialog点击边界外，是否可以关闭
        dialog.setCancelable(false);
        return dialog;
    }
}
