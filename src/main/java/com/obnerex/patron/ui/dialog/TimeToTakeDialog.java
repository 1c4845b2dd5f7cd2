/*
 * Offers a choice of pickup time and reports it once: every click handled here, cancel included,
 * maps the pressed button to a UFOPickUpType, passes it to the PickUpListener if one is set, and
 * dismisses. Touches outside the dialog do not close it.
 */
package com.obnerex.patron.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obnerex.patron.R;

public class TimeToTakeDialog extends PatronDialog implements View.OnClickListener {
    private PickUpListener listener;

    public TimeToTakeDialog(Context context) {
        super(context);
        initViews();
        setCanceledOnTouchOutside(false);
    }

    /**
     * The listener may stay unset; clicks then only dismiss.
     */
    public void setListener(PickUpListener l) {
        this.listener = l;
    }

    private void initViews() {
        View v = View.inflate(getContext(), R.layout.dialog_time_to_take, null);
        setContentView(v);

        ((ImageButton)v.findViewById(R.id.btn_cancel)).setOnClickListener(this);
        Button button_30 = (Button)v.findViewById(R.id.btn_pick_up_30);
        Button button_45 = (Button)v.findViewById(R.id.btn_pick_up_45);
        Button button_60 = (Button)v.findViewById(R.id.btn_pick_up_60);

        // All buttons share the single onClick below, which tells them apart by view id.
        button_30.setOnClickListener(this);
        button_45.setOnClickListener(this);
        button_60.setOnClickListener(this);
        ((Button)v.findViewById(R.id.btn_pick_up_now)).setOnClickListener(this);

        applyLayout(9, 0, new int[]{Gravity.CENTER});
    }

    @Override
    public void onClick(View v) {
        // NONE is the result for cancel and for any unrecognized view, so the listener also hears
        // about a cancel.
        UFOPickUpType ufoPickUpType = UFOPickUpType.NONE;

        switch (v.getId()) {
            case R.id.btn_cancel:
                ufoPickUpType = UFOPickUpType.NONE;
                break;
            case R.id.btn_pick_up_now:
                ufoPickUpType = UFOPickUpType.MINS_NOW;
                break;
            case R.id.btn_pick_up_30:
                ufoPickUpType = UFOPickUpType.MINS_30;
                break;
            case R.id.btn_pick_up_45:
                ufoPickUpType = UFOPickUpType.MINS_45;
                break;
            case R.id.btn_pick_up_60:
                ufoPickUpType = UFOPickUpType.MINS_60;
                break;
            default:
                break;
        }
        // The listener runs before dismiss, while the dialog is still showing.
        if (listener != null) {
            listener.onPickUpSelected(ufoPickUpType);
        }
        dismiss();
    }

    public interface PickUpListener {
        void onPickUpSelected(UFOPickUpType type);
    }
}
