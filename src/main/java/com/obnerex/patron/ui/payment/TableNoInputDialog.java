/*
 * Builds its content in setup(); the constructor only applies the theme, so the dialog has no
 * content until setup runs. OK normalises the entry, passes it to the listener and dismisses. An
 * entry that is empty after normalising leaves the dialog open with nothing reported. Cancel only
 * dismisses.
 */
package com.obnerex.patron.ui.payment;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.dialog.PatronDialog;

/**
 * Asks for the table number when it is neither known from an open bill nor detected. Leading
 * zeros are dropped, as in the table field of the confirm screen.
 */
public class TableNoInputDialog extends PatronDialog {

    public interface TableNoInputListener {
        /**
         * tableId is trimmed, has no leading zeros and is never empty.
         */
        void onTableNoEntered(String tableId);
    }

    /**
     * Optional; OK still dismisses the dialog when it is unset.
     */
    private TableNoInputListener listener;

    public TableNoInputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setListener(TableNoInputListener listener) {
        this.listener = listener;
    }

    public void setup() {
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.GC00));
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.dialog_enter_table_no);
        title.setTextColor(context.getResources().getColor(R.color.GC11));
        title.setTextSize(18);
        root.addView(title);

        final EditText tableNoEdit = new EditText(context);
        // The number input type limits entry to digits and brings up a numeric keyboard.
        tableNoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        tableNoEdit.setTextColor(context.getResources().getColor(R.color.GC11));
        tableNoEdit.setSingleLine(true);
        root.addView(tableNoEdit);

        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Width 0 with weight 1 on both buttons splits the row into equal halves.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button okButton = new Button(context);
        okButton.setText(R.string.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, " 007 " becomes "7", while "000" becomes "" and is refused below.
                String tableId = tableNoEdit.getText().toString().trim().replaceFirst("^0+", "");
                if (!TextUtils.isEmpty(tableId)) {
                    if (listener != null) {
                        listener.onTableNoEntered(tableId);
                    }
                    dismiss();
                }
            }
        });
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
        applyLayout(8, 0);
        adjustSoftInput();
        // Focus goes to the field so typing can start at once.
        tableNoEdit.requestFocus();
    }
}
