/*
 * Binds a satisfaction-evaluation row with three radio buttons, a submit button and the selection
 * checkbox. The message label carries the evaluation state between binds. A label "already_<n>"
 * restores the chosen button and locks the row; any other label unlocks it and clears the previous
 * choice. Submitting reports the choice through onSubmitSatisfaction and writes the "already_"
 * label back into the message, so a later bind of the same message shows it locked.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.belnoro.chat.R;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.entiy.ChatMessage;

public class AcceptMsgTxtImgHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private View rootView;
    private CheckBox checkBox;
    private final RadioButton yawpRadio;

    private final RadioButton generalRadio;


    private final RadioButton satisfactionRadio;

    private Button submitButton;

    public AcceptMsgTxtImgHolder(View itemView) {
        super(itemView);
        checkBox = (CheckBox) itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        submitButton = (Button) itemView.findViewById(R.id.eval_submit_btn);
        yawpRadio = (RadioButton) itemView.findViewById(R.id.eval_yawp_rb);
        generalRadio = (RadioButton) itemView.findViewById(R.id.eval_gene_rb);
        satisfactionRadio = (RadioButton) itemView.findViewById(R.id.eval_satisf_rb);
    }

    @Override
    public void setData(Context context, ChatMessage message, final int position, final OnItemClickListener itemListener, RequestManager glideManager) {
        // Checkbox visibility follows isCheck and its tick follows isDelete, and both are reset on
        // every bind because the view is reused.
        if (message.isCheck()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        if (message.isDelete) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }


        // A label of the form "already_<value>" marks an evaluation that was already submitted
        String label = message.getLabel();
        if (label != null && label.startsWith("already_")) {
            // The part after the first underscore must parse as an integer. For example,
            // "already_2" splits into "already" and "2" and checks yawpRadio. Values other than 0,
            // 1 and 2 check nothing but still lock the row.
            String[] labelArr = label.split("_");
            int value = Integer.parseInt(labelArr[1]);
            if (value == 0) {
                satisfactionRadio.setChecked(true);
            }
            if (value == 1) {
                generalRadio.setChecked(true);
            }
            if (value == 2) {
                yawpRadio.setChecked(true);
            }
            // Disabling all three buttons and hiding submit keeps a recorded evaluation from being
            // changed.
            yawpRadio.setEnabled(false);
            satisfactionRadio.setEnabled(false);
            generalRadio.setEnabled(false);
            submitButton.setVisibility(View.GONE);
        } else {
            // Re-enabling is needed because a recycled holder may come from a locked row.
            yawpRadio.setEnabled(true);
            satisfactionRadio.setEnabled(true);
            generalRadio.setEnabled(true);
            // An earlier item's choice is cleared through the group. Unchecking a button directly
            // would leave the group tracking it, and the next tap on that button would not check it.
            ((RadioGroup) itemView.findViewById(R.id.chat_item_satisfaction_group)).clearCheck();
            submitButton.setVisibility(View.VISIBLE);
        }
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null) {
                    itemListener.onSelect(message, checkBox.isChecked(), position);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no button checked the value stays 0, so a submit with no choice sends the
                // same value as satisfactionRadio. The checks run in order and the last true one
                // wins, though the group allows only one.
                int rbVal = 0;
                if (generalRadio.isChecked()) {
                    rbVal = 1;
                }
                if (satisfactionRadio.isChecked()) {
                    rbVal = 0;
                }
                if (yawpRadio.isChecked()) {
                    rbVal = 2;
                }
                // Locking and the label update happen only when a listener exists; without one the
                // click changes nothing.
                if (itemListener != null) {
                    itemListener.onSubmitSatisfaction(message, rbVal, position);
                    yawpRadio.setEnabled(false);
                    satisfactionRadio.setEnabled(false);
                    generalRadio.setEnabled(false);
                    // Storing the label in the message keeps the locked state when the row is
                    // rebound later.
                    message.setLabel("already_" + rbVal);
                    v.setVisibility(View.GONE);
                }
            }
        });
    }

}
