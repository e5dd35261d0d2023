/*
 * Collects a star rating and a resolved flag and passes them to
 * SatisfactionPresenter.submitEvaluation, then waits for the presenter's answer through the
 * ChatView callbacks. showLoading thanks the user and closes the screen; hideLoading re-enables
 * the button and reports the failure. While a request is out the submit button stays disabled, so
 * one rating yields at most one request until hideLoading lets the user try again.
 */
package com.belnoro.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.belnoro.chat.R;
import com.belnoro.chat.base.mvp.BaseActivity;
import com.belnoro.chat.contract.ChatView;
import com.belnoro.chat.presenter.SatisfactionPresenter;
import com.lc.commonlib.ToastUtils;

/**
 * Satisfaction for the agent of the session just ended: stars, and whether the question was
 * resolved. SatisfactionPresenter reports a stored score through showLoading and a failed one
 * through hideLoading.
 */
public class EvaluateActivity extends BaseActivity<SatisfactionPresenter> implements ChatView {
    private RatingBar ratingBar;
    private RadioGroup resolvedGroup;
    private Button submitButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, EvaluateActivity.class);
        // A non-activity context has no task to join, so NEW_TASK is added only in that case.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.chat_activity_evaluate;
    }

    @Override
    public SatisfactionPresenter createPresenter() {
        return new SatisfactionPresenter();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitle(getString(R.string.chat_evaluate_title));
        ratingBar = findViewById(R.id.chat_evaluate_rating);
        resolvedGroup = findViewById(R.id.chat_evaluate_resolved_group);
        submitButton = findViewById(R.id.chat_evaluate_submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of zero means no star was chosen, so nothing is sent and a hint is
                // shown instead.
                if (ratingBar.getRating() <= 0) {
                    ToastUtils.getInsctance().show(EvaluateActivity.this, getString(R.string.chat_evaluate_need_star));
                    return;
                }
                // The button is disabled before the call so that a double tap cannot send twice.
                submitButton.setEnabled(false);
                // Only the unresolved button yields 0. The resolved button, or no choice at all
                // (checked id -1), yields 1.
                int resolved = resolvedGroup.getCheckedRadioButtonId() == R.id.chat_evaluate_unresolved_rb ? 0 : 1;
                getPresenter().submitEvaluation(ratingBar.getRating(), resolved);
            }
        });
    }

    /** The score was stored. */
    @Override
    public void showLoading() {
        ToastUtils.getInsctance().show(this, getString(R.string.chat_evaluate_thanks));
        finish();
    }

    /** The score was not stored: the user may send it again. */
    @Override
    public void hideLoading() {
        submitButton.setEnabled(true);
        ToastUtils.getInsctance().show(this, getString(R.string.chat_evaluate_failed));
    }
}
